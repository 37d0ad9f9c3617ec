package com.evmefen.wa.util;

import EOM.CorrelationItem;
import EOM.CorrelationItemIteratorHolder;
import EOM.CorrelationItemsHolder;
import EOM.File;
import EOM.FileHelper;
import EOM.FileSystemObject;
import EOM.FileSystemObjectHelper;
import EOM.FolderHelper;
import EOM.InvalidPath;
import EOM.LinkAdmin;
import EOM.LinkAdminHelper;
import EOM.ObjectInfo;
import EOM.ObjectItem;
import EOM.ObjectItemIteratorHolder;
import EOM.ObjectItemsHolder;
import EOM.ObjectLocked;
import EOM.ObjectNotFound;
import EOM.PermissionDenied;
import EOM.RepositoryError;
import EOM.Utils;
import EOM._Object;

import com.evmefen.correlation.Correlation;

import java.util.Date;

import web.EomObject;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One repository object (file or folder) seen through an EomDb. The object info, path, system
 * metadata and db metadata are fetched on first use and kept.
 */
public class EomDbObject {
  static final Logger log = Logger.getLogger(EomDbObject.class);

  /**
   * What is known of an object beyond its info: the number of files in a bundle (a folder whose
   * files make up one story).
   */
  public static class VirtualMetadata {
    private final int folderSize;

    VirtualMetadata(int folderSize) {
      this.folderSize = folderSize;
    }

    public int getFolderSize() {
      return folderSize;
    }
  }

  private final EomDb db;
  private _Object obj;
  private ObjectInfo info;
  private String path;
  private File file;
  private boolean fileKnown;
  private SystemMetadata smeta;
  private Document dbMetadata;
  private VirtualMetadata vmeta;

  /**
   * The object at path; ObjectNotFound or InvalidPath when there is none.
   */
  public EomDbObject(EomDb db, String path)
      throws PermissionDenied, ObjectNotFound, RepositoryError, InvalidPath {
    this(db, path, true);
    if (obj == null)
      throw new ObjectNotFound();
  }

  /**
   * The object at path (normalised first when normalise is set: blanks and trailing slashes
   * dropped, a leading slash added); not valid when there is none (callers test isValid(), e.g.
   * xsmilelocal.Checkin for a link target not yet uploaded).
   */
  public EomDbObject(EomDb db, String path, boolean normalise)
      throws PermissionDenied, ObjectNotFound, RepositoryError, InvalidPath {
    this.db = db;
    if (path == null)
      return;
    if (normalise)
      path = EomObject.normalisePath(path);
    FileSystemObject fso;
    try {
      fso = Utils.getObjectWithPath(db.getRoot(), path);
    } catch (InvalidPath ex) {
      return;
    }
    this.obj = fso;
    this.path = fso == null ? null : path;
  }

  /**
   * The object with that loid; not valid when there is none.
   */
  public EomDbObject(EomDb db, byte[] loid) throws PermissionDenied, RepositoryError {
    this.db = db;
    if (loid != null) {
      ObjectItem[] items = db.getObjects(new byte[][] {loid});
      if (items != null && items.length > 0 && items[0] != null && items[0].reference != null) {
        obj = items[0].reference;
        info = items[0].info;
      }
    }
  }

  public EomDbObject(EomDb db, _Object obj) {
    this.db = db;
    this.obj = obj;
  }

  /**
   * Built from a reference and its info, with no fetch.
   */
  public EomDbObject(EomDb db, _Object obj, ObjectInfo info) {
    this.db = db;
    this.obj = obj;
    this.info = info;
  }

  public EomDbObject(EomDb db, ObjectItem item) {
    this(db, item.reference, item.info);
  }

  /**
   * The object a repository link names: by its uuid when it has one, otherwise by its path. Not
   * valid when neither finds an object.
   */
  public EomDbObject(EomDb db, MethodeURL url) throws PermissionDenied, RepositoryError {
    this.db = db;
    String uuid = url.getUuid();
    if (uuid != null && uuid.length() > 0)
      obj = db.getObjectByUuid(uuid);
    if (obj == null) {
      String p = url.getPath();
      if (p != null && p.length() > 0) {
        p = EomObject.normalisePath(p);
        obj = db.getObjectByPath(null, p);
        if (obj != null)
          path = p;
      }
    }
  }

