package com.evmefen.wa.render;

import EOM.File;
import EOM.Repository;
import EOM.ResultSetItem;
import EOM.Session;

import com.evmefen.eom.EomInputStream;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;

import elnetor.Config;
import elnetor.PublishServletBase;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

/**
 * The render layer's handle on one repository session: the EomDb, the web types of its objects
 * and the lookups that turn ids into web objects.
 */
public class EomDbHelperImpl implements EomDbHelper, Cloneable {
    static final Logger log = Logger.getLogger("eomdbhelper");

    public EomDb eomDb;
    WebTypes webTypes;

    public EomDbHelperImpl(EomDb eomDb) {
        this.eomDb = eomDb;
    }

    public EomDb getEomDb() {
        return eomDb;
    }

    public Session getSession() {
        return eomDb.session;
    }

    public WebTypes getWebTypes() {
        return webTypes;
    }

    /**
     * The web types are also handed to the EomDb, where the dwp parser finds them.
     */
    public void setWebTypes(WebTypes webTypes) {
        this.webTypes = webTypes;
        try {
            eomDb.setWebTypes(webTypes);
        } catch (Exception ex) {
            log.error("setWebTypes: " + EomDb.getError(ex));
        }
    }

    /**
     * Loads the web types file at repoPath. The publishing configuration's cache is used when
     * there is one, so every session shares one parsed copy; otherwise the file is read and
     * parsed here. A null path, a missing file or a parse error leaves the web types unset.
     */
    public void loadWebTypes(String repoPath) {
        if (repoPath == null)
            return;
        try {
            Config config = PublishServletBase.getLastConfig();
            WebTypes wt = null;
            if (config != null) {
                wt = config.getWebTypes(repoPath, eomDb);
            } else {
                File f = eomDb.getFileByPath(repoPath, null);
                if (f != null)
                    wt = new WebTypesImpl(new InputSource(new EomInputStream(f, f.get_size())), null);
                else
                    log.error("web types file not found: " + repoPath);
            }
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
            EomDbHelperImpl h = (EomDbHelperImpl) super.clone();
            h.eomDb = db;
            if (webTypes != null)
                h.setWebTypes(webTypes);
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
