package com.evmefen.wa.util;

import EOM.File;
import EOM.FileHelper;
import EOM.FileSystemAdmin;
import EOM.FileSystemAdminHelper;
import EOM.FileSystemObject;
import EOM.Folder;
import EOM.FolderHelper;
import EOM.InvalidName;
import EOM.InvalidURI;
import EOM.ObjectInfo;
import EOM.ObjectItem;
import EOM.ObjectLocked;
import EOM.ObjectNotFound;
import EOM.ObjectTypeAdmin;
import EOM.ObjectTypeAdminHelper;
import EOM.PermissionDenied;
import EOM.ReadFormat;
import EOM.RelationshipAdmin;
import EOM.RelationshipAdminHelper;
import EOM.Repository;
import EOM.RepositoryAdmin;
import EOM.RepositoryAdminHelper;
import EOM.RepositoryError;
import EOM.RepositoryHelper;
import EOM.Session;
import EOM.User;
import EOM.Version;
import EOM.VersionItem;
import EOM.Utils;
import EOM._Object;

import com.evmefen.css.PageAccessories;
import com.evmefen.css.StyleConverterForWeb;
import com.evmefen.wa.render.WebTypes;

import web.EomObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * A handle on one session of the repository server: the session, its repository, the file system
 * root, the ORB the session is used through and the web types, with typed lookups, session
 * bookkeeping and static helpers.
 */
public class EomDb {
  static final Logger log = Logger.getLogger(EomDb.class);

  /**
   * Object type name of folders.
   */
  public static final String FOLDER_TYPE = "EOM::Folder";

  private static final int READ_CHUNK = 64 * 1024;

  /**
   * A path split at its last separator: folder keeps the trailing separator.
   */
  public static class FolderFilePair {
    public String folder;
    public String file;

    public FolderFilePair(String folder, String file) {
      this.folder = folder;
      this.file = file;
    }
  }

  public Session session;

  private Repository repository;
  private Folder fsRoot;
  private ORB orb;
  private WebTypes webTypes;

  private FileSystemAdmin fileSystemAdmin;
  private RepositoryAdmin repositoryAdmin;
  private RelationshipAdmin relationshipAdmin;
  private ObjectTypeAdmin objectTypeAdmin;
  private String userName;
  private String ior;

  private final ReentrantLock exclusive = new ReentrantLock();

  /**
   * Attaches to the existing session whose stringified reference is sessionIOR.
   */
  public EomDb(ORB orb, String sessionIOR) {
    this.orb = orb;
    this.session = EOM.SessionHelper.narrow(orb.string_to_object(sessionIOR));
    this.ior = sessionIOR;
  }

  /**
   * A handle without session, for the static-like helpers (objectToString).
   */
  public EomDb(Repository repository) {
    this.repository = repository;
  }

  public EomDb(Repository repository, Session session, Folder fsRoot) {
    this.repository = repository;
    this.session = session;
    this.fsRoot = fsRoot;
  }

  /**
   * Opens a new session of user on repository; isValid() tells whether the login succeeded.
   */
  public EomDb(Repository repository, String user, String password) {
    this.repository = repository;
    try {
      session = login(repository, user, password);
    } catch (Exception ex) {
      log.error("login " + user + ": " + getError(ex));
      session = null;
    }
  }

  public EomDb(Session session) {
    this.session = session;
  }

  public boolean isValid() {
    return session != null;
  }

  /**
   * True when the session answers.
   */
  public boolean probe() {
    if (session == null)
      return false;
    try {
      return pollSession(session, 2000);
    } catch (Exception ex) {
      log.debug("probe: " + ex);
      return false;
    }
  }

  /**
   * Ends the session; the handle has no session afterwards.
   */
  public void release() {
    Session s = session;
    session = null;
    ior = null;
    release(s);
  }

  /**
   * Ends a session: afterwards every call through it fails.
   */
  public static void release(Session session) {
    if (session != null)
      session.destroy();
  }

  /**
   * Opens a session of user with password; PermissionDenied when refused.
   */
  public static Session login(Repository repository, String user, String password)
      throws PermissionDenied, RepositoryError {
    if (repository == null)
      throw new RepositoryError("no repository", 0);
    return repository.login(user, password == null ? "" : password);
  }

