/*
 * Acts as the WebDAV entry point over an EOM repository. GET and HEAD for a file that exists
 * inside the web application are answered from disk, with If-Modified-Since and single byte-range
 * support, and OPTIONS and POST are answered without a database session. Every other method first
 * gets a session from a sior IOR parameter, the session pool or a per-request login, then holds
 * exclusive database access and a lock on the IOR while a per-method handler runs. Configuration
 * is loaded in init and swapped by reloadConfig. Static maps cache MIME types, special content
 * types and format type info for all requests.
 */
package web;

import EOM.FileSystemAdmin;
import EOM.Folder;
import EOM.FormatInfo;
import EOM.FormatType;
import EOM.FormatTypeAdmin;
import EOM.FormatTypeAdminHelper;
import EOM.FormatTypeInfo;
import EOM.ObjectInfo;
import EOM.Session;
import EOM._Object;

import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.Locker;
import com.evmefen.wa.util.OrbHelper;
import com.evmefen.wa.util.URI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class Dav extends HttpServlet {

	/**
	 * Logger shared by this servlet and used by the static helpers, which have no instance to log
	 * through.
	 */
	protected static final Logger log = Logger.getLogger("dav"); //$NON-NLS-1$

	private static final boolean TRACE_EOMDB_SESSION = false;
	static final boolean TRACE_HEADERS = false; // detailed logging of http headers
	static final boolean TRACE_FULL_URL = false; // logging for full URL, including query string
	static final boolean TRACE_PARAMS = false; // logging for request parameters
	static final boolean TRACE_CONTENT = false; // logging for content bytes
	static final boolean TRACE_MODIFIED = false; // logging for file changes during the task
	private static final boolean TRACE_COOKIES = false; // logging for cookie headers

	/**
	 * Constant value indicating an infinite depth.
	 */
	public static final int INFINITY = 2;

	/**
	 * Status code (207) indicating that the response requires providing status
	 * for multiple independent operations.
	 */
	public static final int SC_MULTI_STATUS = 207;

	/**
	 * Status message for the 207 (SC_MULTI_STATUS) response code.
	 */
	public static final String SM_MULTI_STATUS = "Multi-Status";

	/**
	 * Status code (423) indicating the destination resource of a method is
	 * locked, and either the request did not contain a valid Lock-Info header,
	 * or the Lock-Info header identified a lock held by another principal.
	 */
	public static final int SC_LOCKED = 423;

	/**
	 * The default servlet prefix.
	 */
	public static final String davPrefix = "d";

	/**
	 * The default servlet namespace.
	 */
	public static final String davNamespace = "DAV:";

	public static final String DATE_FORMAT_ISO_8601 = "yyyy-MM-dd'T'HH:mm:ss";
	public static final String DATE_FORMAT_HTTP = "EEE, dd MMM yyyy HH:mm:ss zzz";

	/**name of the publishing servlet*/
	public static String publishServletName;

	/**
	 * Thrown inside service when no authorized session can be obtained; its catch picks a 451, a
	 * Basic challenge or a 403 and marks the session for logout.
	 */
	static public class UnauthorizedEx extends Exception {
	}

	/**
	 * Caught in service and answered through permissionDenied, which serves the configured page or
	 * a plain 403.
	 */
	static public class PermissionDenied extends Exception {
	}

	/**custom content types, taken from the configured special media types*/
	public static HashSet specialContentTypes = new HashSet();

	/**
	 * Fallback table from lowercase file extension to MIME type, consulted by getMimeType only
	 * when the servlet container knows no type for the path.
	 */
	public static final HashMap predefinedMimeTypes = new HashMap();
	static {
		predefinedMimeTypes.put("xml", "text/xml");
		predefinedMimeTypes.put("dwc", "application/x-em-dwp");
		predefinedMimeTypes.put("dwp", "application/x-em-dwp");
		predefinedMimeTypes.put("rdn", "application/x-em-rdn");
	}

	/**
	 * Cache from a format type name to its FormatTypeInfo, filled by getFormatTypeInfo. That
	 * method synchronizes on the map itself for both reads and writes.
	 */
	public static final HashMap formatTypeInfoMap = new HashMap();

	/**XSL transformers*/
	public Xform xform;

	/**
	 * Null unless the configuration asks for pooling; when null, service logs in through
	 * SessionData for each request instead of borrowing a pooled session.
	 */
	SessionPool sessionPool;

	/**
	 * Replaced as a whole by reloadConfig, so code should read this field once per use rather than
	 * keep an old reference.
	 */
	Config config;

	/**
	 * Formats the local wall-clock time, then appends the zone offset in effect at that instant,
	 * or Z when the offset is zero. For an offset of one hour, h is 1 and m is 0: the padding
	 * steps give "01" and "00", so the suffix is "+01:00". For a 30-minute offset, h is 0 and the
	 * two h checks give "00", so the suffix is "+00:30".
	 */
	public static String formatDateTimeSecISO8601(int secondsSinceEpoch) {
		// The cast to long comes before the multiplication so that large second counts do not
		// overflow int.
		long millisSinceEpoch = ((long) secondsSinceEpoch) * 1000;
		Date d = new Date(millisSinceEpoch);
		DateFormat df = new SimpleDateFormat(DATE_FORMAT_ISO_8601, Locale.US);
		String s = df.format(d);
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		int off = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		char c = '+';
		StringBuffer sb = new StringBuffer();
		if (off < 0) {
			c = '-';
			off = -off;
		}
		if (off != 0) {
			int h = off / 3600000;
			int m = (off - h * 3600000) / 60000;
			sb.append(c);
			if (h < 10)
				sb.append('0');
			if (h < 1)
				sb.append('0');
			if (h != 0)
				sb.append(Integer.toString(h));
			sb.append(':');
			if (m < 10)
				sb.append('0');
			if (m < 1)
				sb.append('0');
			if (m != 0)
				sb.append(Integer.toString(m));
		} else {
			sb.append('Z');
		}
		return s + sb.toString();
	}

	/**
	 * Same instant as the ISO variant but rendered in GMT with English day and month names, the
	 * form HTTP headers use.
	 */
	public static String formatDateTimeSecHTTP(int secondsSinceEpoch) {
		long millisSinceEpoch = ((long) secondsSinceEpoch) * 1000;
		Date d = new Date(millisSinceEpoch);
		DateFormat df = new SimpleDateFormat(DATE_FORMAT_HTTP, Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		return df.format(d);
	}

	public static String formatDateHTTP(Date d) {
		DateFormat df = new SimpleDateFormat(DATE_FORMAT_HTTP, Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		return df.format(d);
	}

	/**
	 * The pattern carries a zone field, so the zone written in the header string is honoured. A
	 * string that does not match is logged and yields null, which callers treat as if the header
	 * were absent.
	 */
	public static Date parseDateHTTP(String httpDate) {
		try {
			DateFormat df = new SimpleDateFormat(DATE_FORMAT_HTTP, Locale.US);
			return df.parse(httpDate);
		} catch (Exception ex) {
			log.error(ex);
		}
		return null;
	}

	/**
	 * Builds one info line with scheme, method, the caller's label, remote address and port, the
	 * HTTP session hash in hex (or "null" when there is none) and the request URI.
	 */
	public static void showRequestInfo(HttpServletRequest req, boolean withHeaders, Logger logger, String hdr) {
		if (logger == null)
			logger = log;
		StringBuffer sb = new StringBuffer();
		sb.append(req.getScheme());
		sb.append(" ");
		sb.append(req.getMethod());
		sb.append(" (");
		sb.append(hdr);
		sb.append(")");

		sb.append(", remote IP: ");
		sb.append(req.getRemoteAddr());

		sb.append(", PORT: ");
		sb.append(req.getRemotePort());

		sb.append(", HTTP session: ");
		HttpSession session = req.getSession(false);
		if (session == null)
			sb.append(session);
		else
			sb.append(Integer.toHexString(session.hashCode()));

		sb.append(", request URI: ");
		sb.append(req.getRequestURI());

		if (logger.isTraceEnabled()) {
		}
		logger.info(sb.toString());
	}

	/**
	 * Returns null when the content length is zero, negative or unknown. Otherwise the buffer has
	 * exactly that length; if the stream ends early or fails, the tail is left as zero bytes and
	 * the partly filled buffer is still returned.
	 */
	static byte[] readContent(HttpServletRequest req) {
		int len = req.getContentLength();
		byte[] buf = null;
		if (len > 0) {
			try {
				ServletInputStream is = req.getInputStream();

				buf = new byte[len];
				int off = 0;
				while (off < len) {
					int n = is.read(buf, off, len - off);
					if (n == -1)
						break;
					off = off + n;
				}
			} catch (IOException e) {
				log.error(e.getMessage());
			} catch (RuntimeException e) {
				log.error(e.getMessage());
				e.printStackTrace();
			}
		}
		return buf;
	}

	static void logContent(byte[] buf) {
	}

	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		showRequestInfo(req, Dav.TRACE_HEADERS, null, "service");
		// The method name is interned so the dispatch below can compare it with string literals
		// using ==.
		String m = req.getMethod().intern();

		// detect root requests from the Windows WebDAV mini-redirector that have no established session
		boolean fakeroot = false;
		// A Windows mini-redirector that asks for the root over plain HTTP with authorization
		// enabled gets a fake answer with no EOM login. The exception is a request whose
		// "skeyroot" request attribute is the same object stored in its HTTP session.
		if (!req.isSecure()) {
			// the HTTP connection is not SSL
			if (ContextData.contextData.authorizationMode != 0) {
				// the servlet is configured using authorization
				String relpath = com.evmefen.wa.util.HttpServlet.getContextRelativePath(req);
				if (relpath.length() == 0 || "/".equals(relpath)) {
					// root request without session
					String ua = req.getHeader("user-agent");
					if (ua != null && ua.startsWith("Microsoft-WebDAV-MiniRedir")) {
						fakeroot = true;
						HttpSession session = req.getSession(false);
						Object o;
						if (session != null && (o = session.getAttribute("skeyroot")) != null && req.getAttribute("skeyroot") == o)
							fakeroot = false;
					}
				}
			}
		}

		// Files in the web application take priority. Only when getLocalFile finds none does a GET
		// or HEAD fall through to the repository.
		if (m == "GET" || m == "HEAD") {
			Object[] lf = getLocalFile(req, res);
			if (lf != null) {
				File f = (File) lf[0];
				String contextRelativePath = (String) lf[1];
				if (log.isDebugEnabled())
					log.debug("local path: " + contextRelativePath);
				// A JSP is forwarded only for GET. A HEAD on a JSP returns here without setting
				// anything, so the container's default response is sent.
				if (!isJsp(contextRelativePath)) {
					if (m == "HEAD") {
						res.setStatus(HttpServletResponse.SC_OK);
						returnLocalFileHeaders(req, res, contextRelativePath, f);
					} else
						processGetLocalFile(req, res, contextRelativePath, f);
				} else {
					RequestDispatcher disp;
					if (m == "GET" && (disp = req.getRequestDispatcher(contextRelativePath)) != null)
						disp.forward(req, res);
				}
				return;
			}
		}

		// Set first so that handlers which only add headers or content answer 200. Handlers and
		// the catch blocks override it as needed.
		res.setStatus(HttpServletResponse.SC_OK);

		if (m == "OPTIONS") {
			res.addHeader("DAV", "1,2");
			res.addHeader("MS-Author-Via", "DAV");
			res.addHeader("Allow",
					"COPY, DELETE, GET, HEAD, LOCK, MKCOL, MOVE, OPTIONS, PROPFIND, PROPPATCH, PUT, UNLOCK");
		} else if (m == "POST")
			Post.go(this, req, res);
		else {
			// requests for metadata, to content or other
			UnauthorizedEx unauthorizedEx = null;
			SessionData sdata = null;
			EomDb db = null;
			String sior = null;

			// Exclusive database access is begun before the IOR lock is taken, and the finally
			// block releases them in reverse order: unlock first, then end exclusive access.
			try {
				// the request either carries the IOR of an established Methode session,
				// or obtains a session for the HTTP client; the database is accessed exclusively
				if (!fakeroot) {
					// attempts to obtain an EOM session in case the request is not for the fake root
					if ((sior = req.getParameter("sior")) != null) {
						// the request includes a Methode session IOR
						db = new EomDb(OrbHelper.createOrb(), sior);
						// A client that sends sior reuses an existing Methode session, so no pool
						// or login is involved. The SessionData is built around that database
						// connection.
						db.beginExclusiveDbAccess();
						Locker.lock(sior);
						sdata = SessionData.getSessionData(new SessionData(db), req, res);
					} else {
						// the request does not contain a Methode session IOR
						synchronized (davNamespace) {
							if (sessionPool == null) {
								// session pool is not requested, so each request also is a Methode log in
								sdata = SessionData.getSessionData((SessionData) null, req, res);
							} else {
								// get a session from the pool
								sdata = sessionPool.acquireSessionData();
							}
						}
						// When authorizationMode is 0, any non-null session is accepted even if it
						// is not marked authorized.
						if (sdata != null && (sdata.authorized || ContextData.contextData.authorizationMode == 0)) {
							// a valid connection to EOM DB
							db = sdata.getEomDb();
							db.beginExclusiveDbAccess();
							// The lock is keyed on the session IOR, so concurrent requests that
							// share one Methode session are serialized.
							sior = db.getIOR();
							if (sior != null)
								Locker.lock(sior);
						} else {
							// client not logged in or allowed to a Methode session
							throw new UnauthorizedEx();
						}
					}
				}

				// dispatches every WebDAV request
				if (m == "PROPFIND") {
					// For the fake root, PROPFIND and HEAD get synthetic answers for "/". Every
					// other method would reach its handler with sdata null.
					Propfind f = new Propfind();
					if (!fakeroot) {
						f.go(this, req, res, sdata);
					} else {
						f.fakeResponse(req, res, "/");
					}
				} else if (m == "HEAD") {
					Head f = new Head();
					if (!fakeroot) {
						f.go(this, req, res, sdata);
					} else {
						f.fakeHead(req, res, "/");
					}
				} else if (m == "GET") {
					Get f = new Get();
					f.go(this, req, res, sdata);
				} else if (m == "PUT") {
					Put f = new Put();
					f.go(this, req, res, sdata);
				} else if (m == "MKCOL") {
					Mkcol f = new Mkcol();
					f.go(this, req, res, sdata);
				} else if (m == "COPY") {
					Copy f = new Copy();
					f.go(this, req, res, sdata);
				} else if (m == "MOVE") {
					Move f = new Move();
					f.go(this, req, res, sdata);
				} else if (m == "DELETE") {
					Delete f = new Delete();
					f.go(this, req, res, sdata);
				} else if (m == "LOCK") {
					// With readonly=yes, LOCK and UNLOCK are refused with 403 before any handler
					// runs, while the other write methods are still dispatched.
					String ro = req.getParameter("readonly");
					if (ro != null && ro.equals("yes")) {
						res.setStatus(HttpServletResponse.SC_FORBIDDEN);
					} else {
						Lock f = new Lock();
						f.go(this, req, res, sdata);
					}
				} else if (m == "UNLOCK") {
					String ro = req.getParameter("readonly");
					if (ro != null && ro.equals("yes")) {
						res.setStatus(HttpServletResponse.SC_FORBIDDEN);
					} else {
						Unlock f = new Unlock();
						f.go(this, req, res, sdata);
					}
				} else if (m == "PROPPATCH") {
					Proppatch f = new Proppatch();
					f.go(this, req, res, sdata);
				} else {
					if (log.isInfoEnabled())
						log.info(m + " not implemented");
					res.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
				}
			} catch (UnauthorizedEx e) {
				unauthorizedEx = e;
				String ag = req.getParameter("ag");
				// The agent "br" gets the non-standard status 451 instead of an authentication
				// challenge. Mode 1 asks for Basic credentials, and any other mode gets 403.
				boolean methodeWindowsAgent = ag != null && ag.equals("br");
				if (methodeWindowsAgent) {
					res.sendError(451, "no valid session");
				} else if (ContextData.contextData.authorizationMode == 1) {
					log.debug("WWW-Authenticate: Basic realm=\"Methode-WebDAV\"");
					res.addHeader("WWW-Authenticate", "Basic realm=\"Methode-WebDAV\"");
					res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				} else {
					res.sendError(HttpServletResponse.SC_FORBIDDEN, "not logged in");
				}
			} catch (PermissionDenied ex) {
				permissionDenied(req, res);
			} catch (SocketException ex) {
				// A dropped client connection is only logged, because nothing more can be sent.
				log.error("service: " + ex.getMessage());
			} catch (Exception ex) {
				log.error("service1: ", ex);
				// If part of the response has already gone out, the status can no longer change,
				// so only the log records the failure.
				if (!res.isCommitted())
					res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			} catch (Error err) {
				log.error("service2: ", err);
				// Errors are logged and rethrown so that the container still sees them after the
				// finally block releases the lock and the session.
				throw err;
			} finally {
				if (sior != null)
					Locker.unlock(sior);
				if (db != null)
					db.endExclusiveDbAccess();
				// Pooled sessions always go back to the pool. Without a pool, a session that
				// failed authorization is logged out, and any other session is stored back in the
				// user map for later requests.
				if (sessionPool != null && sdata != null) {
					sessionPool.releaseSessionData(sdata);
				} else if (unauthorizedEx != null && sdata != null) {
					SessionData.logout(req, res);
				} else if (sdata != null) {
					sdata.pushToUserMap();
				}
			}
		}
	}

	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
		// Stores this servlet as a context attribute keyed by its class name, so other code in the
		// web application can reach the running instance.
		servletConfig.getServletContext().setAttribute(Dav.class.getName(), this);

		Config c = new Config();
		loadConfig(servletConfig, c);
		this.config = c;
	}

	/**
	 * A failure inside config.init is only logged, so the defaults below still apply and the
	 * servlet still starts.
	 */
	private void loadConfig(ServletConfig servletConfig, Config config) {
		try {
			config.init(servletConfig);
		} catch (Exception ex) {
			log.error("dav servlet loading config: ", ex);
		}

		if ((publishServletName = config.publishServletName) == null)
			publishServletName = "elnetor"; // default

		// prepare and pool Methode DB sessions if needed
		if (config.useSessionPool) {
			// A new pool is built before the old one is destroyed, so the field is never left null
			// while pooling is configured.
			SessionPool oldPool = sessionPool;
			sessionPool = new SessionPool(config.dbSessions);
			if (oldPool != null)
				oldPool.destroy();
		}

		// collect special media types
		if (config.specialMediaTypes != null) {
			// Tokens are split on whitespace and added to the shared static set, which
			// isSpecialContentType consults.
			StringTokenizer t = new StringTokenizer(config.specialMediaTypes);
			while (t.hasMoreTokens())
				specialContentTypes.add(t.nextToken());
		}
		if (config.xslStylesheet == null)
			config.xslStylesheet = "/data/style.xsl";
		if (config.specialMediaXsl == null)
			config.specialMediaXsl = "/data/image.xsl";
		// A new Xform is created from this configuration on every load, so a reload also rebuilds
		// the XSL transformers.
		xform = new Xform();
		xform.init(config);
	}

	/**
	 * The new configuration is fully loaded and published before the old one is destroyed, so
	 * requests that are running always see a loaded Config.
	 */
	public void reloadConfig() {
		Config c = new Config();
		loadConfig(this.getServletConfig(), c);
		Config t = this.config;
		this.config = c;
		t.destroy();
	}

	/**
	 * The pool is released before SessionData and ContextData are torn down, and the configuration
	 * is destroyed only if init got far enough to set it.
	 */
	public void destroy() {
		if (sessionPool != null)
			sessionPool.destroy();
		SessionData.destroy();
		if (config != null)
			config.destroy();
		ContextData.destroy();
		super.destroy();
	}

	/**
	 * Serves the configured not-found page with its normal headers when it exists as a file in the
	 * web application. Otherwise it sends 404, with the exception text as the message when one is
	 * given.
	 */
	void notFound(HttpServletRequest req, HttpServletResponse res, Exception ex) throws ServletException, IOException {
		ServletContext sc = getServletContext();
		String path;
		File fsf;
		if (config.notFoundFile != null && (path = sc.getRealPath(config.notFoundFile)) != null && (fsf = new File(path)).exists() && fsf.isFile())
			returnLocalFile(req, res, config.notFoundFile, fsf);
		else if (ex != null)
			res.sendError(HttpServletResponse.SC_NOT_FOUND, ex.toString());
		else
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

	void permissionDenied(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		ServletContext sc = getServletContext();
		String path;
		File fsf;
		if (config.permissionDeniedFile != null && (path = sc.getRealPath(config.permissionDeniedFile)) != null && (fsf = new File(path)).exists() && fsf.isFile())
			returnLocalFile(req, res, config.permissionDeniedFile, fsf);
		else
			res.sendError(HttpServletResponse.SC_FORBIDDEN);
	}

	private boolean isJsp(String path) throws ServletException, IOException {
		return path.endsWith(".jsp"); //$NON-NLS-1$
	}

	/**
	 * A JSP page is forwarded so it can render. A static page gets headers first, and its body is
	 * sent only when the client copy is not fresh; a 304 from returnLocalFileHeaders stops here.
	 */
	private void returnLocalFile(HttpServletRequest req, HttpServletResponse res, String contextRelativePath, File fsf) throws ServletException, IOException {
		if (isJsp(contextRelativePath)) {
			RequestDispatcher disp;
			if ((disp = req.getRequestDispatcher(contextRelativePath)) != null)
				disp.forward(req, res);
		} else {
			boolean modified = returnLocalFileHeaders(req, res, contextRelativePath, fsf);
			if (modified) {
				res.setStatus(HttpServletResponse.SC_OK);
				returnLocalFileContent(req, res, fsf);
			}
		}
	}

	/**
	 * Headers, including the full Content-Length, are set before the Range header is looked at.
	 * processRange then overrides the length and status when it answers the request itself.
	 */
	private void processGetLocalFile(HttpServletRequest req, HttpServletResponse res, String contextRelativePath, File file) throws ServletException, IOException {
		boolean modified = returnLocalFileHeaders(req, res, contextRelativePath, file);
		String range = req.getHeader("Range"); //$NON-NLS-1$
		if (range != null) {
			FileInputStream inputStream = new FileInputStream(file);
			try {
				long fileSize = file.length();
				// Truncated to whole seconds because HTTP dates carry no milliseconds. A file
				// changed at 12:00:00.750 compares as 12:00:00, so an If-Range copied from
				// Last-Modified does not look older than the file.
				Date modifiedDate = new Date(file.lastModified() / 1000 * 1000); // whole seconds, as in If-Range

				// A false result means If-Range failed, so the full body follows under the
				// ordinary modified check.
				if (processRange(range, inputStream, fileSize, modifiedDate, req, res))
					// range request finished
					return;
			} finally {
				inputStream.close();
			}
		}
		if (modified) {
			res.setStatus(HttpServletResponse.SC_OK);
			returnLocalFileContent(req, res, file);
		}
	}

	/**
	 * Answers a request for a single byte range of the content.
	 * 
	 * @return true if the request was answered here, also on error; false if it
	 *         must be processed as a normal request
	 * @throws IOException
	 */
	public boolean processRange(String range, InputStream inputStream, long fileSize, Date modified, HttpServletRequest req, HttpServletResponse res) throws IOException {

		// check the cache conditions
		String httpdatestr;
		// If-Range takes precedence. When the file changed after the given date, the whole entity
		// is sent instead of a part. An unparseable date is ignored and the range is honoured.
		if ((httpdatestr = req.getHeader("if-range")) != null) {

			Date a = parseDateHTTP(httpdatestr);
			if (a != null) {
				if (modified.after(a)) {
					return false; // process request as normal request
				}
			}
		} else if ((httpdatestr = req.getHeader("if-unmodified-since")) != null) {
			Date a = parseDateHTTP(httpdatestr);
			if (a != null) {
				if (modified.after(a)) {
					// rfc 2616 asks to return HttpStatus 412 in this case
					res.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
					return true;
				}
			}
		}

		long firstpos = -1;
		long lastpos = -1;

		// Only a single "bytes=first-last" range is parsed. A comma list or any other unit leaves
		// firstpos at -1, which the check below answers with 416.
		String[] sa = range.split("=");
		if (sa.length == 2 && "bytes".equals(sa[0])) {
			// only accept byte = range
			if (sa[1].indexOf(',') < 0) {
				// only one range supported for the moment
				String[] fl = sa[1].split("-", -1);
				if (fl.length == 2) {
					// valid first - last format
					if (fl[0].length() > 0) {
						// start is specified
						firstpos = Long.parseLong(fl[0]);
					}
					if (fl[1].length() == 0) {
						// full range starting by first
						lastpos = fileSize - 1;
					} else {
						// range: first-last
						lastpos = Long.parseLong(fl[1]);
						// Suffix form: with fileSize 1000, "bytes=-200" gives firstpos 800 and
						// lastpos 999, and "bytes=-2000" is clamped to start at 0, so the whole
						// file is sent.
						if (firstpos == -1) {
							// the last part is specified: -last
							firstpos = fileSize - lastpos;
							if (firstpos < 0) {
								// the range exceeds the content length, return full contents
								firstpos = 0;
							}
							lastpos = fileSize - 1;
						} else {
							// With fileSize 1000, "bytes=900-5000" is clamped to 900-999.
							// "bytes=500-" was already set to 500-999 above.
							if (lastpos > fileSize - 1) {
								// the range exceeds the content length, return until the end
								lastpos = fileSize - 1;
							}
						}
					}
				}
			}
		}
		// An empty file always fails here, because lastpos ends up at -1. For example, "bytes=0-"
		// gives first 0 and last -1.
		if (firstpos > lastpos || firstpos < 0 || lastpos > fileSize - 1) {
			// invalid range specified
			res.setHeader("Content-Range", "bytes */" + fileSize);
			res.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
			return true;
		}

		// valid range specified, from firstpos to lastpos
		long size = (lastpos - firstpos) + 1;

		res.setHeader("Content-Range", "bytes " + firstpos + "-" + lastpos + "/" + fileSize);
		// Content-Length is an int here, so a single range must fit in int.
		res.setContentLength((int) size);
		res.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);

		ServletOutputStream os = res.getOutputStream();
		if (firstpos > 0) {
			inputStream.skip(firstpos);
		}

		// Reads in chunks of at most 256000 bytes. When the bytes still to send drop below that,
		// the buffer is cut to the remainder so the last read cannot go past lastpos. With size
		// 600000 this gives reads of 256000, 256000 and then 88000.
		int buflen = 256000;
		if (buflen > (int) size) {
			buflen = (int) size;
		}

		byte[] buf = new byte[buflen];
		try {
			int len;
			while (size > 0 && (len = inputStream.read(buf, 0, buf.length)) > 0) {
				os.write(buf, 0, len);
				size -= len;
				if (size > 0 && size < buflen) {
					buf = new byte[(int) size];
				}
			}
		} catch (Exception e) {
			log.error("read: " + e);
		}
		// This method closes the caller's input stream and the response output stream itself. The
		// caller's later close is a second close.
		inputStream.close();

		os.flush();
		os.close();

		return true;
	}

	/**
	 * Returns false after setting 304 when the client copy is fresh, and true after setting
	 * Last-Modified, a 60-second max-age, the content type and the length.
	 */
	private boolean returnLocalFileHeaders(HttpServletRequest req, HttpServletResponse res, String contextRelativePath, File fsf) throws ServletException, IOException {
		Date lastModified = new Date(fsf.lastModified());
		Date ifModifiedSince = null;
		String s;
		if ((s = req.getHeader("if-modified-since")) != null) {
			// browser cache
			try {
				DateFormat df = new SimpleDateFormat(DATE_FORMAT_HTTP, Locale.US);
				ifModifiedSince = df.parse(s);
				// One second is added because the header has whole seconds and the file time has
				// milliseconds. With header 12:00:00 and a file time of 12:00:00.750, the test
				// gives 12:00:01, which is not before the file time, so the answer is 304. A file
				// at 12:00:01.200 gets a full response.
				ifModifiedSince.setTime(ifModifiedSince.getTime() + 1000);
				if (!ifModifiedSince.before(lastModified)) {
					res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
					log.debug("not modified");
					return false;
				}
			} catch (Exception ex) {
				log.error(ex);
			}
		}
		s = formatDateHTTP(lastModified);
		res.addHeader("Last-Modified", s);
		res.addHeader("Cache-Control", "max-age=60");
		String mimeType = getMimeType(contextRelativePath);
		res.setContentType(mimeType);
		res.setContentLength((int) fsf.length());
		return true;
	}

	/**
	 * Copies the file in 16000-byte chunks. Failures in the middle are only logged, and a failure
	 * while closing is ignored.
	 */
	private static void returnLocalFileContent(HttpServletRequest req, HttpServletResponse res, File fsf) throws ServletException, IOException {

		InputStream is = new FileInputStream(fsf);
		int len;
		try {
			ServletOutputStream os = res.getOutputStream();

			len = 16000;
			byte[] buf = new byte[len];
			try {
				int n = 0;
				while (n >= 0) {
					n = is.read(buf, 0, len);
					if (n > 0)
						os.write(buf, 0, n);
				}
			} catch (IOException e) {
				log.error(e.getMessage());
			} catch (RuntimeException e) {
				log.error(e.getMessage());
				e.printStackTrace();
			}
			try {
				is.close();
				os.flush();
				os.close();
			} catch (Exception e) {
			}
		} catch (IllegalStateException ex) {
			PrintWriter w = res.getWriter();
			InputStreamReader sr = new InputStreamReader(is, res.getCharacterEncoding());

			len = 16000;
			char[] buf = new char[len];
			try {
				int n = 0;
				while (n >= 0) {
					n = sr.read(buf, 0, len);
					if (n > 0)
						w.write(buf, 0, n);
				}
				w.flush();
			} catch (IOException e) {
				log.error(e.getMessage());
			} catch (RuntimeException e) {
				log.error(e.getMessage());
				e.printStackTrace();
			}
			sr.close();
			w.flush();
			w.close();
		}
	}

	/**
	 * Returns the file and its decoded context-relative path, or null when the request must go to
	 * the repository. That covers paths that are unsafe, cannot be mapped to disk, or do not name
	 * an existing plain file.
	 */
	private Object[] getLocalFile(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		ServletContext sc = getServletContext();
		String pi = com.evmefen.wa.util.HttpServlet.getContextRelativePath(req);
		pi = URI.decodeURL(pi);

		// for the root path look for the welcome file
		int len;
		// The welcome file applies only to a bare root without a query string, so a root request
		// with parameters still reaches the repository.
		if ((len = pi.length()) == 0 || len == 1 && (pi.charAt(0) == '/')) {
			// if there is no query string the welcome file is returned
			if (config.welcomeFile != null && req.getQueryString() == null)
				pi = config.welcomeFile;
		}
		// The check runs on the decoded path, so encoded forms such as %2e%2e are caught after
		// decoding.
		if (!isContextLocalPath(pi))
			return null;
		String path;
		File fsf;
		if ((path = sc.getRealPath(pi)) != null && (fsf = new File(path)).exists() && fsf.isFile())
			return new Object[] { fsf, pi };
		return null;
	}

	/**
	 * Checks that a decoded context relative path stays inside the web
	 * application and does not address its WEB-INF or META-INF folders.
	 */
	private static boolean isContextLocalPath(String pi) {
		// Splits on both slash and backslash. For example, "/a/../b" is rejected for "..",
		// "/./web-inf/x" is rejected because WEB-INF is its first real segment (case ignored), and
		// "/docs/WEB-INF" is allowed because the name is not first.
		String[] segments = pi.split("[/\\\\]");
		boolean first = true;
		for (int i = 0; i < segments.length; i++) {
			String s = segments[i];
			if (s.length() == 0 || s.equals("."))
				continue;
			if (s.equals("..") || s.indexOf('\0') >= 0)
				return false;
			if (first && (s.equalsIgnoreCase("WEB-INF") || s.equalsIgnoreCase("META-INF")))
				return false;
			first = false;
		}
		return true;
	}

	/**
	 * 
	 * Find out the mime type for a file, using the servlet context and a predefined map.
	 * 
	 * @param path
	 *            path of the file
	 * @return mime type of the file, or an empty string if unknown
	 */
	public String getMimeType(String path) {
		// The result is interned so it can be compared with ==, here and by callers. An extension
		// lookup is lowercased, so "report.DWP" maps to application/x-em-dwp.
		String mimeType = getServletContext().getMimeType(path);
		if (mimeType != null) {
			mimeType = mimeType.intern();
			// content type for xml could be application/xml;
			// need to treat as text/xml
			if (mimeType == "application/xml")
				mimeType = "text/xml";
		} else {
			int pos;
			if ((pos = path.lastIndexOf('.')) >= 0)
				mimeType = (String) predefinedMimeTypes.get(path.substring(pos + 1).toLowerCase());
		}
		if (mimeType == null)
			mimeType = "";
		return mimeType;
	}

	/**
	 * Returns the text between the first contentType tags, interned. For
	 * "<a><contentType>image/png</contentType></a>" it gives "image/png". A missing tag or empty
	 * content gives "", because the closing tag must start after the content does.
	 */
	public static String getContentTypeFromFormatAttributes(String props) {
		int pos;
		if ((pos = props.indexOf("<contentType>")) >= 0) {
			pos += "<contentType>".length();
			int pos1;
			if ((pos1 = props.indexOf("</contentType>", pos)) > pos)
				return props.substring(pos, pos1).intern();
		}
		return "";
	}

	public static FormatTypeInfo getFormatTypeInfo(Session session, FormatInfo formatInfo) {
		// The remote lookup also runs while the map lock is held, so two requests never fetch the
		// same type at once. A failure is not cached, which makes the next call try again; this
		// one returns null.
		synchronized (formatTypeInfoMap) {
			// check if already collected
			FormatTypeInfo formatTypeInfo = (FormatTypeInfo) formatTypeInfoMap.get(formatInfo.type);
			if (formatTypeInfo != null)
				return formatTypeInfo;
			// collect format type info
			try {
				FormatTypeAdmin formatTypeAdmin = FormatTypeAdminHelper.narrow(session.resolve_initial_references("FormatTypeAdmin"));
				FormatType ft = formatTypeAdmin.get_format_type(formatInfo.type);
				formatTypeInfo = ft.get_format_type_info();
				// Interned so that MIME type comparisons elsewhere can use ==.
				formatTypeInfo.mime_type = formatTypeInfo.mime_type.intern();
				formatTypeInfoMap.put(formatInfo.type, formatTypeInfo);
				return formatTypeInfo;
			} catch (Exception ex) {
				log.error("getFormatTypeInfo for " + formatInfo.type + " : " + ex);
			}
			return null;
		}
	}

	public static boolean isSpecialContentType(String contentType) {
		return specialContentTypes.contains(contentType);
	}

	/**
	 * With a null path, the object is looked up by the eomid parameter, then by uuid, then by the
	 * decoded request path. An explicit path is used as given, without normalising.
	 */
	public static EomObject getEomObject(String path, SessionData sdata, HttpServletRequest req)
			throws Exception {

		// identifies an object by eomid, by uuid or by path
		boolean normalise;
		String pi;
		if (path == null) {
			String loid = req.getParameter("eomid");
			if (loid != null) {
				if (log.isInfoEnabled())
					log.info("eomid: " + loid);
				EomObject o = new EomObject(sdata.repositoryAdmin, loid);
				// A permission failure counts as a result, so the caller can report the denial
				// instead of a later lookup silently finding something else.
				if (o.obj != null || o.lastError instanceof EOM.PermissionDenied)
					return o;
			}
			String uuid = req.getParameter("uuid");
			if (uuid != null) {
				if (log.isInfoEnabled())
					log.info("uuid: " + uuid);
				_Object obj = sdata.getEomDb().getObjectByUuid(uuid);
				if (obj != null) {
					EomObject o = new EomObject(obj);
					if (o.obj != null || o.lastError instanceof EOM.PermissionDenied)
						return o;
				}
			}
			// use only the context relative path without parameters
			pi = com.evmefen.wa.util.HttpServlet.getContextRelativePath(req);
			pi = URI.decodeURL(pi);
			if (log.isInfoEnabled())
				log.info("db path: " + pi);
			normalise = true;
		} else {
			pi = path;
			normalise = false;
		}

		// the request may name a special folder to be used as root instead of the standard file system root
		String specialFolderName = req.getParameter("sf");
		Folder fsRoot = null;
		if (specialFolderName == null) {
			fsRoot = sdata.fsRoot;
		} else {
			if (log.isInfoEnabled())
				log.info("special folder: " + specialFolderName);
			FileSystemAdmin fsa = sdata.fileSystemAdmin;
			if (fsa != null) {
				try {
					fsRoot = fsa.get_special_folder(specialFolderName);
				} catch (Exception ex) {
					log.error("speciaFolder \"" + specialFolderName + "\":" + ex);
				}
			} else {
				log.error("no filesystem admin");
			}
		}

		return new EomObject(fsRoot, pi, normalise);
	}

	/**
	 * Returns true only after forwarding to the JSP configured for the object's type, path, name
	 * and context. False tells the caller to produce the response itself.
	 */
	boolean forwardToPreviewJsp(Get.Work w) {
		ObjectInfo info = w.objInfo;
		EomDb db = w.db;
		HttpServletRequest req = w.request;
		HttpServletResponse res = w.response;

		try {
			// Double-checked so that object types are processed once per configuration, and only
			// the first request pays for it. The check is repeated under the config lock in case
			// another request finished it in between.
			if (!config.typesProcessed) {
				synchronized (config) {
					if (!config.typesProcessed)
						config.processObjectTypes(db.getObjectTypeAdmin());
				}
			}
			log.debug("@== type: " + info.type);
			Config.PreviewJsp previewJsp;
			if ((previewJsp = config.getPreviewJsp(info.type, w.o.getPath(), info.name, w.context)) == null)
				return false;
			log.debug("@== previewJsp: " + previewJsp.contextPath);
			// Whether the JSP exists on disk is checked once per PreviewJsp and remembered. A JSP
			// added later is not seen until the configuration is reloaded.
			if (!previewJsp.checked) {
				String realPath;
				if ((realPath = getServletContext().getRealPath(previewJsp.contextPath)) != null)
					if (new File(realPath).exists())
						previewJsp.realPath = realPath;
				previewJsp.checked = true;
			}
			RequestDispatcher disp;
			if (previewJsp.realPath == null || (disp = getServletContext().getRequestDispatcher(previewJsp.contextPath)) == null) {
				log.error("jsp not found: " + previewJsp.contextPath + " - real path: " + previewJsp.realPath);
				return false;
			}
			// Expires is set to the current time so that a generated preview is not served from a
			// cache.
			res.addHeader("Expires", formatDateHTTP(new Date())); // disallow caching
			PreviewJspHelper helper = new PreviewJspHelper(this, w, previewJsp.contextPath);
			disp.forward(req, res);
			return true;
		} catch (Exception ex) {
			log.error("forward to preview JSP: " + ex);
			// The whole cause chain is logged, because a forward usually wraps the real JSP
			// failure.
			Throwable c = ex.getCause();
			while (c != null) {
				log.error("cause: ", c);
				c = c.getCause();
			}
		}
		return false;
	}

	/**
	 * Same as forwardToPreviewJsp, but for a JSP path given by the caller. The only checks are
	 * that the path maps to a real path and that a dispatcher exists; the file's existence is not
	 * checked.
	 */
	boolean forwardToSpecifiedJsp(Get.Work w, String contextPath) {
		ObjectInfo info = w.objInfo;
		EomDb db = w.db;
		HttpServletRequest req = w.request;
		HttpServletResponse res = w.response;

		try {
			log.debug("@== specified Jsp: " + contextPath);
			String realPath;
			RequestDispatcher disp;
			if ((realPath = getServletContext().getRealPath(contextPath)) == null || (disp = getServletContext().getRequestDispatcher(contextPath)) == null) {
				log.error("jsp not found: " + contextPath + " - real path: " + realPath);
				return false;
			}
			res.addHeader("Expires", formatDateHTTP(new Date())); // disallow caching
			PreviewJspHelper helper = new PreviewJspHelper(this, w, contextPath);
			disp.forward(req, res);
			return true;
		} catch (Exception ex) {
			log.error("forward to preview JSP: " + ex);
			Throwable c = ex.getCause();
			while (c != null) {
				log.error("cause: ", c);
				c = c.getCause();
			}
		}
		return false;
	}

}
