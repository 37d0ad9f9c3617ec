/*
 * Handles a WebDAV LOCK request against the repository. It reads an optional XML body for the
 * owner, then either refreshes an existing lock (empty body plus an If header) or takes a new one
 * by checking out, locking or creating the target object. Lock state is kept in two places: the
 * repository's own lock (locker name and lock time) and a DAV xlock record that DavXLock.put
 * writes into the object's system attributes. DavXLock reads that record back, looking through
 * locked ancestors if needed, and renders lockdiscovery XML from a live lock or from stored
 * metadata. Each failure sets a status and returns before any body is written.
 */
package web;

import EOM.DuplicatedName;
import EOM.FileSystemObject;
import EOM.Folder;
import EOM.FolderHelper;
import EOM.InvalidName;
import EOM.ObjectInfo;
import EOM.ObjectItem;
import EOM.ObjectItemIteratorHolder;
import EOM.ObjectItemsHolder;
import EOM.ObjectLocked;
import EOM.ObjectLockedByMe;
import EOM.PermissionDenied;
import EOM.RepositoryError;

import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.Hex;
import com.evmefen.wa.util.HttpServlet;
import com.evmefen.wa.util.SystemMetadata;
import com.evmefen.wa.util.URI;

import java.io.ByteArrayInputStream;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * go stores depth, depthStr, sdata and dav in instance fields, so one instance holds the state of
 * one request at a time.
 */
public class Lock {

    private static final boolean TRACE = false;
    /**
     * Lifetime in seconds given to each lock created by go; rendered as Second-9999.
     */
    final static int DEFAULT_TIMEOUT = 9999;
    final static String DEPTH_INFINITY = "Infinity";
    final static String TIMEOUT_INFINITE = "Infinite";

    /**
     * 0 means the single resource and 2 means infinity; depthStr keeps the matching text "0" or
     * "Infinity".
     */
    int depth;
    String depthStr;

    SessionData sdata;
    Dav dav;

