/*
 * Handles a WebDAV MOVE request. It resolves the source from the request path and the target from
 * the Destination header. It then checks lock ownership, using the If header's state tokens, for
 * the source, the destination and the destination's parent folder. If overwriting is allowed it
 * destroys an existing destination, then moves the object into the parent folder under the last
 * path segment. Finally it strips the source's WebDAV lock metadata and locks or unlocks the moved
 * object to follow the parent folder's lock depth. Any MoveError's HTTP code becomes the response
 * status, and queued Status entries are written as a 207 multistatus XML body.
 */
package web;

import EOM.Folder;
import EOM.ObjectInfo;
import EOM.PermissionDenied;

import com.evmefen.wa.util.HttpServlet;
import com.evmefen.wa.util.SystemMetadata;
import com.evmefen.wa.util.URI;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * MOVE method.
 *
 * The code drops the source object lock and applies the target the
 * source lock scope if compatible.
 *
*/

public class Move
{
    static final Logger log = Logger.getLogger("move");

    /**
     * Node of a singly linked list of per-resource outcomes, appended by addStatus and written out
     * at the end of go as multistatus responses.
     */
    static class Status
    {
        Status next;
        int httpCode;
        String resource;

        Status(String resource, int httpCode)
            {this.resource = resource; this.httpCode = httpCode;}
    }

    /**
     * Head and tail of the Status list; keeping the tail lets addStatus append without walking the
     * list.
     */
    Status firstStatus, lastStatus;
    SessionData sdata;
    Dav dav;
    IfHeader ifh;
    String myname;


    /**
     * When the list is empty the new node becomes both head and tail; otherwise it is linked after
     * the current tail.
     */
    void addStatus(String resource, int httpCode)
    {
        Status s = new Status(resource, httpCode);
        if (lastStatus != null)
            lastStatus.next = s;
        else
            firstStatus = s;
        lastStatus = s;
    }


    /**
     * Carries the HTTP code that go sets as the response status, while the message is only logged;
     * resource is filled only by the three-argument constructor.
     */
    static class MoveError extends Exception
    {
        int httpCode;
        String resource;

        MoveError(String msg, int code) { super(msg); httpCode = code; }

        MoveError(Exception ex, int code) { super(ex); httpCode = code; }

        //with resource
        MoveError(String msg, int code, String resource)
            {super(msg); httpCode = code; this.resource = resource; } 
    }

    /**
     * Stays true when the Overwrite header is absent or is T or t; any other value turns
     * overwriting off.
     */
    boolean over = true; //overwrite destination (T)

