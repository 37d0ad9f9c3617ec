package web;

import EOM.File;
import EOM.FileHelper;
import EOM.FileSystemObject;
import EOM.FileSystemObjectHelper;
import EOM.Folder;
import EOM.FolderHelper;
import EOM.ObjectInfo;
import EOM.ObjectItem;
import EOM.PermissionDenied;
import EOM.RepositoryAdmin;
import EOM.RepositoryError;
import EOM.ResultSetItem;
import EOM.Utils;
import EOM._Object;

import com.evmefen.wa.util.EomDb;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * Wrapper for repository object, which records exceptions in lastError instead of throwing them.
 */
public class EomObject {
	
  /**
   * invalid/unrecognised type.
   */
	public static final int TYPE_UNKNOWN = 0;
	
	/**
	 * folder object.
	 */
  public static final int TYPE_FOLDER = 1;
  
  /**
   * file object.
   */
  public static final int TYPE_FILE = 2;

  /**
   * repository object or null on error.
   */
  public _Object obj;
  
  /**
   * repository object info or null on error.
   */
  public ObjectInfo info;
  
  /**
   * repository object from {@link FileSystemObject} or null on error.
   */
  public FileSystemObject fso;
  
  /**
   * non-null if file object, only if fso is not null.
   */
  public File file;
  
  /**
   * non-null if folder object, only if fso is not null.
   */
  public Folder folder;
  
  /**
   * one of the _TYPE_ constants above.
   */
  public int type;
  
  /**
   * most recent exception, otherwise null.
   */
  public Exception lastError;

  /**
   * 
   * @param rest String : eg /books/file.xml
   * @return String normalized: eg /books/file.xml
   */
  public static String normalisePath(String rest) {
    if (rest == null)
      rest = "/";
    rest = rest.trim();
    
    while (rest.length() > 1 && rest.endsWith("/"))
      rest = rest.substring(0, rest.length()-1);
   
    if (rest.length() == 0)
      rest = "/";
    else if (rest.charAt(0) != '/')
      rest = "/" + rest;
    return rest;
  }
  
  /**
   * are two repository _Objects the same object.
   * @param o1
   * @param o2
   * @return true if same obj
   * @throws PermissionDenied
   * @throws RepositoryError
   */
  public static boolean sameObject(_Object o1, _Object o2) 
  throws PermissionDenied, RepositoryError
  {
    if (o1 == null || o2 == null)
      return false;
    return Arrays.equals(o1.get_object_info().pstate.loid,
                            o2.get_object_info().pstate.loid);
  }
  
  /**
   * object with specified loid in eom db.
   * @param ra RepositoryAdmin
   * @param loid
   */
  public EomObject(RepositoryAdmin ra, String loid) {
    try {
      byte[][] loidx = { EomDb.deserialiseLoid(loid) };
      ObjectItem[] oi = ra.get_objects_with_loids(loidx);
      if (oi == null || oi.length != 1)
        return;
      obj = oi[0].reference;
      computeType();
    } catch (Exception e) {
      lastError = e;
    }
  }

  /** 
   * object with specified path in repository.
   * @param fsRoot root of repository
   * @param path holder path (example: /mytest/a.xml)
   */
  public EomObject(Folder fsRoot, String path, boolean normalise) {
    if (normalise)
      path = normalisePath(path);
    try {
      fso = Utils.getObjectWithPath(fsRoot, path);
      obj = fso;
      computeType();
    } catch (Exception e) {
      lastError = e;
      Logger.getLogger(EomObject.class).error("path: " + path + " : " +  e);
    }
  }

  /**
   * object with specified ObjectItem.
   * @param oi ObjectItem previously fetched from repository
   */
  public EomObject(ObjectItem oi) {
    this(oi.reference);
    info = oi.info;
  }
  
  /**
   * object with specified _Object and ObjectInfo.
   * @param o _Object previously fetched from repository
   * @param oi ObjectInfo previously fetched from repository
   */
  public EomObject(_Object o, ObjectInfo oi) {
    this(o);
    info = oi;
  }
  
  /**
   * object with specified ResultSetItem.
   * @param rsi ResultSetItem previously fetched from repository
   */
  public EomObject(ResultSetItem rsi) {
    this(rsi.reference);
    info = rsi.info;
    if (rsi.file_path != null)
      path = Utils.pathToString(rsi.file_path);
  }
  
  private String path;
  
  /**
   * object with specified _Object.
   * @param o _Object previously fetched from repository
   */
  public EomObject(_Object o) {
    obj = o;
    computeType();
  }
  
  protected void computeType() {
    try {
      if (fso == null)
        fso = FileSystemObjectHelper.narrow(obj);
      if (fso == null)
        return;
      try {
        file = FileHelper.narrow(fso);
        if (file != null)
          type = TYPE_FILE;
      } catch (Exception e) {
        try {
          folder = FolderHelper.narrow(fso);
          if (folder != null)
            type = TYPE_FOLDER;
        } catch (Exception e2) {
        }
      }
    } catch (Exception e) {
      lastError = e;
    }
  }
  
	/**
	 * get objectinfo. do not modify this.
	 * @return ObjectInfo
	 */
	public ObjectInfo getObjectInfo() {
		if (info == null && obj != null) {
			try {
				info = obj.get_object_info();
			} catch (Exception ex) {
				lastError = ex;
			}
		}
		return info;
	}

