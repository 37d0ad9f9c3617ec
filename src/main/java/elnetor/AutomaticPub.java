/*
 * For each configured automatic page, adds the page's object under its zone to a list stored in
 * the repository under AUTO_ROOT plus the dwp path, then publishes the page. Publishing goes
 * through the shared scheduler when one exists, as a job due two seconds later, and otherwise
 * through an immediate empty POST back to this servlet carrying the path, destination and session
 * in headers. getAutomaticObjects reads the same stored list for a page, has it loaded and sorted
 * for a destination, writes the result back and returns it. It returns an empty list when nothing
 * is stored.
 */
package elnetor;

import EOM.InvalidPath;
import EOM.ObjectNotFound;
import EOM.PermissionDenied;
import EOM.RepositoryError;
import EOM._Object;

import com.evmefen.wa.render.EomDbHelper;
import com.evmefen.wa.util.Dwp;
import com.evmefen.wa.util.DwpLink;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.Http;
import com.evmefen.wa.util.URI;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class AutomaticPub {
   
    public static final boolean CONVERT_TO_LINKS = false;

    private static final String AUTO_ROOT = "/SysConfig/elnetor/automaticObjects";
    private static final String AUTO_SPECIAL_FOLDER = null;
    
    /**
     * Walks pubc.automaticPages in order. Each page has its stored list updated when it has a
     * zone, and is then scheduled or posted. Every failure is logged and the loop moves on to the
     * next page, so one bad page never stops the rest.
     */
    public static void queueAutomaticPages(ServletContext sc, HttpServletRequest req, String requestURL, PubContext pubc, Config config)
    throws PermissionDenied, ObjectNotFound, RepositoryError, InvalidPath {

    	PubContext.MetadataAutomaticPage[] autoPages = pubc.automaticPages;
    	
        // With no automatic pages configured there is nothing to store or publish.
        if (autoPages == null) return;
        
        if (Log.log.isDebugEnabled()) Log.log.debug("queueAutomaticPages start");

        for (int j = 0; j < autoPages.length; j++) {
        	
            // Pages without a zone skip the stored-list update but still reach the publishing step
            // below.
            if (autoPages[j].zoneName != null) {
                
            	EomDbObject dbobj = null;
            	try {
					// The stored list lives at AUTO_ROOT plus the dwp path, so "/a/home.dwp" maps
					// to "/SysConfig/elnetor/automaticObjects/a/home.dwp".
					dbobj = pubc.eomDb.getEomDbObjectByPath(AUTO_SPECIAL_FOLDER, 
							AUTO_ROOT + autoPages[j].methodeDwp, true, null);
				} catch (Exception ex) {
					// A lookup failure is only logged; dbobj stays null and the check below drops
					// the page.
					Log.log.error("queueAutomaticPages: ", ex);
				}					
				
				// Without a stored list the page is neither updated nor published, because
				// continue also skips the scheduling step.
				if (dbobj == null){
					Log.log.error("automatic page \"" + autoPages[j].methodeDwp + "\" cannot be scheduled");
					continue;
				}					
				
            	Dwp dwp = null;
            	AutomaticObjects autoObjs = null;
            	
            	if (dbobj == null){
            		Log.log.error("AutomaticObjects null db object for dwp: " + autoPages[j].methodeDwp);
	       			continue;
            	}    
            	
           		// The in-memory list is built from the repository object so the new entry is added
           		// to what is already stored.
           		autoObjs = new AutomaticObjects(dbobj);
				if (dwp != null) {
					try {
						_Object o = autoPages[j].obj.eomDbObject.getEomObject();
						_Object[] links;
						if( (links = dwp.loadObjRefs()) != null ) {
							int k;
							for (k = 0; k < links.length && links[k] != o; k++)
								;
							if (k == links.length) {
								DwpLink link = dwp.link(o);
								link.dwpPath = dwp.path;
								link.autoPlaced = true;
								link.setPartPage(autoPages[j].zoneName);
								link.updateDb();
							}
						}

					} catch (Exception ex) {
						Log.log.error("AutomaticPub-new link: ", ex);
						continue;
					}
				} else {
					if (autoObjs != null) {
						// The page's object is appended under its zone name. The whole list is
						// then serialized with toString and written back as UTF-8 bytes.
						autoObjs.add(autoPages[j].obj, autoPages[j].zoneName);
						// scrivo sul db	
						String s = autoObjs.toString();
						if (dbobj != null) {
							try {
								dbobj.writeContent(s.getBytes("utf-8"));
							} catch (Exception ex) {
								Log.log.error("queueAutomaticPages write failed for dwp: " + autoPages[j].methodeDwp, ex);
								// A failed write leaves this page unpublished for this call.
								continue;
							}									
						}
					} else
						continue;
				}
            }
			// Both publishing paths act as the user of the current repository session.
			String user = pubc.eomDb.getUserName();           			
			String destinationName = autoPages[j].destinationName;	

			// With a scheduler the page is queued; otherwise it is published at once through an
			// HTTP request to this same servlet.
			if( PublishServletBase.scheduler != null ) {
				PublishJob job = PublishServletBase.scheduler.createPublishJob();
				job.user = user;
				job.destination = destinationName;
				job.path = autoPages[j].methodeDwp;
				job.start = true;
				job.automatic = true;
				// Due two seconds after queueing; a job queued at 10000 ms gets instant 12000 ms.
				job.instant = System.currentTimeMillis() + 2000;
				if( pubc.xheaders != null )
					job.xheaders = new HashMap(pubc.xheaders);
				// Called with the new job's path and destination just before the job is added.
				PublishServletBase.scheduler.removeAutomaticJobsForPath(job.path, job.destination);
				PublishServletBase.scheduler.addJob(job);
				if (Log.log.isDebugEnabled())
					Log.log.debug("queued automatic page: " + autoPages[j].methodeDwp);
			} else {
				HttpURLConnection ic = null;
				// A helper is taken from the session pool for this user and given back in the
				// finally block, whatever the outcome of the POST.
				EomDbHelper dbh = pubc.config.getSessionPool().acquireEomDbHelperSetUser(user);
				try {
					if (Log.log.isDebugEnabled())
						Log.log.debug("publishing automatic page: " + autoPages[j].methodeDwp);
					URL url = new URL(new URL(URI.encodePath(requestURL)),
									  req.getContextPath() + req.getServletPath() + "?type=page");
					if (Log.log.isDebugEnabled())
						Log.log.debug("url: " + url.toString());
				
					ic = (HttpURLConnection)url.openConnection();
					ic.setAllowUserInteraction(false);
					ic.setDoOutput(true);
					ic.setDoInput(true);
					ic.setRequestMethod("POST");
					ic.setRequestProperty("Host", Http.getHostHeader(url));
					// The POST has no body; the headers carry the dwp path, the optional
					// destination, the session IOR and any extra headers.
					ic.setRequestProperty("Content-Length", "0");
					ic.setRequestProperty("X-EomPath", autoPages[j].methodeDwp);
					if (destinationName != null) 
						ic.setRequestProperty("X-EomDestination", destinationName);
					ic.setRequestProperty("X-EomSession", pubc.eomDb.getIOR());
					if( pubc.xheaders != null )
						for( Iterator i = pubc.xheaders.entrySet().iterator(); i.hasNext(); ) {
							Map.Entry e = (Map.Entry) i.next();
							ic.setRequestProperty((String)e.getKey(), (String)e.getValue());
						}
					ic.setRequestProperty("X-Thread", Thread.currentThread().getName());
					config.addAuthenticationCookie(ic);

					ic.connect();
					// The stream is opened and closed with nothing written, so the empty body is
					// sent before the response code is read.
					java.io.OutputStream os = ic.getOutputStream();
					os.flush();
					os.close();
					
					int rc = ic.getResponseCode();
					// Only a 2xx code counts as published; any other code is logged as an error
					// and the loop continues.
					if (rc >= 200 && rc < 300) {
						if (Log.log.isDebugEnabled()) Log.log.debug("automatic page: " + autoPages[j].methodeDwp + " published");
						ic.disconnect();
					} else {
						Log.log.error("Got HTTP error: " + rc + " publishing automatic page: " + autoPages[j].methodeDwp);
						ic.disconnect();
					}					
				} 
				catch (Exception ex) {
					Log.log.error("Got exception:" + ex.toString() + " publishing automatic page: " + autoPages[j].methodeDwp);						
					// ic is still null when building the URL or opening the connection fails, so
					// disconnect is guarded and its failure ignored.
					try { ic.disconnect(); } catch (Exception e) {}
				} 
				finally {
					pubc.getConfig().getSessionPool().releaseEomDbHelper(dbh);
				}
			}

        }
        
}

    /**
     * Ritorna l'oggetto contenente tutti gli automatici del dwp
     *
     * @param pageData             pagina con il dwp
     * @param dest                 destinazione
     * @param eomDb                connessione al db
     * @return AutomaticObjects
     * @throws Exception           
     */
    public static AutomaticObjects getAutomaticObjects(PageData pageData, Destination dest, EomDb eomDb) throws Exception {


        // A missing page, dwp or dwp path yields an empty list rather than null.
        if (pageData == null || pageData.dwp == null || pageData.dwp.path == null) {
            return new AutomaticObjects();
        }
        
    	String dwpName = pageData.dwp.path;
    	
		
		EomDbObject dbobj = null;
		try {
			// Same repository path as in queueAutomaticPages: AUTO_ROOT followed by the dwp path.
			// A lookup failure leaves dbobj null.
			dbobj = eomDb.getEomDbObjectByPath(AUTO_SPECIAL_FOLDER, 
					AUTO_ROOT + dwpName, false, null);
		} catch (Exception ex) {
			Log.log.error("getAutomaticObjects: " + ex);
		}
    	
    	Dwp dwp = null;
    	AutomaticObjects autoObjs = null;
		
        dwp = pageData.dwp;
        
		// With no stored list the result is an empty list.
		if (dbobj != null) {
			autoObjs = new AutomaticObjects(dbobj);
			if (dbobj != null) {
				// The list is loaded and sorted for this dwp and destination, then written back so
				// the stored order matches what is returned. A failed write is only logged, and
				// the sorted list is returned anyway.
				autoObjs.loadAndSortObjects(dwpName,eomDb,dest);
				String s = autoObjs.toString();
				try {
					dbobj.writeContent(s.getBytes("utf-8"));
				} catch (Exception ex) {
					Log.log.error(ex.toString());
				}
				return autoObjs;
			} else {
				autoObjs = new AutomaticObjects();
				if (dwp != null)
					autoObjs.loadAndSortObjects(dwp, dest);
				return autoObjs;
			}
		} else {
			return new AutomaticObjects();
		}
    }

}
