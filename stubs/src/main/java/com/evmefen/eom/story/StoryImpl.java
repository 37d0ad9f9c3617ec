/* Stand-in for the maker's library class com.evmefen.eom.story.StoryImpl (can't be had): the
 * story model built from repository data. */
package com.evmefen.eom.story;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

import EOM.File;
import EOM.Folder;
import EOM.FolderHelper;
import EOM.ObjectInfo;
import EOM.ObjectItem;
import EOM.ObjectItemIteratorHolder;
import EOM.ObjectItemsHolder;
import EOM.VersionItem;

import com.evmefen.eom.EomEntityResolver;
import com.evmefen.wa.util.Dom;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.PubChannel;
import com.evmefen.wa.util.SystemMetadata;

/**
 * The repository layout of stories:
 * <ul>
 * <li>A simple story is one XML object.</li>
 * <li>A compound story is a bundle: a folder of type {@value StoryType#COMPOUND_STORY_TYPE} (or a
 * type derived from it). The folder is the root story; the files in it, in name order, are its
 * items. An item whose system metadata names a channel ({@code productInfo/name}, optional
 * {@code productInfo/edition}, an edition ending in '*' is starred) is a channel or edition
 * variant; the others are parts, common to every channel.</li>
 * </ul>
 * A story built from an item finds its root in the folder holding it; the root's items are the
 * same Story instances every time, so stories can be compared with ==.
 */
public class StoryImpl implements Story {

  static Logger log = Logger.getLogger(StoryImpl.class);

  private final EomDbObject obj;
  private StoryImpl root;
  /** items of a compound root, null until loaded */
  private List<StoryImpl> descendents;
  private Document contentDocument;
  /** content as of the time given to getDescendents, null to read the current content */
  private byte[] versionContent;
  private int infoTime;
  private Date lastModified;

  public StoryImpl(EomDbObject obj) {
    this.obj = obj;
  }

  private StoryImpl(EomDbObject obj, StoryImpl root) {
    this.obj = obj;
    this.root = root;
  }

  public static Story create(EomDbObject obj) {
    return new StoryImpl(obj);
  }

  @Override
  public EomDbObject getEomDbObject() {
    return obj;
  }

  @Override
  public SystemMetadata getSystemMetadata() {
    try {
      return obj.getSystemMetadata();
    }
    catch (Exception ex) {
      log.error("getSystemMetadata: " + ex);
      return new SystemMetadata(null);
    }
  }

  @Override
  public PubChannel getPubChannel() {
    PubChannel pc = new PubChannel(getSystemMetadata());
    return pc.getProduct() != null ? pc : null;
  }

  @Override
  public synchronized Document getContentDocument() {
    if (contentDocument == null) {
      try {
        byte[] content = versionContent != null ? versionContent : obj.readContent();
        DocumentBuilder db = Dom.getDocumentBuilderFactory().newDocumentBuilder();
        db.setEntityResolver(new EomEntityResolver(obj.getEomDb()));
        if (content != null && content.length > 0)
          contentDocument = db.parse(new ByteArrayInputStream(content));
        else
          contentDocument = db.newDocument();
      }
      catch (Exception ex) {
        log.error("getContentDocument: " + getPathForLog() + ": " + ex);
      }
    }
    return contentDocument;
  }

  @Override
  public synchronized void setContentDocument(Document doc) {
    contentDocument = doc;
  }

  /**
   * Drops the cached document, so the next read comes from the repository (or the version).
   */
  Document readContentDocument() {
    synchronized (this) {
      contentDocument = null;
    }
    return getContentDocument();
  }

  @Override
  public synchronized Story getRootStory() {
    if (root == null)
      root = findRoot();
    return root;
  }

  StoryImpl getRoot() {
    return (StoryImpl)getRootStory();
  }

  /**
   * True for a bundle: a folder of a compound story type.
   */
  boolean isBundle() {
    return obj.isFolder() && StoryType.getStoryType(obj) == StoryType.ST_COMPOUND_STORY;
  }