    public void go(Dav dav, HttpServletRequest req, HttpServletResponse res, SessionData sdata)
    		throws Exception {
    	// Default status, replaced by 201 when a resource is created or by an error code on
    	// failure.
    	res.setStatus(200);
    	this.dav = dav;
    	String ifstr;
    	IfHeader ifh;
    	if ((ifstr = req.getHeader("If")) != null) {
    		ifh = new IfHeader(ifstr);
    	}
    	else
    		ifh = null;
    	String owner = null;
    	boolean isRefresh = false;
    	byte[] content;

    	content = Dav.readContent(req);

    	// A non-empty body means a new lock with the owner taken from the XML. An empty body with
    	// an If header means a refresh. An empty body without If is treated as a new lock with no
    	// owner.
    	if (content != null  &&  content.length > 0) {
    		BodyHandler bh = new BodyHandler(content);
    		owner = bh.owner;
    		isRefresh = false;
    	}
    	else if (ifh != null)
    		isRefresh = true;

    	depthStr = req.getHeader("Depth");
    	// Any Depth value other than exactly "0", including a missing header or "1", becomes
    	// infinity.
    	if (depthStr != null  &&  depthStr.equals("0")) {
       		depth = 0;
       		depthStr = "0";
    	}
    	else {
    		depth = 2;
    		depthStr = DEPTH_INFINITY;
    	}

    	this.sdata = sdata;
    	String myname;
    	try {
    		// The session user's name is later compared with the repository locker and stored as
    		// the new locker; failing to read it ends the request with 412.
    		myname = sdata.eomSession.myself().get_name();
    	}
    	catch(Exception ex) {
    		Davlog.log.error("error: " + ex);
    		res.setStatus(412);
    		return;
    	}

    	boolean isNew = false;
    	String path = URI.decodeURL(HttpServlet.getContextRelativePath(req));
    	String s = EomObject.normalisePath(path);

		EomObject o = Dav.getEomObject(s, sdata, req);

		ObjectInfo oi = null;
		DavXLock xlock = null;

		// An existing object must have readable info, because oi is read below. Permission denied
		// and other errors both give 412 and differ only in the log text.
		if (o.fso != null)
			if ((oi = o.getObjectInfo()) == null) {
				if (o.lastError instanceof PermissionDenied) {
					Davlog.log.error("permission denied");
					res.setStatus(412);
					return;
				}
				Davlog.log.error("error: " + o.lastError);
				res.setStatus(412);
				return;
			}
		// A DAV record is looked for only when the repository reports a locker. It may come from
		// the object itself or from a locked ancestor whose lock has depth infinity.
		if (o.fso != null  &&  oi.locker.length() > 0) {
			xlock = DavXLock.getDavXLock(o.fso, oi);
		}
		// A refresh needs all of the following: the object locked in the repository by the session
		// user, a DAV record, and an If header whose state token matches this URL and the record's
		// token.
		if (isRefresh  &&  o.fso != null) {
			Davlog.log.debug("lock refresh");
			if (oi.locker.length() == 0) {
				Davlog.log.error("not locked");
				res.setStatus(412);
				return;
			}
			if (!myname.equals(oi.locker)) {
				Davlog.log.error("locked by: " + oi.locker +
					" session user: " + myname);
				res.setStatus(423);
				return;
			}
			if (xlock == null) {
				Davlog.log.error("not locked");
				res.setStatus(412);
				return;
			}
			String url = HttpServlet.getURL(req);
			// ifh is not null here, because isRefresh is only set when an If header was parsed.
			if (!ifh.matchStateToken(url, xlock.token)) {
				Davlog.log.error("token mismatch");
				res.setStatus(412);
				return;
			}
		}
		else {
			// Any DAV lock that applies, even one held by the same user, makes a new lock request
			// fail with 423.
			if (xlock != null) {
				Davlog.log.error("locked");
				res.setStatus(423);
				return;
			}
			// A lock on an unmapped URL creates an empty resource and answers 201.
			if (o.fso == null) {
				res.setStatus(201);
				// A trailing slash on the decoded path creates a folder at the requested depth.
				// Otherwise an empty file is created, always at depth 0.
				boolean isFolderPath = path.charAt(path.length()-1) == '/';
				if (!isFolderPath) {
					depth = 0;
					depthStr = "0";
				}
				isNew = true;
				try {
					// For s = "/docs/a.txt" the index is 5, so the parent is looked up at "/docs"
					// and the new name is "a.txt". An index of 0 means the parent is the root
					// folder.
					int index = s.lastIndexOf('/');
					Folder destFolder;
					if (index == 0)
						destFolder = sdata.fsRoot;
					else {
						o = new EomObject(sdata.fsRoot,
							s.substring(0, index), true);
							// A missing parent folder gives 409.
							if (o.folder == null) {
								Davlog.log.error(Integer.toString(409));
								res.setStatus(409);
								return;
							}
						destFolder = o.folder;
					}
					String destName = s.substring(index + 1);
					if (isFolderPath)
						o = new EomObject(destFolder.create_folder(destName));
					else
						o = new EomObject(destFolder.create_file(destName, null));
					// oi now describes the new object, so the lock token and the stored record
					// below are based on it.
					oi = o.getObjectInfo();
				}
				catch(InvalidName e) {
					Davlog.log.error(Integer.toString(400) + " " + e);
					res.setStatus(400);
					return;
				}
				catch(PermissionDenied e) {
					Davlog.log.error(Integer.toString(403));
					res.setStatus(403);
					return;
				}
				catch(ObjectLocked e) {
					Davlog.log.error(Integer.toString(423));
					res.setStatus(423);
					return;
				}
				catch(DuplicatedName e) {
					Davlog.log.error(Integer.toString(500) + e);
					res.setStatus(500);
					return;
				}
				catch(RepositoryError e) {
					Davlog.log.error(Integer.toString(500) + e);
					res.setStatus(500);
					return;
				}
				catch(Exception e) {
					Davlog.log.error(Integer.toString(500) + e);
					res.setStatus(500);
					return;
				}
			}
			else {
				try {
					// Catches a repository lock that carries no DAV record that applies, for
					// example one taken by another client, and answers 423.
					if (oi.locker.length() > 0) {
						Davlog.log.error("already locked");
						res.setStatus(423);
						return;
					}
					// type 2: file
					if (o.type == 2) {
						depth = 0;
						depthStr = "0";
					}
					// A file with content is checked out. An empty file or a depth-0 folder gets a
					// plain lock. A folder at infinity is locked together with its contents.
					if (o.type == 2  &&  oi.size > 0)
					{
						o.file.check_out();
					}
					else if (o.type == 2  ||  depth == 0)
						o.fso.lock();
					// type 1: folder
					else if (o.type == 1) {
						try {
							lockFolderRecursive(o.folder);
						}
						catch (Exception exx) {
							// The log text gets repository error detail when available. Whatever
							// part of the tree was locked is then unlocked before answering 412.
							StringBuffer sb = new StringBuffer();
							sb.append("lockFolderRecursive: ");
							if (exx instanceof RepositoryError)
								EomDb.getRepositoryError((RepositoryError) exx, sb);
							else
								sb.append(exx.toString());
							Davlog.log.error(sb.toString());
							unlockFolderRecursive(o.folder);
							res.setStatus(412);
							return;
						}
					}
				}
				catch(ObjectLocked e) {
					Davlog.log.error("423 locked" + e);
					res.setStatus(423);
					return;
				}
				catch(ObjectLockedByMe e) {
				}
				catch(PermissionDenied e) {
					Davlog.log.error("permission denied" + e);
					res.setStatus(412);
					return;
				}
				catch(RepositoryError e) {
					Davlog.log.error("repos error " + e);
					res.setStatus(500);
					return;
				}
			}
		}

		// The local info is updated to show the new lock, so the token and stored record use the
		// session user and the current lock time.
		oi.locker = myname;
	    try {
			// If this fails, oi.locked keeps its earlier value; createLockToken then uses the
			// current time when that value is 0.
			oi.locked = o.fso.get_lock_time();
	    }
	    catch(Exception ex) {
	    	Davlog.log.error("get_lock_time" + ex);
	    }

		// A refresh reuses the found record, with its owner and token, and sends no Lock-Token
		// header. A new lock gets a fresh token and DEFAULT_TIMEOUT.
		if (xlock == null) {
			xlock = new DavXLock(myname, owner,
				DavXLock.createLockToken(oi),
				depth,
				DEFAULT_TIMEOUT);
			res.addHeader("Lock-Token", "<" + xlock.token + ">");
		}

		// Store dav tags into system attributes of object.
		SystemMetadata smeta = new SystemMetadata(oi.system_attributes);
		// Replaces any earlier xlock node under DAV in the object's system attributes.
		xlock.put(smeta);

    	oi.system_attributes = smeta.toString();
    	try {
    		// A failure to store the attributes is only logged; the response still reports the
    		// lock.
    		o.fso.set_system_attributes(oi.system_attributes);
    	}
    	catch(Exception ex) {
    		Davlog.log.error("set sys atts: " + ex);
    	}

		// prepare the lockdiscovery response body
		XmlBuf xb = new XmlBuf();
		// The response body is a DAV prop element holding the lockdiscovery of this lock.
		xb.start("d", "prop", "DAV:");
		xlock.getLockdiscovery(xb, "d");
		xb.end("d", "prop");
		String xbs = xb.toString();
		res.setContentType("text/xml");
		res.setContentLength(xbs.length());

		try {
			Writer writer = res.getWriter();
			writer.write(xbs);
			writer.flush();
			writer.close();
		}
		catch(Exception e) {
			// A write failure sets 500, but the header may already have been sent by then.
			e.printStackTrace();
			res.setStatus(500);
		}


    }
    /**
     * Parses the LOCK body with SAX when constructed and keeps the text gathered for the last
     * element named owner, matched by local name. The buffer is cleared at each start tag, so
     * <owner><href>x</href></owner> yields "x". Parse errors are logged and leave owner null.
     */
    private class BodyHandler extends DefaultHandler
    {
    	int st;
    	StringBuffer sb = new StringBuffer();
    	String owner;
    	BodyHandler(byte[] buf) {
    		try {
   				XMLReader xr = XMLReaderFactory.createXMLReader();
   				// Do not resolve external entities in the request body.
   				try {
   					// A reader that lacks these features throws SAXException, which is ignored,
   					// and parsing goes on.
   					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
   					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
   				}
   				catch(SAXException ex) {
   				}
   				xr.setContentHandler(this);
   				xr.setErrorHandler(this);
   				xr.parse(new InputSource(new ByteArrayInputStream(buf)));
    		}
    		catch(Exception ex) {
    			Davlog.log.error("BodyHandler:" + ex.toString());
    		}
    	}
		public void startElement(String uri, String name, String qName,
			Attributes atts)
		{
			sb.setLength(0);
			st++;
		}
		public void endElement(String uri, String name, String qName)
		{
			st--;
			if (name.equals("owner"))
				owner = sb.toString();
		}
		public void characters(char[] ch, int start, int length)
		{
			sb.append(ch, start, length);
		};

    }
    /**
     * In-memory form of the DAV lock record; put and get map it to and from the xlock node under
     * DAV in the system attributes.
     */
    static class DavXLock {
    	String locker;
    	String owner;
    	String token;
    	int depth;
    	int timeout;
    	/**
    	 * Set by searchForDavLock to the object on which the record was found, which may be an
    	 * ancestor.
    	 */
    	FileSystemObject fso;		// fso of locked object

