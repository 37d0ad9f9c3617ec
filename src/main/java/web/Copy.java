/*
 * Handles a WebDAV COPY request against an EOM filesystem. go resolves the source and the
 * Destination header, checks the Depth, Overwrite and If headers against exclusive locks held by
 * the current user, and destroys an existing destination when overwriting. It then copies a file,
 * or creates a folder and at depth 2 fills it through the recursive copyFolder. Per-child failures
 * inside the recursion are appended to a linked Status list instead of aborting; if the list is
 * not empty, go answers 207 with a multistatus XML body. The fields are per-request state written
 * by go and read by copyFolder, and the status list is never reset.
 */
package web;

import EOM.DuplicatedName;
import EOM.File;
import EOM.FileHelper;
import EOM.FileSystemObject;
import EOM.Folder;
import EOM.FolderHelper;
import EOM.InvalidName;
import EOM.InvalidPath;
import EOM.ObjectInfo;
import EOM.ObjectItem;
import EOM.ObjectItemIteratorHolder;
import EOM.ObjectItemsHolder;
import EOM.PermissionDenied;

import com.evmefen.wa.util.HttpServlet;
import com.evmefen.wa.util.SystemMetadata;
import com.evmefen.wa.util.URI;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Copy {

  /**
   * Head and tail of the singly linked list of per-resource failures; a non-null firstStatus after
   * the copy turns the response into a 207 multistatus.
   */
  Status firstStatus;
  Status lastStatus;
  
  /**
   * One multistatus entry: the href reported and the HTTP code written for it.
   */
  static class Status {
    Status next;
    int httpCode;
    String resource;

    Status(String resource, int httpCode) {
      this.resource = resource;
      this.httpCode = httpCode;
    }
  }
  
  /**
   * Appends in constant time: the first call sets both head and tail, and later calls link the new
   * node after the current tail.
   */
  void addStatus(String resource, int httpCode) {
    Status s = new Status(resource, httpCode);
    if (lastStatus != null)
      lastStatus.next = s;
    else
      firstStatus = s;
    lastStatus = s;
  }
  
  /**
   * Carries the HTTP status to answer with; resource is set only by the three-argument
   * constructor, which copyFolder uses so the failure can be reported as a multistatus href.
   */
  static class CopyError extends Exception {
    int httpCode;
    String resource;
    CopyError(String msg, int code) {
      super(msg);
      httpCode = code;
    }
    CopyError(Exception ex, int code) {
      super(ex);
      httpCode = code;
    }
    CopyError(String msg, int code, String resource) {
      super(msg);
      httpCode = code;
      this.resource = resource;
    }
  }

  int depth;
  SessionData sdata;
  Dav dav;
  IfHeader ifh;
  /**
   * Defaults to true, so a request without an Overwrite header may replace an existing
   * destination; a present header counts as true only when it is "T" or "t".
   */
  boolean over = true; 
  String myname;
  
  public void go(Dav dav, HttpServletRequest req, HttpServletResponse res, SessionData sdata)
      throws ServletException, IOException {
    int status = HttpServletResponse.SC_CREATED;
    this.dav = dav;
    this.sdata = sdata;
    try {
      try { // for getting exact dav normative locker name
        // myname is compared with each object's locker string to decide whether the caller owns a
        // lock.
        myname = sdata.eomSession.myself().get_name();
      }
      catch (Exception ex) { throw new CopyError("error: " + ex, HttpServletResponse.SC_PRECONDITION_FAILED); }
      
      String ifstr;
      if ((ifstr = req.getHeader("If")) != null) // get if header
        ifh = new IfHeader(ifstr);
      else
        ifh = null;
      String s = req.getHeader("Depth"); // fetch depth
      // Any Depth value other than "0", including "1" and "infinity", gives 2, which means a full
      // recursive copy.
      depth = 2;
      if (s != null && s.equals("0")) // only "0" is allowed, default (absent) is 2
        depth = 0;
      // source url and object
      String url = HttpServlet.getURL(req);
      EomObject src = Dav.getEomObject(null, sdata, req);
      ObjectInfo oi = null;
      Lock.DavXLock xlock = null;
      // oi is fetched only when the source object exists; a missing object or unreadable info both
      // give 404.
      if (src.fso == null || (oi = src.getObjectInfo()) == null)
        throw new CopyError("not found", HttpServletResponse.SC_NOT_FOUND);
      if (oi.locker.length() > 0) {
        // The source lock, if any, is handed to copyFolder for the recursive copy.
        xlock = Lock.DavXLock.getDavXLock(src.fso, oi);
      }
      s = req.getHeader("Overwrite"); // fetch overwrite
      if (s != null) {
        if (s.equals("T") || s.equals("t"))
          over = true;
        else
          over = false;
      }
      s = req.getHeader("Destination");
      if (s == null)
        throw new CopyError("no destination", HttpServletResponse.SC_BAD_REQUEST); 
      String desturlstr = s;
      URI desturl;
      try {
        desturl = new URI(s);
        // Takes the still-escaped path of the destination URI, makes it relative to the servlet
        // context and only then decodes it; any failure in these steps is a 400.
        s = desturl.getPathEscaped();
        s = URI.decodeURL(HttpServlet.getContextRelativePath(req, s));
      } catch (Exception e) { 
        throw new CopyError("bad destination url", HttpServletResponse.SC_BAD_REQUEST); 
      }
      s = EomObject.normalisePath(s);
      EomObject desto = new EomObject(sdata.fsRoot, s, false);
      // The file/folder kind mismatch is only checked when the destination already exists.
      if (src.folder != null && desto.file != null || src.file != null && desto.folder != null)
        throw new CopyError("source and destination must be both files or both folders if destination exists", HttpServletResponse.SC_BAD_REQUEST); 
      ObjectInfo destoi = null;
      Lock.DavXLock destxlock = null;
      String destName = null;
      // The destination exists but its info cannot be read: permission denied and other errors
      // both map to 412.
      if (desto.fso != null && (destoi = desto.getObjectInfo()) == null) {
        if (desto.lastError instanceof PermissionDenied)
          throw new CopyError("permission denied", HttpServletResponse.SC_PRECONDITION_FAILED);
        else
          throw new CopyError(desto.lastError, HttpServletResponse.SC_PRECONDITION_FAILED);
      }
      Folder parent = null;
      if (desto.folder != null) { // overwriting a folder
        parent = null;
        // Exceptions from get_parent are swallowed, so a failure there is treated like the root
        // and answered with 403.
        try { parent = desto.folder.get_parent(); }
        catch (Exception ex) {}
        if (parent == null) // overwriting the root
          throw new CopyError("the filesystem root cannot be a COPY destination", HttpServletResponse.SC_FORBIDDEN);
      }
      int index;
      EomObject foldero;
      ObjectInfo folderoi;
      try {
        // Splits the path at its last '/': "/a/b/c" gives index 4, destName "c" and parent "/a/b";
        // "/c" gives index 0 and the root as parent; "/a/b/" gives an empty destName and a 400.
        index = s.lastIndexOf('/');
        if ((destName = s.substring(index + 1)).length() == 0)
          throw new CopyError("invalid dest url", HttpServletResponse.SC_BAD_REQUEST);
        if (index == 0) // parent is the root
          foldero = new EomObject(sdata.fsRoot);
        else {
          foldero = new EomObject(sdata.fsRoot, s.substring(0, index), true);
        }
        if (foldero.folder == null)
          throw new CopyError("destination parent folder does not exist", HttpServletResponse.SC_CONFLICT);
        folderoi = foldero.fso.get_object_info();
      } catch (Exception e) { throw e; }
      // Equal loids mean source and destination are the same object, which is refused with 403.
      if (destoi != null && Arrays.equals(oi.pstate.loid, destoi.pstate.loid))
        throw new CopyError(" source and destination must be different", HttpServletResponse.SC_FORBIDDEN);
      if (destoi != null) {
        if (destoi.locker.length() > 0) {
          destxlock = Lock.DavXLock.getDavXLock(desto.fso, destoi);
        }
        // A locked destination is accepted only if the locker is myname, its DavXLock can be read,
        // and the If header holds that lock's token for the destination URL.
        if (destoi.locker.length() > 0 && (
            !destoi.locker.equals(myname) || 
             destxlock == null || 
               ifh == null || 
                !ifh.matchStateToken(desturlstr, destxlock.token)
        ))
          throw new CopyError("not lock owner for destination", HttpServletResponse.SC_PRECONDITION_FAILED);
      }
      // does dest have an exclusive lock as parent? if it has and it is different from mine, and I 
      // overwrite, throw pf. for a file only direct lock matters below.
      if (destxlock == null || destxlock.fso == desto.fso) {
        // Runs when the destination has no lock or its lock sits on the destination itself;
        // destxlock is then replaced by the parent folder's lock, which later decides whether
        // copies get locked.
        destxlock = null;
        if (folderoi.locker.length() > 0) {
          destxlock = Lock.DavXLock.getDavXLock(foldero.fso, folderoi);
        }
        index = desturlstr.lastIndexOf('/') + 1;
        String folderurl;
        if (index > 0 && index < desturlstr.length()) {
          folderurl = desturlstr.substring(0, index);
        }
        else
          folderurl = desturlstr;
        if (folderoi.locker.length() > 0 &&
            ( 
                !folderoi.locker.equals(myname) || 
                 destxlock == null || 
                   ifh == null || 
                    !ifh.matchStateToken(folderurl, destxlock.token)
            ))
          throw new CopyError("not lock owner for destination folder", HttpServletResponse.SC_PRECONDITION_FAILED);
      }
      // An existing destination without overwrite permission is a 412, and nothing has been
      // changed yet.
      if (desto.fso != null && !over)
        throw new CopyError("dest. exists", HttpServletResponse.SC_PRECONDITION_FAILED);
      if (desto.fso != null) { // remove existing destination. 
        // Replacing an existing resource is answered with 204 instead of 201.
        status = HttpServletResponse.SC_NO_CONTENT;
        try { desto.fso.destroy(); } catch (Exception e) { throw new CopyError(e, HttpServletResponse.SC_PRECONDITION_FAILED); }
      }
      // start to copy source in dest
      res.setStatus(status);
      if (src.file != null) { // source is a file.
        try { 
          // The copy may carry the source's DAV lock in its system attributes, so that entry is
          // stripped and written back; a failure to write it back is only logged.
          FileSystemObject fso = src.file.copy(foldero.folder, destName);
          ObjectInfo i = fso.get_object_info();
          SystemMetadata smeta = new SystemMetadata(i.system_attributes); 
          if (Lock.DavXLock.get(smeta) != null) {
            Lock.DavXLock.removeDavXLock(smeta);
            i.system_attributes = smeta.toString();
            try { fso.set_system_attributes(i.system_attributes); }
            catch (Exception ex) { Davlog.log.error("set_system_attributes: " + ex); }
          }
          // A copy falling under a destination lock of non-zero depth is itself locked.
          if (destxlock != null && destxlock.depth != 0) {
            fso.lock();
          }
        }
        catch (Exception e) { throw new CopyError(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR); }
      }
      else if (src.folder != null) { // source is a folder
        try {
          // oi.system_attributes is rewritten in place without the DAV lock entry before being
          // applied to the new folder, together with the source's other attributes.
          Folder newf = foldero.folder.create_folder(destName);
          SystemMetadata smeta = new SystemMetadata(oi.system_attributes); 
          if (Lock.DavXLock.get(smeta) != null) {
            Lock.DavXLock.removeDavXLock(smeta);
            oi.system_attributes = smeta.toString();
          }
          newf.set_system_attributes(oi.system_attributes);
          newf.set_attributes(oi.attributes);
          // Unless a destination lock of non-zero depth covers it, the new folder is unlocked.
          if (destxlock == null || destxlock.depth == 0) {
            newf.unlock();
          }
          // Depth 0 stops at the empty folder with its attributes; both URLs get a trailing '/' so
          // child names can be appended directly.
          if (depth == 2) { // recorre tots els subdirs del origen
            copyFolder(src.folder, url.endsWith("/") ? url : url + '/', xlock, newf,
                desturlstr.endsWith("/") ? desturlstr : desturlstr + '/', destxlock);
          }
        }
        catch (InvalidName e) { throw new CopyError(e, HttpServletResponse.SC_BAD_REQUEST); }
      }
    }
    catch (CopyError ex) {
      // Top-level failures set the status from the error; a later non-empty status list still
      // overrides it with 207.
      Davlog.log.error(ex.getMessage());
      res.setStatus(ex.httpCode);
    }
    catch (Exception e) {
      Davlog.log.error(Integer.toString(HttpServletResponse.SC_INTERNAL_SERVER_ERROR));
      res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    // Each entry becomes a d:response with its href and an "HTTP/1.1" status line.
    if (firstStatus != null) {
      res.setStatus(207);
      XmlBuf xb = new XmlBuf();
      xb.start("d", "multistatus", "DAV:");
      Status st = firstStatus;
      do {
        xb.start("d", "response");
        xb.start("d", "href");
        xb.text(st.resource);
        xb.end("d", "href");
        xb.start("d", "status");
        xb.text("HTTP/1.1 ");
        String codestr;
        xb.text(codestr = Integer.toString(st.httpCode));
        // The status line repeats the numeric code where a reason phrase would go, e.g. "HTTP/1.1
        // 412 412".
        xb.text(" "); xb.text(codestr);
        xb.end("d", "status");
      } while ((st = st.next) != null);
      xb.end("d", "multistatus");
      String xbs = xb.toString();
      res.setContentType("text/xml");
      res.setContentLength(xbs.length());
      try {
        // A failed write is printed and the status set to 500, which may no longer take effect
        // once output has started.
        java.io.Writer writer = res.getWriter();
        writer.write(xbs);
        writer.flush();
        writer.close();
      }
      catch (Exception e) {
        e.printStackTrace();
        res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
    }
  }

  /**
   * Copies the children of ifolder into ofolder: files first, then each subfolder is recreated and
   * filled by a recursive call. Failures of single children are recorded with addStatus and the
   * loop continues; only a failed listing aborts this level. Hrefs are built from ifolderpath,
   * while lock tokens are matched against ofolderpath.
   */
  void copyFolder(Folder ifolder, String ifolderpath, Lock.DavXLock ixlock, Folder ofolder, String ofolderpath, Lock.DavXLock oxlock) 
  {
    try {
      ObjectItemsHolder itemsHolder = new ObjectItemsHolder();
      ObjectItemIteratorHolder iteratorHolder = new ObjectItemIteratorHolder();
      ifolder.list(0, itemsHolder, iteratorHolder);
      // collect subfolders first; they are copied after the files
      ArrayList items = new ArrayList(), subFolders = new ArrayList();
      for (int i = 0; i < itemsHolder.value.length; i++) {
        ObjectItem item = itemsHolder.value[i];
        if (item.reference._is_a(FolderHelper.id())) {
          Folder dbf = FolderHelper.narrow(item.reference);
          subFolders.add(dbf);
          items.add(item);
        }
        else { // file
          // The UTF-8 percent-encoded name is appended to the folder paths to build hrefs and
          // If-header URLs.
          String itemEncodedName = URI.encodePathUtf8(item.info.name);
          try {
            File f = FileHelper.narrow(item.reference);
            boolean sentinel;
            // Retry loop: a DuplicatedName triggers the overwrite and lock checks, destroys the
            // existing entry and sets sentinel so the copy is attempted again.
            do {
              sentinel = false;
              try {
                FileSystemObject fso = f.copy(ofolder, item.info.name);
                if (oxlock != null && oxlock.depth != 0) {
                  fso.lock();
                }
              }
              catch (DuplicatedName ex) { // dest. already exists at the lower level
                sentinel = true;
                if (!over) // overwrite not allowed
                  throw new CopyError("dest. exists", HttpServletResponse.SC_PRECONDITION_FAILED, ifolderpath + itemEncodedName);
                String[] path = new String[1];
                path[0] = item.info.name;
                FileSystemObject fso = ofolder.get_object_with_path(path);
                String locker;
                Lock.DavXLock itemxlock;
                // The existing item's own lock is checked only when no destination lock oxlock
                // covers this subtree; otherwise the caller's held lock is taken to apply.
                if (oxlock == null && (locker = fso.get_locker()).length() > 0 &&
                    ( 
                        !locker.equals(myname) || 
                        (itemxlock = Lock.DavXLock.get(new SystemMetadata(fso.get_system_attributes()))) == null || 
                          ifh == null || 
                           !ifh.matchStateToken(ofolderpath + itemEncodedName, itemxlock.token)
                        ))
                  throw new CopyError("not lock owner for dest", HttpServletResponse.SC_PRECONDITION_FAILED, ifolderpath + itemEncodedName);
                fso.destroy();
              }
              catch (Exception exx) { throw exx; }
            } while (sentinel);
          }
          catch (CopyError ex) {
            // The failure is recorded under the resource stored in the error, and the loop moves
            // on to the next item.
            Davlog.log.error(ex.getMessage() + ' ' + ex.resource);
            addStatus(ex.resource, ex.httpCode);
          }
          catch (Exception ex) {
            // Any other failure of a file copy is reported as 412 for that file's href.
            String resource = ifolderpath + itemEncodedName;
            Davlog.log.error(ex + " " + resource);
            addStatus(resource, HttpServletResponse.SC_PRECONDITION_FAILED);
          }
        }
      }
      for (int j = 0, n = subFolders.size(); j < n; j++) {
        ObjectItem item = (ObjectItem)items.get(j);
        Folder ifol = (Folder)subFolders.get(j);
        String itemEncodedName = URI.encodePathUtf8(item.info.name) + '/';
        try {
          Lock.DavXLock iitemxlock = null;
          try {
            String[] path = new String[1];
            path[0] = item.info.name;
            // get_object_with_path throws InvalidPath when no entry of that name exists, which
            // skips both the overwrite and the lock checks.
            FileSystemObject fso = ofolder.get_object_with_path(path);
            if (!over)
              throw new CopyError("dest. exists", HttpServletResponse.SC_PRECONDITION_FAILED, ifolderpath + itemEncodedName);
            String locker;
            Lock.DavXLock itemxlock;
            if (oxlock == null && (locker = fso.get_locker()).length() > 0 &&
              ( 
                  !locker.equals(myname) || 
                  (itemxlock = Lock.DavXLock.get(new SystemMetadata(fso.get_system_attributes()))) == null || 
                    ifh == null || 
                     !ifh.matchStateToken(ofolderpath + itemEncodedName, itemxlock.token)
                  ) )
              throw new CopyError("not lock owner for dest", HttpServletResponse.SC_PRECONDITION_FAILED, ifolderpath + itemEncodedName);
            fso.destroy();
          }
          catch (InvalidPath exx) { // dest does not exist in the dest. at the lower level
          }
          catch (Exception exx) { throw exx; }
          // The new subfolder gets the source item's attributes with any DAV lock entry removed.
          Folder ofol = ofolder.create_folder(item.info.name);
          SystemMetadata smeta = new SystemMetadata(item.info.system_attributes); 
          if (Lock.DavXLock.get(smeta) != null)
            Lock.DavXLock.removeDavXLock(smeta);
          ofol.set_system_attributes(smeta.toString());
          ofol.set_attributes(item.info.attributes);
          if (oxlock == null || oxlock.depth == 0) {
            ofol.unlock();
          }
          // iitemxlock is still null here, so each child receives ixlock unchanged.
          if (iitemxlock == null)
            iitemxlock = ixlock;
          // Child paths keep their trailing '/', so grandchildren are appended in the same way.
          copyFolder(ifol, ifolderpath + itemEncodedName, iitemxlock, ofol, ofolderpath + itemEncodedName, oxlock);
        }
        catch (CopyError ex) {
          Davlog.log.error(ex.getMessage() + ' ' + ex.resource);
          addStatus(ex.resource, ex.httpCode);
        }
        catch (Exception ex) {
          String resource = ifolderpath + itemEncodedName;
          Davlog.log.error(ex + " " + resource);
          addStatus(resource, HttpServletResponse.SC_PRECONDITION_FAILED);
        }
      }
    }
    catch (Exception ex) {
      // A failure listing this folder is recorded as 412 for the folder's own href.
      Davlog.log.error(ex);
      addStatus(ifolderpath, HttpServletResponse.SC_PRECONDITION_FAILED);
    }
  }
}
