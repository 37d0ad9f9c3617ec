package web;

import EOM.File;
import EOM.ObjectInfo;

import com.evmefen.wa.util.HttpServlet;
import com.evmefen.wa.util.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * PUT method: stores the request body as the content of a file, creating the file when the
 * parent folder exists. The lock checks are those of Mkcol and Move.
 */
public class Put {
    static final Logger log = Logger.getLogger("put");

    SessionData sdata;
    Dav dav;
    IfHeader ifh;
    String myname;

    /**
     * Answers 201 for a new file, 204 for a replaced one, 405 for a folder, 409 without a parent
     * folder, 423 when another user holds the lock and 412 when the If header lacks this user's
     * lock token.
     */
    public void go(Dav dav, HttpServletRequest req, HttpServletResponse res, SessionData sdata) throws Exception {
        this.dav = dav;
        this.sdata = sdata;
        try {
            try {
                myname = sdata.eomSession.myself().get_name();
            } catch (Exception ex) {
                throw new Mkcol.Error("error: " + ex, 412);
            }
            String ifstr = req.getHeader("If");
            ifh = ifstr != null ? new IfHeader(ifstr) : null;

            String url = HttpServlet.getURL(req);
            String path = EomObject.normalisePath(URI.decodeURL(HttpServlet.getContextRelativePath(req)));
            byte[] content = Dav.readContent(req);
            if (content == null)
                content = new byte[0];

            EomObject o = new EomObject(sdata.fsRoot, path, false);
            if (o.fso != null) {
                if (o.file == null)
                    throw new Mkcol.Error("not a file", 405);
                ObjectInfo oi = o.getObjectInfo();
                if (oi.locker.length() > 0) {
                    // Held by this user: the content is written and the check-in waits for UNLOCK.
                    if (!oi.locker.equals(myname))
                        throw new Mkcol.Error("locked by " + oi.locker, Dav.SC_LOCKED);
                    checkToken(url, o.fso, oi);
                    o.file.write_all(content);
                } else {
                    o.file.check_out();
                    o.file.write_all(content);
                    o.file.unlock();
                }
                res.setStatus(HttpServletResponse.SC_NO_CONTENT);
                return;
            }

            int index = path.lastIndexOf('/');
            String name = path.substring(index + 1);
            if (name.length() == 0)
                throw new Mkcol.Error("invalid url", 400);
            EomObject foldero = index == 0 ? new EomObject(sdata.fsRoot)
                : new EomObject(sdata.fsRoot, path.substring(0, index), true);
            if (foldero.folder == null)
                throw new Mkcol.Error("parent folder does not exist", 409);
            ObjectInfo folderoi = foldero.fso.get_object_info();
            Lock.DavXLock xlock = null;
            if (folderoi.locker.length() > 0) {
                if (!folderoi.locker.equals(myname))
                    throw new Mkcol.Error("parent locked by " + folderoi.locker, Dav.SC_LOCKED);
                xlock = checkToken(url, foldero.fso, folderoi);
            }
            File file = foldero.folder.create_file(name, null);
            file.write_all(content);
            // The new file stays locked only under a depth infinity DAV lock of its folder.
            if (xlock == null || xlock.depth == 0)
                file.unlock();
            res.setStatus(HttpServletResponse.SC_CREATED);
        } catch (Mkcol.Error ex) {
            log.error(ex.getMessage());
            res.setStatus(ex.httpCode);
        }
    }

    /**
     * A DAV lock of this user counts only with its token in the If header for url.
     */
    Lock.DavXLock checkToken(String url, EOM.FileSystemObject fso, ObjectInfo oi) throws Mkcol.Error {
        Lock.DavXLock xlock = Lock.DavXLock.getDavXLock(fso, oi);
        if (xlock != null && (ifh == null || !ifh.matchStateToken(url, xlock.token)))
            throw new Mkcol.Error("lock token missing for " + url, 412);
        return xlock;
    }
}
