/*
 * Handles a WebDAV UNLOCK request for a repository object. The response starts as 204 and is
 * switched to an error status at the first failed check: missing token, missing object, not
 * locked, locked by another user, or a token mismatch. The token is matched against the DAV lock
 * record kept in the object's system attributes, or against a generated one when no record exists.
 * The object, or the locked folder tree, is then unlocked and the lock record is removed from the
 * metadata.
 */
package web;

import EOM.Folder;
import EOM.FolderHelper;
import EOM.ObjectInfo;
import EOM.ObjectLocked;
import EOM.ObjectNotLocked;
import EOM.PermissionDenied;
import EOM.RepositoryError;

import com.evmefen.wa.util.SystemMetadata;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Unlock {

  SessionData sdata;
  Dav dav;

  public void go(
      Dav dav, HttpServletRequest req, HttpServletResponse res, SessionData sdata)
      throws Exception {
    res.setStatus(HttpServletResponse.SC_NO_CONTENT);
    this.dav = dav;
    this.sdata = sdata;
    String token = null;
    String codedToken;
    // The token is the text between the first '<' and the last '>', so "<abc>" yields "abc"; a
    // header without both brackets in that order counts as no token.
    if ((codedToken = req.getHeader("Lock-Token")) != null) {
      int pos1 = codedToken.indexOf('<');
      int pos2 = codedToken.lastIndexOf('>');
      token = pos1 >= 0 && pos2 > pos1 ? codedToken.substring(pos1 + 1, pos2) : null;
    }
    if (token == null) {
      Davlog.log.error(" no token");
      res.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
      return;
    }
    String myname;
    try {
      myname = sdata.eomSession.myself().get_name();
    } catch (Exception ex) {
      Davlog.log.error("error: " + ex);
      res.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
      return;
    }
    /* getting object */
    EomObject eomObj = Dav.getEomObject(null, sdata, req);
    ObjectInfo oi = null;
    if (eomObj.fso == null || (oi = eomObj.getObjectInfo()) == null) {
      Davlog.log.error("not found");
      res.setStatus(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    /* checking lock status */
    if (oi.locker.length() == 0) {
      Davlog.log.error("not locked");
      res.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
      return;
    }
    // Only the user who holds the repository lock may unlock; anyone else gets 423 Locked.
    if (!oi.locker.equals(myname)) {
      Davlog.log.error("locked");
      res.setStatus(423);
      return;
    }
    /* getting davxlock */
    Lock.DavXLock xlock = Lock.DavXLock.getDavXLock(eomObj.fso, oi);
    if (xlock == null) {
      xlock = new Lock.DavXLock(myname, myname, Lock.DavXLock.createLockToken(oi),
          2, 9999);
      xlock.fso = eomObj.fso;
    }
    if (xlock == null || !xlock.token.equals(token)) {
      Davlog.log.error("bad token");
      res.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
      return;
    }
    /* unlocking */
    try {
      // Operators bind as depth==0 || (same object && not a folder). A depth-0 lock, or a lock on
      // this very non-folder object, unlocks only the requested object. Otherwise the lock's own
      // object is treated as a folder and unlocked recursively.
      if (xlock.depth == 0 || xlock.fso == eomObj.fso
          && !xlock.fso._is_a(FolderHelper.id())) {
        eomObj.fso.unlock();
      } else {
        Folder folder = FolderHelper.narrow(xlock.fso);
        Lock.unlockFolderRecursive(folder);
      }
    } catch (ObjectLocked e) {
      Davlog.log.error(e.toString());
      res.setStatus(423);
      return;
    } catch (ObjectNotLocked e) {
      Davlog.log.error(e.toString());
      res.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
      return;
    } catch (PermissionDenied e) {
      Davlog.log.error(e.toString());
      res.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
      return;
    } catch (RepositoryError e) {
      Davlog.log.error(e.toString());
      res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return;
    }
    /* updating SystemAttributes */
    try {
      // Failure here is only logged: the object is already unlocked and the response stays 204.
      SystemMetadata smeta = new SystemMetadata(eomObj.fso.get_system_attributes());
      if (Lock.DavXLock.removeDavXLock(smeta))
        eomObj.fso.set_system_attributes(smeta.toString());
    } catch (Exception ex) {
      Davlog.log.error("unlock get or set_system_attributes: " + ex);
    }
    /* done */
    return;
  }

}