  /**
   * response to PROPFIND when allprop, propname, or prop field present
   * @param objUrl url encoded object path (example: /mytest/a.xml)
   * @param xb output xml buffer, will have one response added
   * @param dav
   * @param namesOnly if true do not set values (propname). If false set values (allprop or prop)
   * @param propns subset of properties being queried.
   * 
   * @return true for success
   */
  public boolean propResponse(String objUrl, XmlBuf xb, Dav dav, boolean namesOnly, 
  	HashMap propns)
  {
    ObjectInfo oi = getObjectInfo();
    String pre = "d";
    boolean all = propns == null;
    
    xb.start(pre, "response");
        xb.start(pre, "href");
          xb.text(objUrl);
        xb.end(pre, "href");
        
        boolean locked = oi.locker.length() > 0;
        xb.start(pre, "propstat");
          xb.start(pre, "prop");              
          
          HashSet hs = null;
          if (!all)
          	hs = (HashSet)propns.get("DAV:");
          
          if (all || hs != null) {
	          if (all || hs.contains("creationdate")) {
		          if (namesOnly) 
		            xb.empty(pre, "creationdate");
		          else {
		            xb.start(pre, "creationdate");
		              xb.text(Dav.formatDateTimeSecISO8601(oi.created));
		            xb.end(pre, "creationdate");
		          }
	          }
	          if (all || hs.contains("displayname")) {
		          if (namesOnly) 
		            xb.empty(pre, "displayname");
		          else {
		            xb.start(pre, "displayname");
		              xb.text(oi.name);
		            xb.end(pre, "displayname");
		          }
	          }
	          if (all || hs.contains("getlastmodified")) {
		          if (namesOnly) 
		            xb.empty(pre, "getlastmodified");
		          else {
		            xb.start(pre, "getlastmodified");
		              xb.text(Dav.formatDateTimeSecHTTP(oi.modified));
		            xb.end(pre, "getlastmodified");
		          }
	          }
	          
	          if (folder != null && oi.type.equals("EOM::Folder")) {
	            if (all || hs.contains("resourcetype")) {
		            if (namesOnly) 
		              xb.empty(pre, "resourcetype");
		            else {
		              xb.start(pre, "resourcetype");
		                xb.empty(pre, "collection");
		              xb.end(pre, "resourcetype");
		            }
	            }
	          }
	          else if (file != null) {
	            if (all || hs.contains("resourcetype")) {
		            if (namesOnly) 
		              xb.empty(pre, "resourcetype");
		            else 
		              xb.empty(pre, "resourcetype");
	            }
	            if (all || hs.contains("getcontentlength")) {
		            if (namesOnly) 
		              xb.empty(pre, "getcontentlength");
		            else {
		              xb.start(pre, "getcontentlength");
		                xb.text(Integer.toString(oi.size));            
		              xb.end(pre, "getcontentlength");
		            }
	            }
	            if (all || hs.contains("getcontenttype")) {
		            if (namesOnly) 
		              xb.empty(pre, "getcontenttype");
		            else {
		              xb.start(pre, "getcontenttype");
		                xb.text(dav.getMimeType(oi.name));
		              xb.end(pre, "getcontenttype");
		            }
	            }
	          }
	          if (all || hs.contains("supportedlock")) {
		          if (namesOnly) 
		            xb.empty(pre, "supportedlock");
		          else {
		            xb.start(pre, "supportedlock");
		            	xb.start(pre, "lockentry");
		            		xb.start(pre, "lockscope");
		            	  	xb.empty(pre, "exclusive");
		            		xb.end(pre, "lockscope");
		            	  xb.start(pre, "locktype");
		            	  	xb.empty(pre, "write");
		            	  xb.end(pre, "locktype");
		            	xb.end(pre, "lockentry");
		            xb.end(pre, "supportedlock");
		          }
	          }
            if (all || hs.contains("lockdiscovery")) {
			          if (namesOnly) 
			            xb.empty(pre, "lockdiscovery");
			          else {
			            Lock.DavXLock xlock = null;
			            if (oi.locker.length() > 0) {
			              xlock = Lock.DavXLock.getDavXLock(fso, oi);              
			              if (xlock == null)
			                xlock = new Lock.DavXLock(oi.locker, oi.locker, Lock.DavXLock.createLockToken(oi), 0, 9999);
			            }
			            if (xlock != null) 
			              xlock.getLockdiscovery(xb, pre);
			            else
			              xb.empty(pre, "lockdiscovery");
			          }
		        }
          }
   		 xb.end(pre, "prop");
   		 xb.start(pre, "status");
            xb.text("HTTP/1.1 200 OK");
          xb.end(pre, "status");
        xb.end(pre, "propstat");
      xb.end(pre, "response");
      
    
    return true;
  }
  
  /**
   * get full and normalised path (eg /mypath/myfile.xml) or empty string on error.
   * @return String : path in repository
   */
  public String getPath() {
  	if (path == null) {
  		try {
  			path = Utils.pathToString(fso.get_path());
  		} catch (Exception e) {
  			path = "";
  			lastError = e;
  		}
  	}
  	return path;
  }
  
}
