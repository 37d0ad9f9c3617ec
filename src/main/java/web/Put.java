package web;

import EOM.File;
import EOM.FileSystemObject;
import EOM.ObjectInfo;

import com.evmefen.wa.util.HttpServlet;
import com.evmefen.wa.util.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * PUT method: stores the request body as the content of a file, creating the file when the
 * parent folder exists. A lock of another user gives 423; a DAV lock of this user needs its token
 * in the If header (checkLock).
 */
public class Put {
    static final Logger log = Logger.getLogger("put");

    /**
     * Answers 201 for a new file, 204 for a replaced one, 405 for a folder, 409 without a parent
     * folder, 423 when another user holds the lock and 412 when the If header lacks this user's
     * lock token.
     */
    public void go(Dav dav, HttpServletRequest req, HttpServletResponse res, SessionData sdata) throws Exception {
        try {
            String myname;
            try {
                myname = sdata.eomSession.myself().get_name();
            } catch (Exception ex) {
                throw new Mkcol.Error("error: " + ex, 412);
            }
            String ifstr = req.getHeader("If");
            IfHeader ifh = ifstr != null ? new IfHeader(ifstr) : null;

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
                checkLock(myname, ifh, url, o.fso, oi);
                if (oi.locker.length() > 0) {
                    // Held by this user: the content is written and the check-in waits for UNLOCK.
                    o.file.write_all(content);
                } else {
                    o.file.check_out();
                    try {
                        o.file.write_all(content);
                    } catch (Exception ex) {
                        o.file.undo_check_out();
                        throw ex;
                    }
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
            Lock.DavXLock xlock = checkLock(myname, ifh, url.substring(0, url.lastIndexOf('/') + 1), foldero.fso, foldero.fso.get_object_info());
            File file = foldero.folder.create_file(name, null);
            try {
                file.write_all(content);
            } finally {
                // The new file stays locked only under a depth infinity DAV lock of its folder.
                if (xlock == null || xlock.depth == 0)
                    file.unlock();
            }
            res.setStatus(HttpServletResponse.SC_CREATED);
        } catch (Mkcol.Error ex) {
            log.error(ex.getMessage());
            res.setStatus(ex.httpCode);
        }
    }

    /**
     * For writing to fso: locked by another user gives 423; locked by myname, its DAV lock (the
     * result, null when there is none or fso is not locked) counts only with its token in the If
     * header for url, else 412.
     */
    static Lock.DavXLock checkLock(String myname, IfHeader ifh, String url, FileSystemObject fso, ObjectInfo oi) throws Mkcol.Error {
        if (oi.locker.length() == 0)
            return null;
        if (!oi.locker.equals(myname))
            throw new Mkcol.Error("locked by " + oi.locker, Dav.SC_LOCKED);
        Lock.DavXLock xlock = Lock.DavXLock.getDavXLock(fso, oi);
        if (xlock != null && (ifh == null || !ifh.matchStateToken(url, xlock.token)))
            throw new Mkcol.Error("lock token missing for " + url, 412);
        return xlock;
    }
}