  private StoryImpl findRoot() {
    if (obj.isFolder())
      return this;
    try {
      File f = obj.getFile();
      Folder parent = f != null ? f.get_parent() : null;
      if (parent != null) {
        EomDbObject po = new EomDbObject(obj.getEomDb(), parent);
        if (po.isFolder() && StoryType.getStoryType(po) == StoryType.ST_COMPOUND_STORY) {
          StoryImpl r = new StoryImpl(po);
          r.root = r;
          r.loadDescendents(this);
          return r;
        }
      }
    }
    catch (Exception ex) {
      log.error("root story: " + getPathForLog() + ": " + ex);
    }
    return this;
  }

  /**
   * The files of this bundle, in name order; none when it cannot be listed.
   */
  private ObjectItem[] listBundle() {
    try {
      Folder folder = FolderHelper.narrow(obj.getEomObject());
      ObjectItemsHolder h = new ObjectItemsHolder();
      ObjectItemIteratorHolder ith = new ObjectItemIteratorHolder();
      folder.list(0, h, ith);
      if (ith.value != null)
        ith.value.destroy();
      List<ObjectItem> l = new ArrayList<ObjectItem>();
      if (h.value != null) {
        for (ObjectItem item : h.value) {
          if (item.reference != null && !item.reference._is_a(FolderHelper.id()))
            l.add(item);
        }
      }
      ObjectItem[] a = l.toArray(new ObjectItem[l.size()]);
      Arrays.sort(a, (x, y) -> x.info.name.compareTo(y.info.name));
      return a;
    }
    catch (Exception ex) {
      log.error("list bundle: " + getPathForLog() + ": " + ex);
      return new ObjectItem[0];
    }
  }

  private EomDbObject newEomDbObject(ObjectItem item) {
    try {
      return new EomDbObject(obj.getEomDb(), item);
    }
    catch (Exception ex) {
      log.error("item: " + ex);
      return null;
    }
  }

  private static String loidOf(ObjectItem item) {
    try {
      return com.evmefen.wa.util.EomDb.serialiseLoid(item.info.pstate.loid);
    }
    catch (Exception ex) {
      return null;
    }
  }

  /**
   * Loads the items of this root; known is an item story to reuse for its object.
   */
  private synchronized void loadDescendents(StoryImpl known) {
    List<StoryImpl> l = new ArrayList<StoryImpl>();
    if (isBundle()) {
      String knownLoid = known != null ? known.obj.getLoid() : null;
      for (ObjectItem item : listBundle()) {
        String loid = loidOf(item);
        if (infoTime > 0 && item.info.created > infoTime)
          continue;
        StoryImpl s;
        if (knownLoid != null && knownLoid.equals(loid)) {
          s = known;
          s.root = this;
        }
        else {
          EomDbObject o = newEomDbObject(item);
          if (o == null)
            continue;
          s = new StoryImpl(o, this);
        }
        if (infoTime > 0)
          s.loadVersionAt(item.info, infoTime);
        l.add(s);
      }
    }
    descendents = l;
  }

  /**
   * The items of this root story (none for a simple story), loaded on first use.
   */
  synchronized List<StoryImpl> getItems() {
    if (root != this)
      return getRoot().getItems();
    if (descendents == null)
      loadDescendents(null);
    return descendents;
  }

  @Override
  public void getDescendents(int infoTime) {
    StoryImpl r = getRoot();
    synchronized (r) {
      r.infoTime = infoTime;
      r.loadDescendents(r == this ? null : this);
    }
  }

  /**
   * Uses the newest version that existed at time t when the object changed after t.
   */
  private void loadVersionAt(ObjectInfo info, int t) {
    if (info.modified <= t)
      return;
    try {
      File f = obj.getFile();
      VersionItem[] h = f.history();
      for (int j = h.length - 1; j >= 0; j--) {
        if (h[j].info.modified <= t || h[j].info.created <= t) {
          versionContent = h[j].reference.read_all();
          lastModified = new Date(1000L * h[j].info.modified);
          contentDocument = null;
          return;
        }
      }
    }
    catch (Exception ex) {
      log.error("version at " + t + ": " + getPathForLog() + ": " + ex);
    }
  }

