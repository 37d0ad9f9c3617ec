/*
 * Handles a WebDAV MKCOL request. It rejects the request when something already exists at the path
 * (405), when the parent is missing (409), or when the parent is locked and the caller is not its
 * locker holding a matching DAV token (412). Otherwise it creates the folder and answers 201.
 * Failures are raised as the nested Error with their HTTP code and mapped to the status in one
 * catch; any other exception gives 500.
 */
package web;

import EOM.Folder;
import EOM.ObjectInfo;

import com.evmefen.wa.util.HttpServlet;
import com.evmefen.wa.util.URI;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class Mkcol {
    static final Logger log = Logger.getLogger("mkcol");

    SessionData sdata;
    Dav dav;
    IfHeader ifh;
    String myname;

    /**
     * Inside Mkcol this name hides java.lang.Error, so catch(Error) below catches only this type.
     */
    static class Error extends Exception {
    	int httpCode;
    	String resource;

        Error(String msg, int code) {
        	super(msg);
        	httpCode = code;
        }
        Error(Exception ex, int code) {
        	super(ex);
        	httpCode = code;
        }
        Error(String msg, int code, String resource) {
        	super(msg);
        	httpCode = code;
        	this.resource = resource;
        }
    }

    public void go(Dav dav, HttpServletRequest req, HttpServletResponse res, SessionData sdata )
    	throws ServletException, IOException
    {
    	String path;
    	int status = 201;
    	this.dav = dav;
    	this.sdata = sdata;
    	try {
			try {
				myname = sdata.eomSession.myself().get_name();
			}
			catch(Exception ex) {
				throw new Error("error: " + ex, 412);
			}

			String ifstr;
			if ((ifstr = req.getHeader("If")) != null) {
				ifh = new IfHeader(ifstr);
			}
			else
				ifh = null;

    		String url = HttpServlet.getURL(req);
    		if (url.length() == 0  ||  url.charAt(url.length()-1) != '/')
    			url += '/';
    		path = URI.decodeURL(HttpServlet.getContextRelativePath(req));
    		path = EomObject.normalisePath(path);

    		EomObject o = new EomObject(sdata.fsRoot, path, false);
    		if (o.fso != null)
    			throw new Error("collection aleady exists", 405);

    		int index;
    		String destName = null;
    		EomObject foldero;
    		ObjectInfo folderoi;

			try {

				index = path.lastIndexOf('/');
				destName = path.substring(index + 1);
				// A path ending in "/" leaves an empty name and gives 400.
				if (destName.length() == 0)
					throw new Error("invalid url", 400);

				if (index == 0)
					foldero = new EomObject(sdata.fsRoot);
				else
					foldero = new EomObject(sdata.fsRoot,
						path.substring(0, index), true);

				if (foldero.folder == null)
					throw new Error("parent folder does not exist", 409);
				folderoi = foldero.fso.get_object_info();
			}
			catch(Exception e) {
				throw e;
			}


			Lock.DavXLock xlock = null;
			if (folderoi.locker.length() > 0) {
				xlock = Lock.DavXLock.getDavXLock(foldero.fso, folderoi);
			}
			index = url.lastIndexOf('/', url.length() - 2) + 1;
			String destFolderUrl = url.substring(0, index);
			// Destination folder must not be locked, or if it is locked it must be locked
			// by me. *It must not be locked by anyone else.*
			if (folderoi.locker.length() > 0  &&
				(!folderoi.locker.equals(myname)  ||
					xlock == null  ||	// Not locked by dav
					ifh == null  ||
					!ifh.matchStateToken(destFolderUrl, xlock.token))) {
				throw new Error("not lock owner for destination folder", 412);
			}
			Folder fold = foldero.folder.create_folder(destName);
			// Unlock the new folder unless dav has a depth Infinity lock.
			if (xlock == null  ||  xlock.depth == 0)
				fold.unlock();
			res.setStatus(status);
			return;
		}
		catch(Error ex) {
			log.error(ex.getMessage());
			res.setStatus(ex.httpCode);
			return;
		}
		catch(Exception e) {
			log.error(Integer.toString(500));
			res.setStatus(500);
			return;
		}
	}
}
