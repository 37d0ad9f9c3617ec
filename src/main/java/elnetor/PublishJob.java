/*
 * Runs one scheduled publication by POSTing an empty request to the configured servlet URL, with
 * the object path, destination, user and extra headers sent as HTTP headers. The outcome goes back
 * to the scheduler through terminated, timeout, error or noRepository. Before the POST it checks
 * the configuration and the repository, and it takes the query type from the type field or infers
 * it from the path extension. When async mail is on and a user is set, the response lines or the
 * failure text are gathered into an HTML body. After the connection closes, that body is mailed to
 * the user through the repository's collaboration service.
 */
package elnetor;

import EOM.CollaborationAdmin;
import EOM.CollaborationAdminHelper;
import EOM.Mail;
import EOM.MessageHeader;
import EOM.MessagePriority;
import EOM._Object;

import com.evmefen.wa.render.EomDbHelper;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.Http;
import com.evmefen.wa.util.URI;
import com.evmefen.wa.util.Xml;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class PublishJob extends ScheduledJob
{

	public static class NoRepository extends Exception {
		public String toString(){ return "Repository not active";}		
	}

	private static final Logger log = Logger.getLogger(PublishJob.class);
	
	/**
	 * Connect timeout of 60 * 1000 ms, one minute; the read timeout set in run comes from
	 * config.jobTimeout.
	 */
	private static final int CONN_TIMEOUT = 60 * 1000;
	private static final int READ_TIMEOUT = 5 * 60 * 1000;
	
	
	int endEmbargoAlertJobId;
	
	/**
	 * Extra request headers; x-asyncmail and x-asyncmailsubject steer the result mail and are kept
	 * out of the request.
	 */
	Map<String,String> xheaders;
	String user;
	String destination;
	String path;
	String type;
	/**
	 * When false the request carries X-Reason: delete.
	 */
	boolean start;
	boolean automatic;
	
	/**
	 * The base constructor gets 0, and id is then set directly, so the job keeps the id passed
	 * here.
	 */
	PublishJob( int id, Scheduler sched ){
		super(0,sched);
		this.id=id;
	}
	
	@Override
	public void run(){
		// A terminated job or a missing servlet returns without notifying the scheduler.
		if( status == Status.ST_TERMINATED ) return;
		PublishServletBase servlet = sched.servlet;
		if( servlet == null ) return;
		Config config = servlet.getConfig();
		String servletUrl;
		// A missing or empty servlet URL ends the job through the scheduler, while a missing
		// session pool only sets the status here.
		if( config == null || (servletUrl = config.servletUrl) == null || servletUrl.length() == 0 )
		{
			sched.terminated( this );
			return;
		}
		if( config.getSessionPool() == null ){
			status =Status.ST_TERMINATED;
			return;
		}
		if( !config.getSessionPool().isRepositoryActive() ){
			sched.noRepository( this );
			return;
		}
		sched.running( this );
		String qstring;
		// Example: for "news.dwp" the dot is at 4 and the length is 8 = 4+4, and the extension is
		// "dwp", so type=page; ".dwp" (dot at 0) or "a.dwpx" stay type=object.
		if( type == null )
		{
			qstring = "?type=object";
			int dotIndex;
			String ext;
			if( (dotIndex = path.lastIndexOf('.') ) > 0 &&
				dotIndex+4 == path.length() &&
				((ext = path.substring(dotIndex+1,dotIndex+4)).compareToIgnoreCase("dwp") == 0 ||
				 ext.compareToIgnoreCase("dwc") == 0) )
				qstring="?type=page";
		}
		else
			qstring="?type="+type;
		// Config defaults, which the x-asyncmail headers below may override for this run.
		boolean asyncMail = config.asyncMail;
		String asyncMailSubject = config.asyncMailSubject; 
		StringBuilder mailBody = null;
		HttpURLConnection connection = null;
		try
		{
			// send
			URL url = new URL(URI.encodePath(servletUrl)+qstring);
			if( log.isDebugEnabled() )
				log.debug("publishJob start: path: "+path+(user!=null ? ", user: "+user:""));
			connection = (HttpURLConnection)url.openConnection();
			// set timeouts
			connection.setConnectTimeout( CONN_TIMEOUT );
			// If the connection does not keep config.jobTimeout, only a warning is logged and the
			// POST still goes ahead.
			connection.setReadTimeout( config.jobTimeout );
			if( connection.getReadTimeout() != config.jobTimeout )
				log.warn("cannot set HTTP connection read timeout");
			// prepare
			connection.setAllowUserInteraction(false);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Host", Http.getHostHeader(url));
			connection.setRequestProperty("Content-Length", "0");
			if( xheaders != null )
			{
				// Both mail headers are removed so the loop below does not send them, then put
				// back so the map is unchanged for later runs; "true" turns mail on, any other
				// value turns it off, and absence keeps the config value.
				String asyncMailHeader = xheaders.remove("x-asyncmail"); 
				String asyncMailSubjectHeader = xheaders.remove("x-asyncmailsubject");
				if( asyncMailHeader != null && "true".equals(asyncMailHeader)){
					asyncMail = true;
				}else if( asyncMailHeader != null ){
					asyncMail = false;
				}
				if( asyncMailSubjectHeader != null )
					asyncMailSubject = asyncMailSubjectHeader;
				for( Map.Entry<String,String> e : xheaders.entrySet() )
					connection.setRequestProperty(e.getKey(),e.getValue());
				if( asyncMailHeader != null )
					xheaders.put("x-asyncmail",asyncMailHeader);
				if( asyncMailSubjectHeader != null )
					xheaders.put("x-asyncmailsubject",asyncMailSubjectHeader);
			}
			connection.setRequestProperty("X-EomPath", path);
			if( destination != null && destination.length()> 0 )
				connection.setRequestProperty("X-EomDestination", destination);
			if( user != null ){
				connection.setRequestProperty("X-EomUser", user );
			}
			connection.setRequestProperty("X-FromScheduler", "true" );
			if( !start )
			{
				if( log.isDebugEnabled() )
					log.debug("publishJob: reason: delete");
				connection.setRequestProperty("X-Reason", "delete" );
			}
			// From here on, a non-null mailBody is the flag that a result mail will be sent.
			if( asyncMail && user != null )
			{
				mailBody = new StringBuilder();
				mailBody.append("<html><body><pre>");
			}
			connection.setRequestProperty("X-Thread", Thread.currentThread().getName() );
			config.addAuthenticationCookie( connection );
			// The output stream is opened and closed with nothing written, matching Content-Length
			// 0.
			connection.connect(); 
			java.io.OutputStream out = connection.getOutputStream();
				out.flush();
				out.close();
			// get response
			int responseCode = connection.getResponseCode();
			if( responseCode == 200 ){
				BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream(),"ISO-8859-1") );
				// The first line is a numeric result code, with 0 meaning success; a missing or
				// non-numeric line makes parseInt throw, and the job is reported as an error.
				int code = Integer.parseInt(reader.readLine());
				if( code == 0 && mailBody != null ){
					mailBody.append(config.asyncMailMessage).append("\r\n");
				}else if( code != 0 && mailBody != null ){
					mailBody.append(config.asyncMailErrorMessage).append("\r\n");
				}
				StringBuilder errorText = new StringBuilder();
				// The remaining lines are the error text; a read failure here is ignored, and
				// whatever was read so far is kept.
				try{
					for(;;){
						String s  = reader.readLine();
						if( s == null ) break;
						errorText.append( s );
						if( mailBody != null ) mailBody.append(s).append("\r\n");
					}
				}catch(Exception ex){}
				if( code != 0 ) log.error("PublishJob error: "+errorText.toString());
			}else{
				log.error("publish job POST response code: "+responseCode);
				if( mailBody != null ) mailBody.append("publish job POST response code: "+responseCode);
			}
			// A non-200 response still ends through terminated, not error.
			sched.terminated( this );
		}catch( SocketTimeoutException ex){
			log.error("PublishJob: publishing: "+path, ex );
			sched.timeout( this );
			if( mailBody != null) mailBody.append("Publish timeout");
		}catch( Exception ex ){
			sched.error( this );
			log.error("PublishJob: publishing: "+path, ex );
			if( mailBody != null ) mailBody.append(ex.toString());
		}finally{
			// connection is null if the URL could not be built; the resulting exception is
			// swallowed.
			try{
				connection.disconnect();
			}catch( Exception ex ){}
			if( mailBody != null ){
				EomDbHelper dbh = config.getSessionPool().acquireEomDbHelper();
				try{
					mailBody.append("<p>");
					// A path with '/' is shown as given; otherwise it is looked up as a loid or
					// uuid and shown as the object's path or loid, falling back to the raw value
					// if not found.
					if( path.indexOf('/') >= 0 ){
						Xml.appendXmlText(mailBody, path );
					}else{
						EomDbObject obj = dbh.getEomDb().getEomDbObjectByPathOrLoidOrUuid(path);
						if( obj != null )
							Xml.appendXmlText(mailBody, obj.getPathOrLoid() );
						else
							Xml.appendXmlText(mailBody, path );
					}
					mailBody.append("</p>");					
					mailBody.append("</pre></body></html>");
					// Mail goes to the single user, with no copies and no attachments; any failure
					// is logged, and the helper is released in every case.
					CollaborationAdmin ca = CollaborationAdminHelper.narrow(dbh.getEomDb().resolve("CollaborationAdmin"));
					MessageHeader mh = new MessageHeader(
						new String[]{ user }, new String[0], new String[0],
							asyncMailSubject, MessagePriority.MAIL_PRIORITY_NORMAL, false );
					Mail mail = ca.send_mail( mh, mailBody.toString(), new _Object[0] );
					mail.unlock();
				}catch( Exception ex ){
					log.error(EomDb.getError(ex),ex);
				}finally{
					config.getSessionPool().releaseEomDbHelper(dbh);
				}
			}
		}
		if( log.isDebugEnabled() )
			log.debug("publishJob end: path: "+path);
	}
	
	/**
	 * Creates the map on first use; repeating a key replaces the earlier value.
	 */
	void addHeader(String key,String value)
	{
		if( xheaders == null )
			xheaders = new HashMap<String,String>();
		xheaders.put(key,value);
	}
	
}