  @Override
  public Map<String, List<PubChannel>> getEditionStarMap() {
    Map<String, List<PubChannel>> m = new LinkedHashMap<String, List<PubChannel>>();
    StoryImpl r = getRoot();
    List<StoryImpl> all = new ArrayList<StoryImpl>();
    all.add(r);
    all.addAll(r.getItems());
    for (StoryImpl s : all) {
      PubChannel pc = s.getPubChannel();
      if (pc == null || !pc.isStar() || pc.getEdition() == null)
        continue;
      String key = pc.getProduct() + '/' + pc.getEdition();
      List<PubChannel> l = m.get(key);
      if (l == null)
        m.put(key, l = new ArrayList<PubChannel>());
      l.add(pc);
    }
    return m;
  }

  /**
   * First a story whose channel is that channel (product, edition and star); then one whose
   * channel contains it (e.g. "web" for "web/A"); with acceptMoreSpecificChannels, one inside it
   * (e.g. "web/A" for "web"). The root counts like its items.
   */
  @Override
  public Story selectStoryChannel(PubChannel channel, boolean acceptMoreSpecificChannels) {
    if (channel == null || channel.getProduct() == null)
      return null;
    StoryImpl r = getRoot();
    List<StoryImpl> all = new ArrayList<StoryImpl>();
    all.add(r);
    all.addAll(r.getItems());
    List<PubChannel> pcs = new ArrayList<PubChannel>();
    for (StoryImpl s : all)
      pcs.add(s.getPubChannel());
    for (int j = 0; j < all.size(); j++) {
      PubChannel pc = pcs.get(j);
      if (pc != null && sameChannel(pc, channel))
        return all.get(j);
    }
    for (int j = 0; j < all.size(); j++) {
      PubChannel pc = pcs.get(j);
      if (pc != null && pc.matches(channel, false))
        return all.get(j);
    }
    if (acceptMoreSpecificChannels) {
      for (int j = 0; j < all.size(); j++) {
        PubChannel pc = pcs.get(j);
        if (pc != null && channel.matches(pc, true))
          return all.get(j);
      }
    }
    return null;
  }

  private static boolean sameChannel(PubChannel a, PubChannel b) {
    return a.getProduct().equalsIgnoreCase(b.getProduct())
        && (a.getEdition() == null ? b.getEdition() == null
            : a.getEdition().equalsIgnoreCase(b.getEdition()))
        && a.isStar() == b.isStar();
  }

  /**
   * Whether an item of that channel (null = a part) is content for the channels (null = all).
   */
  static boolean relevant(PubChannel itemChannel, PubChannel[] channels) {
    if (itemChannel == null || channels == null)
      return true;
    for (PubChannel c : channels) {
      if (c == null || c.getProduct() == null || c.matches(itemChannel, true)
          || itemChannel.matches(c, false))
        return true;
    }
    return false;
  }

  @Override
  public Date getLastModified(PubChannel[] channels) {
    StoryImpl r = getRoot();
    Date newest = r.getModified();
    for (StoryImpl s : r.getItems()) {
      if (!relevant(s.getPubChannel(), channels))
        continue;
      Date d = s.getModified();
      if (d != null && (newest == null || d.after(newest)))
        newest = d;
    }
    if (r != this) {
      Date d = getModified();
      if (d != null && (newest == null || d.after(newest)))
        newest = d;
    }
    return newest;
  }

  /**
   * The modification time of this story's object (or of its version in use).
   */
  Date getModified() {
    if (lastModified != null)
      return lastModified;
    try {
      return obj.getLastModified();
    }
    catch (Exception ex) {
      log.error("getLastModified: " + getPathForLog() + ": " + ex);
      return null;
    }
  }

  String getPathForLog() {
    try {
      return obj.getPath();
    }
    catch (Exception ex) {
      return obj.getLoid();
    }
  }
}