    public void go(
        Dav dav,
        HttpServletRequest req,
        HttpServletResponse res,
        SessionData sdata)
        throws ServletException, IOException
    {
        // 201 applies when nothing existed at the destination; it becomes 204 once an existing
        // destination is destroyed.
        int status = 201; // CREATED
        this.dav = dav;
        this.sdata = sdata;

        try {
            try {
                // The session user's name is compared with each locker name below; if it cannot be
                // read the whole request fails with 412.
                myname = sdata.eomSession.myself().get_name();
            } catch (Exception ex) {
                throw new MoveError("error: " + ex, 412); // precondition failed
            }

            { // read the If header if any
                String ifstr;
                // The If header is parsed once and reused for all three lock checks; with no
                // header, any locked source, destination or parent folder fails with 412.
                if ((ifstr = req.getHeader("If")) != null)
                    ifh = new IfHeader(ifstr);
                else
                    ifh = null;
            }

            String url = HttpServlet.getURL(req);
            EomObject o = new EomObject(sdata.fsRoot, URI.decodeURL(HttpServlet.getContextRelativePath(req)), true);

            ObjectInfo oi = null;
            Lock.DavXLock xlock = null;
            String s;

            // oi is assigned inside the condition, so a missing object and unreadable object info
            // both end in 404.
            if (o.fso == null ||
                (oi = o.getObjectInfo()) == null)
            {
                throw new MoveError("not found", 404);
            }

            if (oi.locker.length() > 0)
                xlock = Lock.DavXLock.getDavXLock(o.fso, oi);

            // A locked source may be moved only if the session user is the locker, a DAV lock
            // record exists and the If header carries that record's token for the request URL.
            if (oi.locker.length() > 0) {
                if (!oi.locker.equals(myname) ||
                    xlock == null ||
                    ifh == null ||
                    !ifh.matchStateToken(url, xlock.token))
                {
                    throw new MoveError("not lock owner for source", 412);
                }
            }

            if ((s = req.getHeader("Overwrite")) != null &&
                !s.equals("T") && !s.equals("t"))
                over = false;

            // The raw header value is kept in desturlstr for token matching, while s becomes the
            // decoded, context-relative path used for lookup.
            if ((s = req.getHeader("Destination")) == null)
                throw new MoveError("no destination", 400);

            String desturlstr = s;

            try {
                URI desturl = new URI(s);
                s = desturl.getPathEscaped();
                s = URI.decodeURL(HttpServlet.getContextRelativePath(req, s));
            } catch (Exception e) {
                throw new MoveError("bad destination url", 400);
            }

            s = EomObject.normalisePath(s);

            EomObject desto = new EomObject(sdata.fsRoot, s, false);

            // Only applies when the destination exists: moving a file onto a folder or a folder
            // onto a file is refused with 400.
            if ((o.folder != null && desto.file != null) ||
                (o.file != null && desto.folder != null))
                throw new MoveError("source and destination must be both files or both folders if destination exists", 400);
                
            ObjectInfo destoi = null;
            Lock.DavXLock destxlock = null;
            String destName = null;

            if (desto.fso != null)
            {
                // The destination exists but its info cannot be read; a permission failure gets a
                // fixed message, any other error is wrapped, both as 412.
                if ((destoi = desto.getObjectInfo()) == null) {

                    if (desto.lastError instanceof PermissionDenied)
                        throw new MoveError("permission denied", 412);
                    else
                        throw new MoveError(desto.lastError, 412);
                }
            }


            Folder parent = null;
            // A folder destination with no parent is the filesystem root, which is refused with
            // 403.
            if (desto.folder != null) {
                try { parent = desto.folder.get_parent(); } catch (Exception ex) {}
                if (parent == null)
                    throw new MoveError("the filesystem root cannot be a MOVE destination", 403);
            }


            EomObject foldero;
            ObjectInfo folderoi;

            try {
                int index;
                
                // Splits the normalised path at its last slash: "/a/b/c" gives name "c" and parent
                // "/a/b"; "/c" has index 0, so the root is the parent; "/a/" gives an empty name
                // and a 400.
                index = s.lastIndexOf('/');

                if ((destName = s.substring(index + 1)).length() == 0)
                    throw new MoveError("invalid dest url", 400);

                if (index == 0)
                    foldero = new EomObject(sdata.fsRoot);
                else
                    foldero = new EomObject(sdata.fsRoot, s.substring(0, index), true);

                if (foldero.folder == null)
                    throw new MoveError("destination parent folder does not exist", 409);

                folderoi = foldero.fso.get_object_info();

            } catch (Exception e) {
                throw e; 
            }

            // Equal loid values mean source and destination are the same object, so the move is
            // refused with 403.
            if (destoi != null && Arrays.equals(oi.pstate.loid, destoi.pstate.loid))
                throw new MoveError(" source and destination must be different", 403);

            // Same ownership rule as the source, but the token must match the raw Destination URL.
            if (destoi != null) {
                if (destoi.locker.length() > 0)
                    destxlock = Lock.DavXLock.getDavXLock(desto.fso, destoi);
            
                if (destoi.locker.length() > 0) {
                    if (!destoi.locker.equals(myname) ||
                        destxlock == null ||
                        ifh == null ||
                        !ifh.matchStateToken(desturlstr, destxlock.token))
                    {
                        throw new MoveError("not lock owner for destination", 412);
                    }
                }
            }

            // Unless the destination's lock record belongs to another object, destxlock is rebound
            // to the parent folder's lock record or to null, so the relocking step after the move
            // follows the parent folder.
            if (destxlock == null || destxlock.fso == desto.fso) {
                int index;
                String folderurl;

                destxlock = null;

                if (folderoi.locker.length() > 0)
                    destxlock = Lock.DavXLock.getDavXLock(foldero.fso, folderoi);

                if ((index = desturlstr.lastIndexOf('/') + 1) > 0 && index < desturlstr.length())
                    folderurl = desturlstr.substring(0, index);
                else
                    folderurl = desturlstr;

                if (folderoi.locker.length() > 0) {
                    if (!folderoi.locker.equals(myname) ||
                        destxlock == null ||
                        ifh == null ||
                        !ifh.matchStateToken(folderurl, destxlock.token))
                    {
                        throw new MoveError("not lock owner for destination folder", 412);
                    }
                }
            }


            // Checked before anything is destroyed, so refusing an existing destination leaves it
            // intact.
            if (desto.fso != null && !over)
                throw new MoveError("dest. exists", 412);

            if (desto.fso != null) {
                status = 204; // No content
                try {
                    desto.fso.destroy();
                } catch (Exception e) {
                    throw new MoveError(e, 412);
                }
            }

            // Set before the move; a failure afterwards replaces it with the MoveError code in the
            // catch below.
            res.setStatus(status);

            try
            {
                o.fso.move(foldero.folder, destName);

                {
                    // Lock metadata is taken from the attributes read before the move and written
                    // back to the moved object; a failed write is only logged.
                    SystemMetadata smeta = new SystemMetadata(oi.system_attributes);
                    if (Lock.DavXLock.get(smeta) != null) {
                        Lock.DavXLock.removeDavXLock(smeta);
                        try { o.fso.set_system_attributes(smeta.toString()); }
                        catch (Exception ex) { log.error("set_system_attributes: " + ex); }
                    }
                }


                // A locked parent folder with nonzero depth locks a previously unlocked source, a
                // file directly or a folder recursively. With no parent lock or depth 0, a
                // previously locked source is unlocked. Other combinations leave the lock state
                // unchanged.
                if (destxlock != null && destxlock.depth != 0 &&
                    o.file != null && oi.locker.length() == 0)
                {
                    o.fso.lock();
                }
                else if (destxlock != null && destxlock.depth != 0 &&
                         o.folder != null && oi.locker.length() == 0)
                {
                    try {
                        Lock.lockFolderRecursive(o.folder);
                    } catch (Exception exxx) {
                        // A partial recursive lock is undone before the error is rethrown and
                        // turned into a 500.
                        Lock.unlockFolderRecursive(o.folder);
                        throw exxx;
                    }
                }
                else if ((destxlock == null || destxlock.depth == 0) &&
                         o.file != null && oi.locker.length() > 0)
                {
                    o.fso.unlock();
                }
                else if ((destxlock == null || destxlock.depth == 0) &&
                         o.folder != null && oi.locker.length() > 0)
                {
                    Lock.unlockFolderRecursive(o.folder);
                }
            }
            catch (Exception exx)
                { throw new MoveError(exx, 500); }
        }

        catch (MoveError ex)
            {
            log.error(ex.getMessage());
            // The error's HTTP code becomes the status; anything other than MoveError becomes 500
            // below.
            res.setStatus(ex.httpCode);
        }

        catch (Exception ex)
            { log.error(ex); res.setStatus(500); }

        if (firstStatus != null) // build XML error report
        {
            String codestr;

            // 207 replaces whatever status was set above whenever at least one Status entry was
            // queued.
            res.setStatus(207); // WebDAV status 'Multi-Status'
            XmlBuf xb = new XmlBuf();
            xb.start("d", "multistatus", "DAV:");
            Status st = firstStatus;
            do {
                xb.start("d", "response");
                xb.start("d", "href"); xb.text(st.resource); xb.end("d", "href");
                // Builds a status line such as "HTTP/1.1 423 423", with the numeric code also used
                // as the reason text.
                xb.start("d", "status"); xb.text("HTTP/1.1 "); xb.text(codestr = Integer.toString(st.httpCode));
                xb.text(" "); xb.text(codestr);
                xb.end("d", "status");
            } while ((st = st.next) != null);

            xb.end("d", "multistatus");

            String xbs = xb.toString();

            res.setContentType("text/xml");
            // The length is the XML string's character count.
            res.setContentLength(xbs.length());

            try {
                Writer writer = res.getWriter();
                writer.write(xbs);
                writer.flush();
                writer.close();
            } catch (Exception e) {
                e.printStackTrace();
                // A failed write is printed and reported as 500.
                res.setStatus(500);
            }
        }
    }
}