    	DavXLock() {}

    	DavXLock(String locker, String owner, String token, int depth, int timeout) {
    		this.locker = locker;
    		this.owner = owner;
    		this.token = token;
    		this.depth = depth;
    		this.timeout = timeout;
    	}

    	/**
    	 * Builds "eomlock:" + hex of the object's loid + "-" + hex of the lock time, or of the
    	 * current time when the lock time is 0. A lock time of 4096 gives the suffix "1000".
    	 */
    	static String createLockToken(ObjectInfo oi) {
    		StringBuffer sb = new StringBuffer();
    		sb.append("eomlock:");
    		Hex.tohex(oi.pstate.loid, 0, oi.pstate.loid.length, sb);
    		sb.append('-');
    		if (oi.locked != 0L)
    			sb.append(Long.toHexString(oi.locked & 0xffffffffffffffffl));
    		else
    			sb.append(Long.toHexString(System.currentTimeMillis()));
    		return sb.toString();
    	}

    	/**
    	 * True when the record was found on this very object, or when it has depth infinity on any
    	 * object. A depth-0 lock found on an ancestor does not apply.
    	 */
    	boolean contains(FileSystemObject fso) {
    		return this.fso == fso ||
    			(this.fso != null  &&  depth == 2);
    	}

    	static DavXLock getDavXLock(FileSystemObject fso, ObjectInfo oi) {
    		DavXLock xlock = null;
    		// If we have an xlock then return it if it applies to this
    		// fso. (By fso identity or infinity.)
    		if ((xlock = searchForDavLock(fso, oi)) != null  &&
    			!xlock.contains(fso)) {
    			xlock = null;
    		}

    		return xlock;
    	}
    	/*
		@return
			the lock found on the object or its locked ancestors,
			with its fso filled in.
		 */
    	static DavXLock searchForDavLock(FileSystemObject fso, ObjectInfo oi) {
    		// Walks up through parents as long as each reports a locker, and returns the first
    		// record found with its fso set. It returns null when a parent is unlocked or when
    		// reading a parent throws, as at the root.
    		DavXLock xlock;
			SystemMetadata smeta = new SystemMetadata(oi.system_attributes);

			if (smeta != null) {
				if ((xlock = get(smeta)) != null) {
					xlock.fso = fso;
					return xlock;
				}
			}
			try {
				Folder parent = fso.get_parent();
				oi = parent.get_object_info();
				if (oi.locker.length() > 0)
					return searchForDavLock(parent, oi);
				else
					return null;
			}
			catch(Exception ex) {
			}
			return null;
		}
    	/**
    	 * Returns true whenever a DAV node exists, whether or not an xlock prop was removed.
    	 */
    	static boolean removeDavXLock(SystemMetadata smeta) {
    		Node davNode;
    		if ((davNode = smeta.getNode(null, "DAV", false)) != null) {
    			smeta.removeProp(davNode, "xlock");
    			return true;
    		}
    		return false;
    	}
    	/**
    	 * Always reports an exclusive write lock. Owner falls back to locker. A positive timeout
    	 * becomes "Second-n", otherwise "Infinite". For depth 2 and timeout 9999 this gives
    	 * Infinity and Second-9999.
    	 */
    	void getLockdiscovery(XmlBuf xb, String davPrefix) {
			xb.start(davPrefix, "lockdiscovery");
			xb.start(davPrefix, "activelock");
				xb.start(davPrefix, "lockscope");
				xb.empty(davPrefix, "exclusive");
				xb.end(davPrefix, "lockscope");
				xb.start(davPrefix, "locktype");
				xb.empty(davPrefix, "write");
				xb.end(davPrefix, "locktype");

				xb.start(davPrefix, "depth");
				if (depth == 0)
					xb.text("0");
				else
					xb.text(DEPTH_INFINITY);
				xb.end(davPrefix, "depth");

				String s;
				if  ((s = owner) != null  ||
					(s = locker) != null) {
					xb.start(davPrefix, "owner");
					xb.text(s);
					xb.end(davPrefix, "owner");
				}

				xb.start(davPrefix, "timeout");
				if (timeout > 0)
					xb.text("Second-" + Integer.toString(timeout));
				else
					xb.text(TIMEOUT_INFINITE);
				xb.end(davPrefix, "timeout");

				if (token != null) {
					xb.start(davPrefix, "locktoken");
					xb.start(davPrefix, "href");
					xb.text(token);
					xb.end(davPrefix, "href");
					xb.end(davPrefix, "locktoken");
				}
			xb.end(davPrefix, "activelock");
			xb.end(davPrefix, "lockdiscovery");
    	}
    	/**
    	 * Renders from stored metadata: an empty lockdiscovery when there is no record. Depth
    	 * defaults to "0", while timeout and token are copied as stored and omitted when absent.
    	 */
    	static void getLockdiscovery(SystemMetadata smeta, XmlBuf xb, String davPrefix) {
    		Node davNode;
    		Node xlockNode;
    		String s;
    		if ((davNode = smeta.getNode(null, "DAV", false)) == null ||
    			(xlockNode = smeta.getNode(davNode, "xlock", false)) == null) {

				xb.empty(davPrefix, "lockdiscovery");
			}
			else {

				xb.start(davPrefix, "lockdiscovery");
				xb.start(davPrefix, "activelock");
					xb.start(davPrefix, "lockscope");
					xb.empty(davPrefix, "exclusive");
					xb.end(davPrefix, "lockscope");
					xb.start(davPrefix, "locktype");
					xb.empty(davPrefix, "write");
					xb.end(davPrefix, "locktype");

					xb.start(davPrefix, "depth");
					if ((s = smeta.getProp(xlockNode, "depth")) != null)
						xb.text(s);
					else
						xb.text("0");
					xb.end(davPrefix, "depth");

					if  ((s = smeta.getProp(xlockNode, "owner")) != null ||
						(s = smeta.getProp(xlockNode, "locker")) != null) {
						xb.start(davPrefix, "owner");
						xb.text(s);
						xb.end(davPrefix, "owner");
					}

					if  ((s = smeta.getProp(xlockNode, "timeout")) != null) {
						xb.start(davPrefix, "timeout");
						xb.text(s);
						xb.end(davPrefix, "timeout");
					}

					if ((s = smeta.getProp(xlockNode, "token")) != null) {
						xb.start(davPrefix, "locktoken");
						xb.start(davPrefix, "href");
						xb.text(s);
						xb.end(davPrefix, "href");
						xb.end(davPrefix, "locktoken");
					}
				xb.end(davPrefix, "activelock");
				xb.end(davPrefix, "lockdiscovery");
			}
    	}
    	/**
    	 * Returns null when there is no record or it has no token. An unrecognised depth stays 0.
    	 * "Second-600" gives timeout 600; any other form, such as "Infinity", leaves 0, which the
    	 * instance getLockdiscovery renders as Infinite.
    	 */
    	static DavXLock get(SystemMetadata smeta) {
    		Node davNode;
    		Node xlockNode;
    		String s;
    		DavXLock xlock;
    		if ((davNode = smeta.getNode(null, "DAV", false)) == null ||
    			(xlockNode = smeta.getNode(davNode, "xlock", false)) == null) {
				return null;
			}
			xlock = new DavXLock();
			xlock.locker = smeta.getProp(xlockNode, "locker");
			xlock.owner = smeta.getProp(xlockNode, "owner");
			if ((xlock.token = smeta.getProp(xlockNode, "token")) == null)
				return null;
			if ((s = smeta.getProp(xlockNode, "depth")) != null) {
				if (s.equals("0"))
					xlock.depth = 0;
				else if (s != null  &&  s.equalsIgnoreCase(DEPTH_INFINITY))
					xlock.depth = 2;
			}
			if ((s = smeta.getProp(xlockNode, "timeout")) != null  &&
				s.startsWith("Second-")) {
				try {
					xlock.timeout = Integer.parseInt(s.substring("Second-".length()));
				}
				catch(Exception ex) {
				}
			}
			return xlock;
    	}