  /**
   * True when the object exists and answers.
   */
  public boolean isValid() {
    if (obj == null)
      return false;
    try {
      info = obj.get_object_info();
      return true;
    } catch (Exception ex) {
      log.debug("isValid: " + ex);
      return false;
    }
  }

  public boolean isValidFileSystemObject() {
    return isValid() && obj._is_a(FileSystemObjectHelper.id());
  }

  public boolean isValidFile() {
    return isValidFileSystemObject() && isFile();
  }

  /**
   * True for a file (not a folder nor another entity).
   */
  public boolean isFile() {
    return obj != null && obj._is_a(FileHelper.id());
  }

  public boolean isFolder() {
    return obj != null && obj._is_a(FolderHelper.id());
  }

  public boolean isDiscarded() {
    return obj != null && obj.is_discarded();
  }

  /**
   * True for a bundle: a folder whose items make up one story.
   */
  public boolean getIsBundle() {
    return isFolder();
  }

  public VirtualMetadata getVirtualMetadata() throws PermissionDenied, RepositoryError {
    if (vmeta == null) {
      int n = 0;
      if (isFolder()) {
        for (ObjectItem item : folderItems())
          if (item.reference != null && !item.reference._is_a(FolderHelper.id()))
            n++;
      }
      vmeta = new VirtualMetadata(n);
    }
    return vmeta;
  }

  /**
   * The items of the folder this object is.
   */
  private ObjectItem[] folderItems() throws PermissionDenied, RepositoryError {
    ObjectItemsHolder h = new ObjectItemsHolder();
    ObjectItemIteratorHolder it = new ObjectItemIteratorHolder();
    FolderHelper.narrow(obj).list(0, h, it);
    if (it.value != null)
      it.value.destroy();
    return h.value != null ? h.value : new ObjectItem[0];
  }

  public EomDb getEomDb() {
    return db;
  }

  public _Object getEomObject() {
    return obj;
  }

  /**
   * The file, or null when the object is not a file.
   */
  public File getFile() throws PermissionDenied, RepositoryError {
    if (!fileKnown) {
      file = isFile() ? FileHelper.narrow(obj) : null;
      fileKnown = true;
    }
    return file;
  }

  public ObjectInfo getInfo() throws PermissionDenied, RepositoryError {
    if (info == null)
      info = obj.get_object_info();
    return info;
  }

