package com.evmefen.wa.render;

import EOM.File;
import EOM.ObjectInfo;
import EOM.ObjectType;
import EOM.PermissionDenied;
import EOM.ReadFormat;
import EOM.RepositoryError;
import EOM.ResultSetItem;
import EOM._Object;

import com.evmefen.css.InternalStyles;
import com.evmefen.css.PageAccessories;
import com.evmefen.eom.EomEntityResolver;
import com.evmefen.eom.query.QueryHelper;
import com.evmefen.eom.query.ResultsIterator;
import com.evmefen.eom.story.ContentResolver;
import com.evmefen.eom.story.Story;
import com.evmefen.eom.story.StoryImpl;
import com.evmefen.eom.story.StoryMerger;
import com.evmefen.eom.story.StoryType;
import com.evmefen.wa.pub.DbObject;
import com.evmefen.wa.pub.DbObjectType;
import com.evmefen.wa.util.Dwp;
import com.evmefen.wa.util.DwpLink;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.PubChannel;
import com.evmefen.wa.util.StringUtil;
import com.evmefen.wa.util.SystemMetadata;
import com.evmefen.wa.util.URI;
import com.evmefen.wa.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The web object of a repository object. Content, metadata and the rest are read lazily and kept
 * until clearCache(); content handed over with the setters stays in memory instead of being read
 * from the repository.
 */
public class WebObjectImpl implements WebObject, WebContainer {
    static final Logger log = Logger.getLogger("webobject");

    /** The element of the system attributes that holds the family uuid. */
    static final String FAMILY_UUID_PROP = "suid";
    /** Where a family uuid query finds it: the prop under the root "props" element. */
    static final String FAMILY_UUID_XPATH = "/props/" + FAMILY_UUID_PROP;

    public EomDbObject obj;
    EomDbHelperImpl dbh;
    Dwp dwp;

    ObjectInfo info;
    Document metadata;
    WebType webType;
    boolean webTypeLoaded;
    short dbType = -1;

    byte[] content;
    Document contentDocument;
    boolean contentInMemory;
    ReadFormat contentFormat;
    StoryType storyType;
    /** Whether storyType was handed over with setStoryType, so that clearCache keeps it. */
    boolean storyTypeGiven;
    Story rootStory;
    /** The channel variant chosen by selectChannelFile, or null. */
    Story channelStory;

    WebZoneImpl[] zones;

    /** A null dbh stands for a helper on the session of obj, without web types of its own. */
    public WebObjectImpl(EomDbHelperImpl dbh, EomDbObject obj) {
        this.dbh = dbh != null ? dbh : new EomDbHelperImpl(obj.getEomDb());
        this.obj = obj;
    }

    /** Reuses a dwp already parsed for this object; its links give the zones. */
    public WebObjectImpl(EomDbHelperImpl dbh, EomDbObject obj, Dwp dwp) {
        this(dbh, obj);
        this.dwp = dwp;
    }

    public WebObjectImpl(EomDbHelperImpl dbh, _Object o) {
        this(dbh, o, null);
    }

    /** Built from a reference and its info (null: read when needed), with no fetch. */
    public WebObjectImpl(EomDbHelperImpl dbh, _Object o, ObjectInfo info) {
        this(dbh, new EomDbObject(dbh.eomDb, o, info));
    }

    /** A web object on the session of obj. */
    public WebObjectImpl(EomDbObject obj) {
        this(null, obj);
    }

    EomDb getEomDb() {
        return dbh.eomDb;
    }

    public EomDbObject getEomDbObject() {
        return obj;
    }

    public File getEomFile() {
        try {
            return obj.getFile();
        } catch (Exception ex) {
            log.debug("getEomFile: " + EomDb.getError(ex));
            return null;
        }
    }

    public String getPath() throws PermissionDenied, RepositoryError {
        return obj.getPath();
    }

    public String getLoid() {
        return obj.getLoid();
    }

    public String getUuid() throws PermissionDenied, RepositoryError {
        return EomDb.serialiseUuid(getObjectInfo().pstate.uuid);
    }

    public String getFamilyUuid() throws PermissionDenied, RepositoryError {
        String s = new SystemMetadata(getObjectInfo().system_attributes).getProp(null, FAMILY_UUID_PROP);
        if (s == null || (s = s.trim()).length() == 0)
            return null;
        return s;
    }

    public String getObjectIOR() {
        return getEomDb().objectToString(obj.getEomObject());
    }

