package com.evmefen.wa.render;

import EOM.Repository;
import EOM.ResultSetItem;
import EOM.Session;

import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;

import elnetor.Config;
import elnetor.PublishServletBase;

import org.apache.log4j.Logger;

/**
 * The render layer's handle on one repository session: the EomDb, the web types of its objects
 * and the lookups that turn ids into web objects.
 */
public class EomDbHelperImpl implements EomDbHelper, Cloneable {
    static final Logger log = Logger.getLogger("eomdbhelper");

    public EomDb eomDb;

    public EomDbHelperImpl(EomDb eomDb) {
        this.eomDb = eomDb;
    }

    public EomDb getEomDb() {
        return eomDb;
    }

    public Session getSession() {
        return eomDb.session;
    }

    /**
     * The web types are kept by the EomDb, where web objects and the dwp parser find them.
     */
    public void setWebTypes(WebTypes webTypes) {
        eomDb.setWebTypes(webTypes);
    }

    /**
     * Loads the web types file at repoPath through the publishing configuration's cache, so every
     * session shares one parsed copy. A null path (no configuration), a missing file or a parse
     * error leaves the web types unset.
     */
    public void loadWebTypes(String repoPath) {
        Config config = PublishServletBase.getLastConfig();
        if (repoPath == null || config == null)
            return;
        try {
            WebTypes wt = config.getWebTypes(repoPath, eomDb);
            if (wt != null)
                setWebTypes(wt);
        } catch (Exception ex) {
            log.error("loadWebTypes: " + repoPath + ": " + EomDb.getError(ex));
        }
    }

    public WebObject getWebObjectByUuid(String uuid) {
        if (uuid == null || uuid.length() == 0)
            return null;
        try {
            return webObject(eomDb.getEomDbObjectByUuid(uuid));
        } catch (Exception ex) {
            log.debug("getWebObjectByUuid: " + uuid + ": " + EomDb.getError(ex));
            return null;
        }
    }

    public WebObject getWebObjectByLoid(String loid) {
        byte[] l;
        if (loid == null || (l = EomDb.deserialiseLoid(loid)) == null)
            return null;
        try {
            return webObject(new EomDbObject(eomDb, l));
        } catch (Exception ex) {
            log.debug("getWebObjectByLoid: " + loid + ": " + EomDb.getError(ex));
            return null;
        }
    }

    public WebObject getWebObjectByPath(String path) {
        if (path == null || path.length() == 0)
            return null;
        try {
            return webObject(new EomDbObject(eomDb, path, true));
        } catch (Exception ex) {
            log.debug("getWebObjectByPath: " + path + ": " + EomDb.getError(ex));
            return null;
        }
    }

    WebObject webObject(EomDbObject o) throws Exception {
        if (o == null || !o.isValidFileSystemObject())
            return null;
        return new WebObjectImpl(this, o);
    }

    /**
     * A query result item as a web object, built from the item's reference and info without a
     * further fetch.
     */
    public WebObjectImpl getWebObjectImpl(ResultSetItem item) {
        return new WebObjectImpl(this, item.reference, item.info);
    }

    /**
     * A copy of this helper on a session of its own: the same repository and user, logged in
     * anew. Returns null when no session can be opened. The copy's session is released with
     * closeSession().
     */
    public Object clone() {
        try {
            Repository rep = eomDb.getRepository();
            Session s = rep.login_as(eomDb.getUserName());
            EomDb db = new EomDb(s);
            db.setOrb(eomDb.getOrb());
            db.setWebTypes(eomDb.getWebTypes());
            EomDbHelperImpl h = (EomDbHelperImpl) super.clone();
            h.eomDb = db;
            return h;
        } catch (Exception ex) {
            log.error("clone: " + EomDb.getError(ex));
            return null;
        }
    }

    /**
     * Releases this helper's session. Objects reached through it are unusable afterwards.
     */
    public void closeSession() {
        if (eomDb != null)
            eomDb.release();
    }
}