  /**
   * The object's path ("" for an entity outside the file system).
   */
  public String getPath() throws PermissionDenied, RepositoryError {
    if (path == null) {
      if (obj != null && obj._is_a(FileSystemObjectHelper.id()))
        path = Utils.pathToString(FileSystemObjectHelper.narrow(obj).get_path());
      else
        path = "";
    }
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getName() throws PermissionDenied, RepositoryError {
    return getInfo().name;
  }

  /**
   * The path, or the loid for an entity outside the file system.
   */
  public String getPathOrLoid() throws PermissionDenied, RepositoryError {
    String p = getPath();
    return p.length() > 0 ? p : getLoid();
  }

  /**
   * The loid as "a.b.c"; "" when it cannot be read.
   */
  public String getLoid() {
    byte[] l = getLoidArray();
    return l == null ? "" : EomDb.serialiseLoid(l);
  }

  /**
   * The raw loid; null when it cannot be read.
   */
  public byte[] getLoidArray() {
    try {
      return getInfo().pstate.loid;
    } catch (Exception ex) {
      log.error("getLoidArray: " + EomDb.getError(ex));
      return null;
    }
  }

  public Date getLastModified() throws PermissionDenied, RepositoryError {
    return EomDb.infoTimeToDate(getInfo().modified);
  }

  /**
   * The content of the file; null for a folder.
   */
  public byte[] readContent() throws PermissionDenied, RepositoryError {
    File f = getFile();
    return f == null ? null : EomDb.readFormat(f);
  }

  /**
   * Replaces the content of the file.
   */
  public void writeContent(byte[] content) throws ObjectLocked, PermissionDenied, RepositoryError {
    File f = getFile();
    if (f == null)
      throw new RepositoryError("not a file: " + getPathOrLoid(), 0);
    f.write_all(content);
    info = null;
  }

  public SystemMetadata getSystemMetadata() throws PermissionDenied, RepositoryError {
    if (smeta == null)
      smeta = new SystemMetadata(getInfo().system_attributes);
    return smeta;
  }

  public String getAttributes() throws PermissionDenied, RepositoryError {
    return obj.get_attributes();
  }

  public String getSystemAttributes() throws PermissionDenied, RepositoryError {
    return obj.get_system_attributes();
  }

  public void setAttributes(String xml) throws ObjectLocked, PermissionDenied, RepositoryError {
    obj.set_attributes(xml);
    info = null;
    dbMetadata = null;
  }

  public void setSystemAttributes(String xml)
      throws ObjectLocked, PermissionDenied, RepositoryError {
    obj.set_system_attributes(xml);
    info = null;
    smeta = null;
    dbMetadata = null;
  }

  /**
   * The db metadata document (see EomDb.buildDbMetadata).
   */
  public Document buildDbMetadata() throws PermissionDenied, RepositoryError {
    return buildDbMetadata(null);
  }

  /**
   * The db metadata document, with smeta (when given) as the system attributes.
   */
  public Document buildDbMetadata(SystemMetadata smeta) throws PermissionDenied, RepositoryError {
    return EomDb.buildDbMetadata(getInfo(), getPath(), smeta, null, obj);
  }

  /**
   * The db metadata document, built once.
   */
  public Document getDbMetadata() throws PermissionDenied, RepositoryError {
    if (dbMetadata == null)
      dbMetadata = buildDbMetadata(null);
    return dbMetadata;
  }

  /**
   * The db metadata of the items of a bundle, under a topicItems root (empty for other objects).
   */
  public Document getTopicItemsDbMetadata() {
    Document doc;
    try {
      doc = Dom.getDocumentBuilderFactory().newDocumentBuilder().newDocument();
    } catch (Exception ex) {
      throw new IllegalStateException(ex.toString(), ex);
    }
    Element root = doc.createElement("topicItems");
    doc.appendChild(root);
    if (!isFolder())
      return doc;
    try {
      String base = getPath();
      for (ObjectItem item : folderItems()) {
        String p = (base.endsWith("/") ? base : base + "/") + item.info.name;
        Document d = EomDb.buildDbMetadata(item.info, p, null, null, item.reference);
        root.appendChild(doc.importNode(d.getDocumentElement(), true));
      }
    } catch (Exception ex) {
      log.error("getTopicItemsDbMetadata: " + EomDb.getError(ex));
    }
    return doc;
  }

  /**
   * The correlations from this object whose link name matches name (null = any).
   */
  public Correlation[] getOutgoingCorrelations(String name) throws PermissionDenied, RepositoryError {
    return correlations(name, true);
  }

  /**
   * The correlations to this object whose link name matches name (null = any).
   */
  public Correlation[] getIngoingCorrelations(String name) throws PermissionDenied, RepositoryError {
    return correlations(name, false);
  }

  private Correlation[] correlations(String name, boolean outgoing)
      throws PermissionDenied, RepositoryError {
    LinkAdmin la = LinkAdminHelper.narrow(db.resolve("LinkAdmin"));
    CorrelationItemsHolder h = new CorrelationItemsHolder();
    CorrelationItemIteratorHolder it = new CorrelationItemIteratorHolder();
    String pattern = name == null || name.length() == 0 ? "*" : name;
    if (outgoing)
      la.list_correlated_objects(obj, pattern, 0, h, it);
    else
      la.list_correlating_objects(obj, pattern, 0, h, it);
    if (it.value != null)
      it.value.destroy();
    CorrelationItem[] items = h.value == null ? new CorrelationItem[0] : h.value;
    Correlation[] c = new Correlation[items.length];
    for (int j = 0; j < items.length; j++)
      c[j] = new Correlation(this, items[j], outgoing);
    return c;
  }

  @Override
  public String toString() {
    return path != null ? path : String.valueOf(obj);
  }
}