    public ObjectInfo getObjectInfo() throws PermissionDenied, RepositoryError {
        if (info == null)
            info = obj.getInfo();
        return info;
    }

    public ObjectInfo getObjectInfoFresh() throws PermissionDenied, RepositoryError {
        info = obj.getEomObject().get_object_info();
        return info;
    }

    public Document getMetadata() throws PermissionDenied, RepositoryError, SAXException, IOException, StringUtil.Not_ISO_8859_1_String {
        if (metadata == null)
            metadata = obj.buildDbMetadata();
        return metadata;
    }

    short getDbType() {
        if (dbType == -1) {
            try {
                dbType = DbObjectType.getPublishType(getPath());
            } catch (Exception ex) {
                log.error("getDbType: " + EomDb.getError(ex));
            }
        }
        return dbType;
    }

    public static boolean isXmlDbType(String name) {
        return DbObjectType.getPublishType(name) == DbObject.PUBLISH_TYPE_XML;
    }

    public boolean isXmlDbType() {
        return getDbType() == DbObject.PUBLISH_TYPE_XML;
    }

    public boolean isDwpDbType() {
        return getDbType() == DbObject.PUBLISH_TYPE_DWP;
    }

    public boolean isDwcDbType() {
        return getDbType() == DbObject.PUBLISH_TYPE_DWC;
    }

    public boolean isOtherDbType() {
        return !isXmlDbType() && !isDwpDbType() && !isDwcDbType();
    }

    public boolean isWebContainer() {
        return isDwpDbType() || isDwcDbType();
    }

    public void setContent(byte[] content) {
        this.content = content;
        this.contentDocument = null;
        this.contentInMemory = true;
    }

    public void setContentDocument(Document contentDocument) {
        this.contentDocument = contentDocument;
        this.content = null;
        this.contentInMemory = true;
    }

    /** Content is read from this format of the file instead of the file itself. */
    public void setContentFormat(ReadFormat contentFormat) {
        if (this.contentFormat != contentFormat && !contentInMemory) {
            content = null;
            contentDocument = null;
        }
        this.contentFormat = contentFormat;
    }

    /** A null story type (not known by the caller) leaves it to be worked out from the object. */
    public void setStoryType(StoryType storyType) {
        if (storyType == null)
            return;
        this.storyType = storyType;
        this.storyTypeGiven = true;
    }

    public boolean isContentInMemory() {
        return contentInMemory;
    }

    /**
     * In-memory bytes, else the serialised content document when one is held (a selected channel
     * file or merged channels), else the bytes of the content format or of the object.
     */
    public byte[] getContent() throws PermissionDenied, RepositoryError {
        if (channelStory != null && contentInMemory) {
            Document cdoc = channelStory.getContentDocument();
            if (cdoc != null)
                return Xml.toByteArray(cdoc, null, false);
        }
        if (content == null) {
            Document doc = channelStory != null ? channelStory.getContentDocument() : contentDocument;
            if (doc != null)
                content = Xml.toByteArray(doc, null, false);
            else if (contentFormat != null)
                content = contentFormat.read_all();
            else
                content = obj.readContent();
        }
        return content;
    }

    /**
     * The content as a DOM. A compound story with parts is merged over all channels; stories,
     * xml objects and web pages are parsed, with external entities read as empty.
     */
    public Document getContentDocument() {
        if (channelStory != null)
            return channelStory.getContentDocument();
        if (contentDocument == null) {
            try {
                StoryType st = getStoryType();
                if (!contentInMemory && contentFormat == null && st == StoryType.ST_COMPOUND_STORY
                        && obj.getVirtualMetadata().getFolderSize() > 0) {
                    StoryMerger merger = new StoryMerger(getRootStory());
                    merger.mergeChannels(null, false, true, null, false);
                    contentDocument = merger.getMergedDocument();
                } else if (st == StoryType.ST_SIMPLE_STORY || st == StoryType.ST_COMPOUND_STORY
                        || isXmlDbType() || isWebContainer() || (contentInMemory && content != null)) {
                    byte[] buf = getContent();
                    if (buf != null)
                        contentDocument = parse(buf);
                }
            } catch (Exception ex) {
                log.error("getContentDocument: " + EomDb.getError(ex));
            }
        }
        return contentDocument;
    }

    /** Forgets the content, so that it is read from the repository again. */
    public void clearContent() {
        content = null;
        contentDocument = null;
        contentInMemory = false;
        channelStory = null;
    }