		/**
		 * Creates the DAV node if needed and replaces the whole xlock node, so props from an
		 * earlier record do not survive. A null locker or owner is omitted.
		 */
		void put(SystemMetadata smeta) {
			Node davNode = smeta.getNode(null, "DAV", true);
    		Node xlockNode;
			if ((xlockNode = smeta.getNode(davNode, "xlock", false)) != null)
				davNode.removeChild(xlockNode);

			xlockNode = smeta.getNode(davNode, "xlock", true);
			if (locker != null)
				smeta.setProp(xlockNode, "locker", locker);
			if (owner != null)
				smeta.setProp(xlockNode, "owner", owner);
			if (depth == 0)
				smeta.setProp(xlockNode, "depth", "0");
			else
				smeta.setProp(xlockNode, "depth", DEPTH_INFINITY);
			if (timeout > 0)
				smeta.setProp(xlockNode, "timeout", "Second-" +
					Integer.toString(timeout));
			else
				smeta.setProp(xlockNode, "timeout", "Infinity");
			if (token != null) {
				smeta.setProp(xlockNode, "token", token);
			}
		}

    }
    /**
     * Recursively lock a folder and its children.
	 */
    public static void lockFolderRecursive(Folder folder) throws Exception {
		// Every exception is passed to the caller; go then unlocks and answers 412.
		folder.recursive_lock(true, -1, false);
	}
    /**
     * Recursively unlock a folder and its children
     * because the previous attempt to lock it failed.
	 */
	public static void unlockFolderRecursive(Folder folder)
	{
		try {
			// Errors are swallowed, so callers on an error path continue.
			folder.recursive_lock(false, -1, true);
		}
		catch (Exception ex) {
		}
	}
    /**
     * Locks the folder, then each listed child: subfolders go through lockFolderRecursive and
     * other items are locked one by one. ObjectLockedByMe is ignored, and so is any failure on a
     * subfolder. Other lock errors on files are passed to the caller.
     */
    public static void myLockFolderRecursive(Folder folder) throws Exception {
		try {
			folder.lock();
		}
		catch(ObjectLockedByMe exx) {
		}
		ObjectItemsHolder oi = new ObjectItemsHolder();
		ObjectItemIteratorHolder it = new ObjectItemIteratorHolder();
		folder.list(0, oi, it);
		for (int i = 0; i < oi.value.length; i++) {
			ObjectItem item = oi.value[i];
			if (item.reference._is_a(FolderHelper.id())) {
				try {
					Folder subf = FolderHelper.narrow(item.reference);
					lockFolderRecursive(subf);
				}
				catch(Exception exx) {
				}
			}
			else {
				try {
					item.reference.lock();
				}
				catch(ObjectLockedByMe exx) {
				}
			}
		}
	}
    /**
     * Recursively unlock a folder and its children.
	 */
	public static void myUnlockFolderRecursive(Folder folder)
	{
		// Unlocks the folder and each listed child in the same way; every error is swallowed.
		try {
			try {
				folder.unlock();
			}
			catch (Exception exx) {
			}
			ObjectItemsHolder oi = new ObjectItemsHolder();
			ObjectItemIteratorHolder it = new ObjectItemIteratorHolder();
			folder.list(0, oi, it);
			for (int i = 0; i < oi.value.length; i++) {
				ObjectItem item = oi.value[i];
				if (item.reference._is_a(FolderHelper.id())) {
					try {
						Folder subf = FolderHelper.narrow(item.reference);
						unlockFolderRecursive(subf);
					}
					catch(Exception exx) {
					}
				}
				else {
					try {
						item.reference.unlock();
					}
					catch(Exception exx) {
					}
				}
			}

		}
		catch (Exception ex) {
		}
	}

}