  /**
   * Runs here_i_am on the session and waits up to timeoutMillis for the answer. False on timeout;
   * a system exception of the call (OBJECT_NOT_EXIST for a released session) is thrown.
   */
  public static boolean pollSession(Session session, int timeoutMillis) {
    return hereIAm(session, timeoutMillis, true);
  }

  /**
   * True when the repository answers a here_i_am within timeoutMillis. Any answer counts, also an
   * exception raised by the server for the operation; a dead reference, a failed connection or a
   * timeout count as not reachable.
   */
  public static boolean pingRepository(Repository repository, long timeoutMillis, boolean logErrors) {
    if (repository == null)
      return false;
    try {
      return hereIAm(repository, timeoutMillis, false);
    } catch (Exception ex) {
      if (logErrors)
        log.error("pingRepository: " + ex);
      return false;
    }
  }

  private static boolean hereIAm(org.omg.CORBA.Object target, long timeoutMillis, boolean strict) {
    Request r = target._request("here_i_am");
    r.send_deferred();
    long end = System.currentTimeMillis() + timeoutMillis;
    while (!r.poll_response()) {
      if (System.currentTimeMillis() >= end)
        return false;
      try {
        Thread.sleep(5);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    try {
      r.get_response();
    } catch (org.omg.CORBA.WrongTransaction ex) {
      return false;
    }
    Exception ex = r.env().exception();
    if (ex == null)
      return true;
    if (ex instanceof OBJECT_NOT_EXIST || ex instanceof COMM_FAILURE || ex instanceof TRANSIENT)
      throw (SystemException) ex;
    if (strict) {
      if (ex instanceof SystemException)
        throw (SystemException) ex;
      return false;
    }
    return true;
  }

  public static void setClientInfo(Session session, String host, String app) {
    if (session == null)
      return;
    try {
      session.set_client_info(host == null ? "" : host, app == null ? "" : app);
    } catch (Exception ex) {
      log.error("setClientInfo: " + getError(ex));
    }
  }

  public void setClientInfo(String host, String app) {
    setClientInfo(session, host, app);
  }

  public void setSessionMessage(String message) throws RepositoryError {
    try {
      session.set_message(message == null ? "" : message);
    } catch (PermissionDenied ex) {
      throw new RepositoryError("set_message: permission denied", 0);
    }
  }

  /**
   * The value the session keeps for name ("eomsessionapp": its application name).
   */
  public static String getUri(Session session, String name) {
    return session.get_uri(name);
  }

  /**
   * Brackets a request so that two threads never use the session at the same time.
   */
  public void beginExclusiveDbAccess() {
    exclusive.lock();
  }

  public void endExclusiveDbAccess() {
    if (exclusive.isHeldByCurrentThread())
      exclusive.unlock();
  }

  public Session getSession() {
    return session;
  }

  public Repository getRepository() throws PermissionDenied, RepositoryError {
    if (repository == null && session != null)
      repository = RepositoryHelper.narrow(resolve("Repository"));
    return repository;
  }

  /**
   * The ORB the session is used through; one is made when none was set.
   */
  public ORB getOrb() {
    if (orb == null)
      orb = OrbHelper.createOrb();
    return orb;
  }

  public void setOrb(ORB orb) {
    this.orb = orb;
  }

  /**
   * The stringified reference of the session.
   */
  public String getIOR() {
    if (ior == null && session != null)
      ior = getOrb().object_to_string(session);
    return ior;
  }

  public String objectToString(org.omg.CORBA.Object obj) {
    return getOrb().object_to_string(obj);
  }

  /**
   * The server's id of the session (read from its reference).
   */
  public int getSessionId() {
    return new IOR(getIOR()).getEomObjectId().getSessionId();
  }

  public User getUser() throws PermissionDenied, RepositoryError {
    return session.myself();
  }

  public String getUserName() throws PermissionDenied, RepositoryError {
    if (userName == null)
      userName = session.myself().get_name();
    return userName;
  }

  public org.omg.CORBA.Object resolve(String name) throws PermissionDenied, RepositoryError {
    return session.resolve_initial_references(name);
  }

  public FileSystemAdmin getFileSystemAdmin() throws PermissionDenied, RepositoryError {
    if (fileSystemAdmin == null)
      fileSystemAdmin = FileSystemAdminHelper.narrow(resolve("FileSystemAdmin"));
    return fileSystemAdmin;
  }

  public RepositoryAdmin getRepositoryAdmin() throws PermissionDenied, RepositoryError {
    if (repositoryAdmin == null)
      repositoryAdmin = RepositoryAdminHelper.narrow(resolve("RepositoryAdmin"));
    return repositoryAdmin;
  }

  public RelationshipAdmin getRelationshipAdmin() throws PermissionDenied, RepositoryError {
    if (relationshipAdmin == null)
      relationshipAdmin = RelationshipAdminHelper.narrow(resolve("RelationshipAdmin"));
    return relationshipAdmin;
  }

  public ObjectTypeAdmin getObjectTypeAdmin() throws PermissionDenied, RepositoryError {
    if (objectTypeAdmin == null)
      objectTypeAdmin = ObjectTypeAdminHelper.narrow(resolve("ObjectTypeAdmin"));
    return objectTypeAdmin;
  }

  public Folder getRoot() throws PermissionDenied, RepositoryError {
    if (fsRoot == null)
      fsRoot = getFileSystemAdmin().get_root();
    return fsRoot;
  }

  public WebTypes getWebTypes() {
    return webTypes;
  }

  public void setWebTypes(WebTypes webTypes) {
    this.webTypes = webTypes;
  }

  /**
   * The folder below which path is looked up: the root, or the named special folder.
   */
  private Folder baseFolder(String specialFolder) throws PermissionDenied, RepositoryError {
    if (specialFolder == null)
      return getRoot();
    try {
      return getFileSystemAdmin().get_special_folder(specialFolder);
    } catch (InvalidName ex) {
      throw new RepositoryError("unknown special folder: " + specialFolder, 0);
    }
  }

  private static String join(Folder base, String path) throws PermissionDenied, RepositoryError {
    String bp = Utils.pathToString(base.get_path());
    if (path == null || path.length() == 0 || path.equals("/"))
      return bp;
    if (bp.equals("/"))
      return path.charAt(0) == '/' ? path : "/" + path;
    return bp + (path.charAt(0) == '/' ? path : "/" + path);
  }

  /**
   * The absolute path of path below the special folder (null = the root).
   */
  private String fullPath(String specialFolder, String path) throws PermissionDenied, RepositoryError {
    return specialFolder == null ? EomObject.normalisePath(path) : join(baseFolder(specialFolder), path);
  }

  /**
   * The object at path (below the special folder, null = the root), or null when absent.
   */
  FileSystemObject getObjectByPath(String specialFolder, String path)
      throws PermissionDenied, RepositoryError {
    String p = fullPath(specialFolder, path);
    try {
      return getFileSystemAdmin().get_object_with_uri(p);
    } catch (InvalidURI ex) {
      return null;
    }
  }

  /**
   * The file at path, or null when there is none (or it is a folder).
   */
  public File getFileByPath(String path, String specialFolder)
      throws PermissionDenied, RepositoryError {
    FileSystemObject fso = getObjectByPath(specialFolder, path);
    if (fso == null || fso._is_a(FolderHelper.id()))
      return null;
    return FileHelper.narrow(fso);
  }

  /**
   * The folder at path; with create, it is made (with missing parents) when absent, otherwise
   * null is returned.
   */
  public Folder getFolder(String specialFolder, String path, boolean create)
      throws PermissionDenied, RepositoryError, ObjectLocked {
    FileSystemObject fso = getObjectByPath(specialFolder, path);
    if (fso == null && create) {
      String p = fullPath(specialFolder, path);
      try {
        fso = getFileSystemAdmin().obtain_object_with_uri(p + "?type=" + FOLDER_TYPE);
      } catch (InvalidURI ex) {
        throw new RepositoryError("bad folder path: " + p, 0);
      } catch (InvalidName ex) {
        throw new RepositoryError("bad folder name: " + p, 0);
      }
    }
    if (fso == null)
      return null;
    if (!fso._is_a(FolderHelper.id()))
      throw new RepositoryError("not a folder: " + path, 0);
    return FolderHelper.narrow(fso);
  }

  /**
   * The content of the file at path, or null when there is no such file.
   */
  public byte[] getContentByPath(String path) throws PermissionDenied, RepositoryError {
    File f = getFileByPath(path, null);
    return f == null ? null : readFormat(f);
  }

  /**
   * The object at path; with create, an empty file is made there when absent (missing folders
   * too). Without create an absent object gives null.
   */
  public EomDbObject getEomDbObjectByPath(String specialFolder, String path, boolean create,
      String objectType) throws PermissionDenied, RepositoryError, ObjectLocked {
    FileSystemObject fso = getObjectByPath(specialFolder, path);
    if (fso == null && create) {
      String p = fullPath(specialFolder, path);
      if (objectType != null)
        p = p + "?type=" + objectType;
      try {
        fso = getFileSystemAdmin().obtain_object_with_uri(p);
      } catch (InvalidURI ex) {
        throw new RepositoryError("bad path: " + p, 0);
      } catch (InvalidName ex) {
        throw new RepositoryError("bad name: " + p, 0);
      }
      // a newly made file is left locked by its maker: free it
      try {
        if (fso.get_locker().length() > 0)
          fso.unlock();
      } catch (Exception ex) {
        log.debug("unlock new object: " + ex);
      }
    }
    if (fso == null)
      return null;
    return new EomDbObject(this, fso);
  }

  /**
   * The object with that uuid, or null.
   */
  public _Object getObjectByUuid(String uuid) throws PermissionDenied, RepositoryError {
    return getEntity("eom:/uuids/" + uuid);
  }

  /**
   * The object with that loid, or null.
   */
  public _Object getObjectByLoid(String loid) throws PermissionDenied, RepositoryError {
    return getEntity("eom:/loids/" + loid);
  }

  private _Object getEntity(String uri) throws PermissionDenied, RepositoryError {
    try {
      return getRepositoryAdmin().get_entity_with_uri(uri);
    } catch (InvalidURI ex) {
      return null;
    }
  }

  public EomDbObject getEomDbObjectByUuid(String uuid) throws PermissionDenied, RepositoryError {
    _Object o = getObjectByUuid(uuid);
    return o == null ? null : new EomDbObject(this, o);
  }

  /**
   * s is an absolute path ("/a/b"), a loid ("1.2.3") or a uuid; null when nothing is found.
   */
  public EomDbObject getEomDbObjectByPathOrLoidOrUuid(String s)
      throws PermissionDenied, RepositoryError {
    if (s == null || s.length() == 0)
      return null;
    _Object o;
    if (s.charAt(0) == '/')
      o = getObjectByPath(null, s);
    else if (deserialiseLoid(s) != null)
      o = getObjectByLoid(s);
    else
      o = getObjectByUuid(s);
    return o == null ? null : new EomDbObject(this, o);
  }

  public ObjectItem[] getObjects(byte[][] loids) throws PermissionDenied, RepositoryError {
    return getRepositoryAdmin().get_objects_with_loids(loids);
  }

  /**
   * The newest checked-in version of the file; ObjectNotFound when it was never checked in.
   */
  public Version getLastReleasedVersion(File file, ObjectInfo info)
      throws ObjectNotFound, PermissionDenied, RepositoryError {
    VersionItem[] h = file.history();
    if (h == null || h.length == 0)
      throw new ObjectNotFound();
    return h[h.length - 1].reference;
  }

  /**
   * Sets the workflow status of the file; false (logged) when it cannot be set.
   */
  public boolean setStatus(File file, String status) {
    try {
      file.set_status(status);
      return true;
    } catch (Exception ex) {
      log.error("setStatus " + status + ": " + getError(ex));
      return false;
    }
  }

  /**
   * The whole content of a format.
   */
  public static byte[] readFormat(ReadFormat f) throws PermissionDenied, RepositoryError {
    return f.read_all();
  }

  /**
   * Copies size bytes of a format to os, in chunks.
   */
  public static void readFormat(ReadFormat f, int size, OutputStream os)
      throws IOException, PermissionDenied, RepositoryError {
    int off = 0;
    while (off < size) {
      byte[] b = f.read(off, Math.min(READ_CHUNK, size - off));
      if (b == null || b.length == 0)
        break;
      os.write(b, 0, b.length);
      off += b.length;
    }
  }

  /**
   * "a.b.c" (three decimal ints) to the 12-byte loid; null when s is not such a string.
   */
  public static byte[] deserialiseLoid(String s) {
    if (s == null)
      return null;
    String[] p = s.split("\\.", -1);
    if (p.length != 3)
      return null;
    byte[] b = new byte[12];
    for (int j = 0; j < 3; j++) {
      if (p[j].length() == 0 || p[j].length() > 11)
        return null;
      long v;
      try {
        v = Long.parseLong(p[j]);
      } catch (NumberFormatException ex) {
        return null;
      }
      if (v < Integer.MIN_VALUE || v > 0xffffffffL)
        return null;
      int i = (int) v;
      b[4 * j] = (byte) (i >>> 24);
      b[4 * j + 1] = (byte) (i >>> 16);
      b[4 * j + 2] = (byte) (i >>> 8);
      b[4 * j + 3] = (byte) i;
    }
    return b;
  }

  /**
   * The 12-byte loid as "a.b.c".
   */
  public static String serialiseLoid(byte[] loid) {
    if (loid == null || loid.length < 12)
      return "";
    StringBuilder sb = new StringBuilder();
    for (int j = 0; j < 12; j += 4) {
      if (j > 0)
        sb.append('.');
      sb.append((loid[j] & 255) << 24 | (loid[j + 1] & 255) << 16 | (loid[j + 2] & 255) << 8
          | (loid[j + 3] & 255));
    }
    return sb.toString();
  }

  /**
   * The uuid as lowercase hex digits.
   */
  public static String serialiseUuid(byte[] uuid) {
    if (uuid == null)
      return "";
    return Hex.tohex(uuid, 0, uuid.length);
  }

  /**
   * A repository time (seconds since the epoch) as a Date.
   */
  public static Date infoTimeToDate(long seconds) {
    if (seconds < 0)
      seconds &= 0xffffffffL;
    return new Date(seconds * 1000L);
  }

  /**
   * Readable text of an exception; for a RepositoryError its message and code.
   */
  public static String getError(Exception ex) {
    if (ex == null)
      return "";
    if (ex instanceof RepositoryError)
      return getRepositoryError((RepositoryError) ex, new StringBuffer());
    return ex.toString();
  }

  /**
   * Appends the text of a RepositoryError to sb and returns all of sb.
   */
  public static String getRepositoryError(RepositoryError ex, StringBuffer sb) {
    sb.append("RepositoryError: \"").append(ex.message).append("\" code: ").append(ex.err_code);
    return sb.toString();
  }

  public static String getRepositoryVersion(Repository repository) {
    try {
      return repository.get_property("System/Version");
    } catch (Exception ex) {
      log.error("getRepositoryVersion: " + getError(ex));
      return "";
    }
  }

  public static String getRepositoryName(RepositoryAdmin ra) throws RepositoryError {
    return ra.get_property("System/Name");
  }

  public static String getRepositoryBaseUri(RepositoryAdmin ra) throws RepositoryError {
    return ra.get_property("System/BaseURI");
  }

  /**
   * Splits at the last separator: "/a/b/c.xml" gives folder "/a/b/" and file "c.xml".
   */
  public static FolderFilePair splitPath(String path, char separator) {
    int j = path.lastIndexOf(separator);
    if (j < 0)
      return new FolderFilePair("", path);
    return new FolderFilePair(path.substring(0, j + 1), path.substring(j + 1));
  }

  /**
   * Stops a push-pull buffer kept in an HTTP session (a thread or anything closeable).
   */
  public static void terminatePushPullBuffer(Object ppb) {
    try {
      if (ppb instanceof Thread)
        ((Thread) ppb).interrupt();
      else if (ppb instanceof AutoCloseable)
        ((AutoCloseable) ppb).close();
    } catch (Exception ex) {
      log.error("terminatePushPullBuffer: " + ex);
    }
  }

  /**
   * The "db metadata" document of an object:
   * <pre>
   * &lt;dbMetadata&gt;
   *   &lt;path/&gt; &lt;name/&gt; &lt;type/&gt; &lt;loid/&gt; &lt;uuid/&gt; &lt;size/&gt; &lt;created/&gt; &lt;modified/&gt;
   *   &lt;creator/&gt; &lt;locker/&gt; &lt;locked/&gt; &lt;status/&gt; &lt;description/&gt;
   *   &lt;systemAttributes&gt;(root element of the system attributes)&lt;/systemAttributes&gt;
   *   &lt;attributes&gt;(root element of the user metadata)&lt;/attributes&gt;
   * &lt;/dbMetadata&gt;
   * </pre>
   * Times are seconds since the epoch. smeta, when given, replaces the info's system attributes;
   * parser, when given, parses the user metadata; obj gives the path when path is null.
   */
  public static Document buildDbMetadata(ObjectInfo info, String path, SystemMetadata smeta,
      org.apache.xerces.parsers.DOMParser parser, _Object obj) {
    Document doc;
    try {
      doc = Dom.getDocumentBuilderFactory().newDocumentBuilder().newDocument();
    } catch (Exception ex) {
      throw new IllegalStateException(ex.toString(), ex);
    }
    Element root = doc.createElement("dbMetadata");
    doc.appendChild(root);
    if (path == null && obj != null) {
      try {
        path = Utils.pathToString(EOM.FileSystemObjectHelper.narrow(obj).get_path());
      } catch (Exception ex) {
        path = "";
      }
    }
    add(doc, root, "path", path);
    if (info == null && obj != null) {
      try {
        info = obj.get_object_info();
      } catch (Exception ex) {
        log.error("buildDbMetadata: " + getError(ex));
      }
    }
    if (info != null) {
      add(doc, root, "name", info.name);
      add(doc, root, "type", info.type);
      add(doc, root, "loid", info.pstate == null ? "" : serialiseLoid(info.pstate.loid));
      add(doc, root, "uuid", info.pstate == null ? "" : serialiseUuid(info.pstate.uuid));
      add(doc, root, "size", Integer.toString(info.size));
      add(doc, root, "created", Integer.toString(info.created));
      add(doc, root, "modified", Integer.toString(info.modified));
      add(doc, root, "creator", info.creator);
      add(doc, root, "locker", info.locker);
      add(doc, root, "locked", Integer.toString(info.locked));
      add(doc, root, "status", info.status);
      add(doc, root, "description", info.description);
    }
    Element sa = doc.createElement("systemAttributes");
    root.appendChild(sa);
    Document sdoc = smeta != null ? smeta.getDocument()
        : info != null ? parseQuietly(info.system_attributes, null) : null;
    if (sdoc != null && sdoc.getDocumentElement() != null)
      sa.appendChild(doc.importNode(sdoc.getDocumentElement(), true));
    Element ua = doc.createElement("attributes");
    root.appendChild(ua);
    Document udoc = info != null ? parseQuietly(info.attributes, parser) : null;
    if (udoc != null && udoc.getDocumentElement() != null)
      ua.appendChild(doc.importNode(udoc.getDocumentElement(), true));
    return doc;
  }

  private static void add(Document doc, Element parent, String name, String value) {
    Element e = doc.createElement(name);
    if (value != null)
      e.appendChild(doc.createTextNode(value));
    parent.appendChild(e);
  }

  /**
   * Parses an XML text; null for an empty text or one that does not parse (logged).
   */
  static Document parseQuietly(String xml, org.apache.xerces.parsers.DOMParser parser) {
    if (xml == null || xml.trim().length() == 0)
      return null;
    try {
      if (parser != null) {
        parser.parse(new InputSource(new StringReader(xml)));
        return parser.getDocument();
      }
      return Dom.getDocumentBuilderFactory().newDocumentBuilder()
          .parse(new InputSource(new StringReader(xml)));
    } catch (Exception ex) {
      log.error("parse metadata: " + ex);
      return null;
    }
  }

  /**
   * Filters XML content for the web: with channels (comma-separated "product[/edition][#zone]",
   * "*" after an entry also accepts more specific editions, "!" before an entry skips it), every
   * element with a channel attribute ("web, print/A") that names none of them is removed; with a
   * converter, the internal CSS of style elements and style attributes is converted for browsers.
   * The result keeps the content's encoding.
   */
  public static byte[] filterXmlContent(byte[] content, String channels,
      StyleConverterForWeb conv, String systemId, EntityResolver resolver) throws Exception {
    List<String[]> wanted = parseChannels(channels);
    if (wanted == null && conv == null)
      return content;
    String encoding = Xml.getEncoding(Xml.getXmlDecl(Xml.getProlog(content)));
    if (encoding == null)
      encoding = "UTF-8";
    DocumentBuilder db = Dom.getDocumentBuilderFactory().newDocumentBuilder();
    if (resolver != null)
      db.setEntityResolver(resolver);
    InputSource is = new InputSource(new ByteArrayInputStream(content));
    if (systemId != null)
      is.setSystemId(systemId);
    Document doc = db.parse(is);
    Element root = doc.getDocumentElement();
    if (root == null)
      return content;
    if (wanted != null)
      filterChannels(root, wanted);
    if (conv != null)
      convertStyles(root, conv);
    return Xml.toByteArray(doc, encoding, false);
  }

  public static byte[] filterXmlContent(byte[] content, String channels,
      PageAccessories pageAccessories, String systemId, EntityResolver resolver) throws Exception {
    return filterXmlContent(content, channels, new StyleConverterForWeb(pageAccessories), systemId,
        resolver);
  }

  /**
   * The wanted channels as {product, edition or null, "*" or ""}; null when none are set.
   */
  static List<String[]> parseChannels(String channels) {
    if (channels == null || channels.trim().length() == 0)
      return null;
    List<String[]> l = new ArrayList<String[]>();
    for (String c : channels.split(",")) {
      c = c.trim();
      if (c.length() == 0 || c.charAt(0) == '!')
        continue;
      int z = c.indexOf('#');
      if (z >= 0)
        c = c.substring(0, z);
      String star = "";
      if (c.endsWith("*")) {
        star = "*";
        c = c.substring(0, c.length() - 1);
      }
      int s = c.indexOf('/');
      l.add(new String[] {s < 0 ? c : c.substring(0, s),
          s < 0 || s + 1 == c.length() ? null : c.substring(s + 1), star});
    }
    return l.isEmpty() ? null : l;
  }

  static boolean channelMatches(String elementChannels, List<String[]> wanted) {
    for (String c : elementChannels.split(",")) {
      c = c.trim();
      if (c.length() == 0)
        continue;
      int s = c.indexOf('/');
      String product = s < 0 ? c : c.substring(0, s);
      String edition = s < 0 ? null : c.substring(s + 1);
      for (String[] w : wanted) {
        if (!product.equals(w[0]))
          continue;
        if (edition == null || edition.equals(w[1]) || (w[1] == null && w[2].length() > 0))
          return true;
      }
    }
    return false;
  }

  private static void filterChannels(Element e, List<String[]> wanted) {
    Node n = e.getFirstChild();
    while (n != null) {
      Node next = n.getNextSibling();
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        Element c = (Element) n;
        if (c.hasAttribute("channel") && !channelMatches(c.getAttribute("channel"), wanted))
          e.removeChild(c);
        else
          filterChannels(c, wanted);
      }
      n = next;
    }
  }

  private static void convertStyles(Element e, StyleConverterForWeb conv) {
    if (e.hasAttribute("style"))
      e.setAttribute("style", new String(conv.convertRules(e.getAttribute("style").toCharArray())));
    if ("style".equals(Dom.nameOf(e))) {
      String css = e.getTextContent();
      while (e.getFirstChild() != null)
        e.removeChild(e.getFirstChild());
      e.appendChild(e.getOwnerDocument().createTextNode(new String(conv.convert(css.toCharArray()))));
      return;
    }
    NodeList nl = e.getChildNodes();
    for (int j = 0; j < nl.getLength(); j++) {
      if (nl.item(j).getNodeType() == Node.ELEMENT_NODE)
        convertStyles((Element) nl.item(j), conv);
    }
  }
}