    static Document parse(byte[] buf) throws SAXException, IOException {
        if (buf.length == 0)
            return null;
        DOMParser p = new DOMParser();
        p.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new ByteArrayInputStream(new byte[0]));
            }
        });
        try {
            p.setFeature("http://xml.org/sax/features/validation", false);
            p.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException ex) {
            log.debug("parser feature: " + ex);
        }
        p.parse(new InputSource(new ByteArrayInputStream(buf)));
        return p.getDocument();
    }

    /**
     * The content bytes filtered by channels and with internal styles converted by the page
     * accessories, for xml content; other content is returned as it is, or null when it cannot
     * be read.
     */
    byte[] getFilteredContent(String channels, PageAccessories pageAccessories) throws Exception {
        byte[] buf = getContent();
        if (buf != null && buf.length > 0 && (channels != null || pageAccessories != null)
                && (isXmlDbType() || isStory())) {
            EomDb db = getEomDb();
            buf = EomDb.filterXmlContent(buf, channels, pageAccessories,
                    "eom://" + URI.encodePathUtf8(getPath()), new EomEntityResolver(db));
        }
        return buf;
    }

    public Document getFilteredDocument(String channels, PageAccessories pageAccessories) throws Exception {
        if (!isXmlDbType() && !isStory() && !isWebContainer() && !contentInMemory)
            return null;
        byte[] buf = getFilteredContent(channels, pageAccessories);
        return buf == null ? null : parse(buf);
    }

    /**
     * The filtered content with the object metadata merged into its root; an object without xml
     * content gives the metadata alone.
     */
    public Document getMetadataAndFilteredContent(String channels, PageAccessories pageAccessories) throws Exception {
        Document md = getMetadata();
        byte[] buf = null;
        if (isXmlDbType() || isStory() || isWebContainer())
            buf = getFilteredContent(channels, pageAccessories);
        if (buf == null || buf.length == 0)
            return md;
        return parse(Xml.merge(buf, null, Xml.toByteArrayAsString(md, null, false)));
    }

    public byte[] filterFormatWithScript(String format, boolean isAlias, String[] osfilter) throws Exception {
        File file = obj.getFile();
        ReadFormat rf = null;
        if (format != null) {
            try {
                rf = isAlias ? file.get_format_with_alias(format) : file.get_format(format);
            } catch (Exception ex) {
                log.debug("get_format: " + format + ": " + ex);
            }
        }
        if (rf == null)
            rf = file;
        java.io.File in = java.io.File.createTempFile("scriptin-", null);
        java.io.File out = java.io.File.createTempFile("scriptout-", null);
        try {
            Files.write(in.toPath(), rf.read_all());
            String[] cmd = new String[osfilter.length];
            for (int j = 0; j < osfilter.length; j++) {
                if (osfilter[j].equals("${in}"))
                    cmd[j] = in.getPath();
                else if (osfilter[j].equals("${out}"))
                    cmd[j] = out.getPath();
                else
                    cmd[j] = osfilter[j];
            }
            Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            java.io.InputStream is = proc.getInputStream();
            java.io.ByteArrayOutputStream messages = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf, 0, buf.length)) > 0)
                messages.write(buf, 0, n);
            int code = proc.waitFor();
            if (code != 0)
                throw new Exception("script exit code " + code + ": " + messages);
            return Files.readAllBytes(out.toPath());
        } finally {
            in.delete();
            out.delete();
        }
    }

    StoryType getStoryType() {
        if (storyType == null)
            storyType = StoryType.getStoryType(obj);
        return storyType;
    }

    public boolean isStory() {
        StoryType st = getStoryType();
        return st == StoryType.ST_SIMPLE_STORY || st == StoryType.ST_COMPOUND_STORY;
    }

    public boolean isSimpleStory() {
        return getStoryType() == StoryType.ST_SIMPLE_STORY;
    }

    public Story getRootStory() {
        if (rootStory == null)
            rootStory = new StoryImpl(obj).getRootStory();
        return rootStory;
    }

    /**
     * Makes the variant of the story for one channel ("product/edition") the content of this
     * object; an unknown channel keeps the current content.
     */
    public void selectChannelFile(String channel) {
        PubChannel[] pcs = parseChannels(channel, null);
        if (pcs.length == 0)
            return;
        Story st = getRootStory().selectStoryChannel(pcs[0], false);
        if (st == null) {
            log.debug("no channel file for: " + channel);
            return;
        }
        channelStory = st;
        if (!contentInMemory)
            content = null;
    }

    /** Goes back to the object's own content after selectChannelFile. */
    public void deselectChannelFile() {
        if (channelStory != null) {
            channelStory = null;
            if (!contentInMemory)
                content = null;
        }
    }

    /**
     * Resolves the current content document for one channel: only the content of that channel
     * (and of more specific ones) is kept. The result stays in memory.
     */
    public void resolveChannelContent(String channel) throws Exception {
        boolean[] more = new boolean[1];
        PubChannel[] pcs = parseChannels(channel, more);
        Document doc = getContentDocument();
        if (doc == null)
            return;
        doc = (Document) doc.cloneNode(true);
        ContentResolver cr = new ContentResolver(pcs, false, null);
        cr.setAcceptMoreSpecificChannels(more[0]);
        cr.resolve(doc, new InternalStyles(doc, true), getRootStory());
        setContentDocument(cr.getDocument());
        channelStory = null;
    }

    /**
     * Merges the parts of the story for the channels (comma-separated "product/edition#zone",
     * null or "" for all). The result stays in memory.
     */
    public void mergeChannelContents(String channels) throws Exception {
        boolean[] more = new boolean[1];
        PubChannel[] pcs = parseChannels(channels, more);
        StoryMerger merger = new StoryMerger(getRootStory(), false, false);
        if (pcs.length == 0)
            merger.mergeChannels(null, true, true, null, false);
        else
            merger.mergeChannels(pcs, false, more[0], null, false);
        setContentDocument(merger.getMergedDocument());
        channelStory = null;
    }

    /**
     * Channels as destinations list them: comma-separated "product[/edition][#zone]", entries
     * starting with '!' left out, a "*" part meaning "accept more specific channels".
     */
    static PubChannel[] parseChannels(String channels, boolean[] acceptMoreSpecific) {
        List<PubChannel> l = new ArrayList<PubChannel>();
        if (channels == null)
            return new PubChannel[0];
        for (String s : channels.trim().split("\\s*,\\s*")) {
            if (s.length() == 0 || s.charAt(0) == '!')
                continue;
            StringTokenizer stok = new StringTokenizer(s, "/#", true);
            String prod = stok.nextToken(), ed = null, z = null;
            while (stok.hasMoreTokens()) {
                String sep = stok.nextToken();
                if (!stok.hasMoreTokens())
                    break;
                String tok = stok.nextToken();
                if (tok.equals("*")) {
                    if (acceptMoreSpecific != null)
                        acceptMoreSpecific[0] = true;
                } else if (sep.equals("/"))
                    ed = tok;
                else if (sep.equals("#"))
                    z = tok;
            }
            l.add(new PubChannel(prod, ed, z));
        }
        return l.toArray(new PubChannel[l.size()]);
    }

    /**
     * The web type named after the object type, else the first web type whose name is a super
     * type of it in the repository; null when there is none or no web types are loaded.
     */
    public WebType getWebType() {
        if (!webTypeLoaded) {
            webTypeLoaded = true;
            try {
                WebTypes wts = getEomDb().getWebTypes();
                if (wts != null) {
                    String type = getObjectInfo().type;
                    if ((webType = wts.getWebType(type)) == null && type != null && type.length() > 0) {
                        // A type without a web type of its own takes the first web type named
                        // after one of its repository super types.
                        ObjectType ot = getEomDb().getObjectTypeAdmin().get_object_type(type);
                        WebType[] all = wts.getWebTypes();
                        for (int j = 0; webType == null && j < all.length; j++)
                            if (ot.is_a(all[j].getName()))
                                webType = all[j];
                    }
                }
            } catch (Exception ex) {
                log.error("getWebType: " + EomDb.getError(ex));
            }
        }
        return webType;
    }

    public Hyperlinks getHyperlinks(String channels) {
        try {
            if (!isXmlDbType() && !isStory())
                return new Hyperlinks(new WebObject[0], new String[0]);
            Document doc = getFilteredDocument(channels, null);
            return Hyperlinks.collect(dbh, doc, getPath());
        } catch (Exception ex) {
            log.error("getHyperlinks: " + EomDb.getError(ex));
            return null;
        }
    }

    /**
     * The other objects whose system attributes carry the same family uuid, found with a
     * repository query.
     */
    public WebObject[] getFamily() throws Exception {
        String fu = getFamilyUuid();
        if (fu == null)
            return new WebObject[0];
        StringBuffer q = new StringBuffer();
        q.append("<query><condition source=\"system_attributes\" xpath=\"").append(FAMILY_UUID_XPATH).append("\">");
        Xml.appendXmlText(q, fu);
        q.append("</condition></query>");
        String loid = getLoid();
        List<WebObject> family = new ArrayList<WebObject>();
        ResultsIterator it = new QueryHelper(getEomDb()).doQuery(q.toString());
        try {
            for (ResultSetItem item; (item = it.next()) != null;) {
                WebObjectImpl wo = dbh.getWebObjectImpl(item);
                if (!loid.equals(wo.getLoid()))
                    family.add(wo);
            }
        } finally {
            it.destroy();
        }
        return family.toArray(new WebObject[family.size()]);
    }

    public void clearCache() {
        info = null;
        metadata = null;
        webType = null;
        webTypeLoaded = false;
        dbType = -1;
        rootStory = null;
        channelStory = null;
        zones = null;
        if (!storyTypeGiven)
            storyType = null;
        if (!contentInMemory) {
            content = null;
            contentDocument = null;
        }
    }

    public boolean setUsageTicket(String type, String xmlData, int id) {
        try {
            obj.getEomObject().append_usage_ticket(type, xmlData, id);
            info = null;
            return true;
        } catch (Exception ex) {
            log.error("setUsageTicket: " + type + ": " + EomDb.getError(ex));
            return false;
        }
    }

    /**
     * The zones of the object: for a web page or container, its placed links grouped by the part
     * page they are placed in, each zone in position order (a link's position is its element
     * number in the part page, from 1).
     */
    public WebZoneImpl[] getZones() {
        if (zones == null)
            zones = loadZones(null);
        return zones;
    }

    public WebZone getZone(String name) {
        WebZoneImpl[] zs = getZones();
        for (int j = 0; j < zs.length; j++)
            if (zs[j].getName().equals(name))
                return zs[j];
        return null;
    }

    /**
     * Lays the zones out as the template names them, in its order; a zone with no links is
     * empty, and links placed in zones the template does not name are left out. A template that
     * names no zones keeps every zone of the links.
     */
    public void loadContainerFromWebTypeTemplate(WebTypeTemplate wtt) {
        String[] names = wtt != null ? wtt.getZoneNames() : null;
        zones = loadZones(names != null && names.length > 0 ? names : null);
    }

    WebZoneImpl[] loadZones(String[] names) {
        Map<String, List<DwpLink>> byZone = new LinkedHashMap<String, List<DwpLink>>();
        if (names != null)
            for (String n : names)
                byZone.put(n, new ArrayList<DwpLink>());
        if (isWebContainer()) {
            try {
                if (dwp == null) {
                    dwp = new Dwp(getEomDb(), obj, getEomDb().getWebTypes());
                    byte[] buf = getContent();
                    if (buf != null && buf.length > 0)
                        dwp.load(buf, false, null);
                }
                // Without template zones, the part pages the page declares come first, in its
                // order, even when empty.
                if (names == null)
                    for (String n : dwp.getPartPageNames())
                        byZone.put(n, new ArrayList<DwpLink>());
                DwpLink[] links = dwp.loadLinks();
                for (int j = 0; links != null && j < links.length; j++) {
                    DwpLink link = links[j];
                    String zone = link.getPartPage();
                    if (zone == null)
                        continue;
                    List<DwpLink> l = byZone.get(zone);
                    if (l == null) {
                        if (names != null)
                            continue;
                        byZone.put(zone, l = new ArrayList<DwpLink>());
                    }
                    l.add(link);
                }
            } catch (Exception ex) {
                log.error("loadZones: " + EomDb.getError(ex));
            }
        }
        WebZoneImpl[] zs = new WebZoneImpl[byZone.size()];
        int k = 0;
        for (Map.Entry<String, List<DwpLink>> e : byZone.entrySet()) {
            List<DwpLink> l = e.getValue();
            l.sort(new Comparator<DwpLink>() {
                public int compare(DwpLink a, DwpLink b) {
                    return Integer.compare(a.current.position, b.current.position);
                }
            });
            List<WebLink> wl = new ArrayList<WebLink>();
            for (DwpLink link : l) {
                _Object o = link.getLinkedObject();
                if (o == null || !link.isActive())
                    continue;
                wl.add(new QueryLinkImpl(link.current.position, new WebObjectImpl(dbh, o, link.getLinkedObjectInfo())));
            }
            zs[k++] = new WebZoneImpl(e.getKey(), wl.toArray(new WebLink[wl.size()]));
        }
        return zs;
    }

    public String toString() {
        try {
            return getPath();
        } catch (Exception ex) {
            return getLoid();
        }
    }
}
