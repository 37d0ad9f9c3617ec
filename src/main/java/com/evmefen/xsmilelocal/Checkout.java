/*
 * Runs a two-phase checkout of repository objects over HTTP. In phase one, a request with a path
 * or task header gets back an XML list of <f> entries (timestamp, path, and flags for read-only or
 * geometry), built in phase1sb. convertHyperlink also appends to phase1sb while the hyperlinks of
 * XML content are scanned. In phase two, op=checkout2 posts that list back, and Checkout2H checks
 * out each writable object and writes its content, metadata and shape into a zip, which is spooled
 * to a temp file and then streamed. Failures are answered with an <fa error='...'/> body, and os
 * must be set before any writer runs.
 */
package com.evmefen.xsmilelocal;

import EOM.CorrelationItem;
import EOM.FileHelper;
import EOM.FileSystemObjectHelper;
import EOM.FileVersion;
import EOM.FileVersionHelper;
import EOM.FormatRole;
import EOM.FormatRoleHelper;
import EOM.ObjectInfo;
import EOM.ObjectLocked;
import EOM.ObjectLockedByMe;
import EOM.ObjectNotFound;
import EOM.ObjectRoleExItem;
import EOM.ObjectRoleExItemIteratorHolder;
import EOM.ObjectRoleExItemsHolder;
import EOM.ReadFormat;
import EOM.RelationshipAdmin;
import EOM.Role;
import EOM.Utils;

import com.evmefen.eom.EomEntityResolver;
import com.evmefen.eom.EomIterator;
import com.evmefen.print.PglTaskImpl;
import com.evmefen.siteconfig.SiteConfig;
import com.evmefen.wa.util.EmHyperlinksConverter;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.HyperlinkConverter;
import com.evmefen.wa.util.HyperlinkType;
import com.evmefen.wa.util.MethodeURL;
import com.evmefen.wa.util.SystemMetadata;
import com.evmefen.wa.util.URI;
import com.evmefen.wa.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class Checkout implements HyperlinkConverter {

    static final Logger log = Logger.getLogger("checkout");

    /**
     * Relationship type that addInCopyGeometry lists to find the linked page document.
     */
    static final String RT_PRINT_PAGE_LINKED = "EOM::PrintPageLinked";

    Random random = new Random(System.currentTimeMillis());

    EomDb db;

    SiteConfig siteConfig;

    /**
     * Temp zip used only by checkout2; a non-null tmpFile tells the finally block in checkout to
     * close fos and delete the file.
     */
    File tmpFile;
    FileOutputStream fos;

    /**
     * Response stream, set in checkout before any phase method runs; every response path closes it
     * after writing.
     */
    OutputStream os;

    HttpServletRequest req;
    HttpServletResponse res;

    /**
     * used to submit links within embedded resources
     */
    StringBuffer phase1sb;
    /**
     * Counts the non-geometry file entries and the task entry added by checkout2. The zip is sent
     * only when this count is above zero.
     */
    int checkout2Count;

    public Checkout(EomDb db, SiteConfig siteConfig, HttpServletRequest req,
                    HttpServletResponse res) {
        this.db = db;
        this.siteConfig = siteConfig;
        this.req = req;
        this.res = res;
    }

    /**
     * Writes one element whose error attribute is escaped for single quotes, e.g. <fa
     * error='locked#a/b.xml#joe'/>, then closes the stream so nothing else can follow.
     */
    void reportException(String error) throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append("<fa error='");
        Xml.appendXmlAttributeValue(sb, error, '\'');
        sb.append("'/>");
        res.setContentType("application/xml");
        os.write(sb.toString().getBytes("UTF-8"));
        os.flush();
        os.close();

        log.error("error: " + sb.toString());
    }

    /**
     * Copies the temp file to the response in chunks of up to 64000 bytes while len counts down; a
     * read of -1 ends the loop early, and a short read just loops again.
     */
    void flushTmpFile() throws Exception {
        FileInputStream fis = new FileInputStream(tmpFile);
        try {
            // The length is cast to int, and it is also sent as the content length.
            int len = (int) tmpFile.length();
            res.setContentType("application/zip");
            res.setContentLength(len); // could make problems, and can be reviewed
            // avoiding direct buffering
            int buflen = 64000;
            byte[] buf = new byte[buflen];
            int chunk;
            while (len > 0) {
                chunk = 64000;
                if (chunk > len) chunk = len;
                chunk = fis.read(buf, 0, chunk);
                if (chunk < 0) break;
                os.write(buf, 0, chunk);
                len -= chunk;
            }
        } finally {
            fis.close();
        }
        os.flush();
        os.close();
    }

    public void checkout() throws Exception {
        String s;
        try {
            // The path header wins over the task header, and both win over the op parameter; any
            // other op writes nothing.
            if ((s = req.getHeader("x-empath")) != null) {
                os = res.getOutputStream();
                EomDbObject obj = new EomDbObject(db, s, true);
                checkoutObjectPhase1(obj);
            } else if ((s = req.getHeader("x-emtaskloid")) != null) {
                log.debug("task loid: " + s);
                os = res.getOutputStream();
                checkoutTaskObjectPhase1(s);
            } else {
                s = req.getParameter("op");
                if ("checkout2".equals(s)) {
                    os = res.getOutputStream();
                    res.setContentType("application/zip");
                    // checkout2: all the writes on ZipOutputStream go to a temp file,
                    // then the whole zip is written to the OutputStream
                    ZipOutputStream zip = new ZipOutputStream(fos = new FileOutputStream(
                            tmpFile = File.createTempFile("checkout-", null)));
                    // Level 9 is the strongest Deflater compression.
                    zip.setLevel(9);
                    processCheckout2(new InputSource(req.getInputStream()), zip);
                    // Entries from geometry elements are not counted. A request that yields
                    // only those sends no zip, and the body stays empty.
                    if (checkout2Count > 0) {
                        zip.flush();
                        zip.close();
                        flushTmpFile();
                    }
                }
            }
        } catch (LockedException ex) {
            reportException("locked#" + ex.getMessage() + "#" + ex.user);
        } catch (Exception ex) {
            log.error("error: ", ex);
            reportException("genericError#" + ex.getMessage());
        } finally {
            // tmpFile is set only on the checkout2 branch; fos is closed here even when the zip
            // was never closed, so the file can be deleted.
            if (tmpFile != null) {
                try {
                    fos.close();
                    tmpFile.delete();
                } catch (Exception ex) {
                    log.error("tmp file delete: " + ex);
                }
            }
        }
    }


    /**
     * @param path path to be used in the zip
     */
    protected long addFile(ZipOutputStream zip, EomDbObject obj, String path,
                           byte[] shapeBuf) throws Exception {
        // The zip path defaults to the object's own path. The method writes path, path.msys,
        // path.mdat and path.pgx entries. shapeBuf null means read the shape role, empty means
        // skip it, and any other value is written as given. It returns the timestamp in
        // milliseconds.
        if (path == null) path = obj.getPath();
        EOM.File f = obj.getFile();
        // Every entry is stamped with the last version's time, even when the content comes from
        // the last released version.
        FileVersion lastv = FileVersionHelper.narrow(obj.getFile().get_last_version());
        long lastvModified = lastv.get_creation_time();
        ReadFormat content;
        // if object never released readlastreleasedversion rises exception
        try {
            FileVersion v = FileVersionHelper.narrow(db.getLastReleasedVersion(f, null));
            content = v;
        } catch (ObjectNotFound ex) {
            // using internal object
            content = f;
        }
        // convert from eom time (sec) to java time (ms)
        lastvModified = (lastvModified & 0xffffffffL) * 1000L;
        zipFile(zip, content, content.get_format_size(), path, lastvModified);
        String s;
        // Metadata strings are encoded as ISO-8859-1, one byte per char; empty ones get no entry.
        s = obj.getSystemAttributes();
        if (s != null && s.length() > 0)
            zipBuffer(zip, s.getBytes("ISO-8859-1"), path + ".msys",
                    lastvModified);
        s = obj.getAttributes();
        if (s != null && s.length() > 0)
            zipBuffer(zip, s.getBytes("ISO-8859-1"), path + ".mdat",
                    lastvModified);
        // null: read the shape role; empty: skip the shape (could be expensive with a distant DB)
        if (shapeBuf == null || shapeBuf.length > 0) {

            // Shape errors are only logged, so a bad shape does not fail the checkout of content
            // that is already zipped.
            try {
                if (shapeBuf == null) {
                    Role r = obj.getEomObject().get_role("EOM::Format",
                            "Xsmile::Shape");
                    if (r != null) {
                        FormatRole fr = FormatRoleHelper.narrow(r);
                        shapeBuf = fr.read_all();
                    }
                }
                if (shapeBuf != null /* objects without shape roles get no .pgx */
                        ) {
                    ZipEntry ze = new ZipEntry(path + ".pgx");
                    ze.setTime(lastvModified);
                    zip.putNextEntry(ze);
                    zip.write(shapeBuf, 0, shapeBuf.length);
                    zip.closeEntry();
                }
            } catch (Exception ex) {
                log.error("adding shape role: " + ex);
            }
        }
        // Returned so the caller can stamp the .pgl entry with the same time.
        return lastvModified;
    }

    /**
     * Reads the format by offset in slices of at most 256 KB, so a size of 600000 is read as
     * 262144, 262144 and 75712 bytes. An empty read ends the loop early. Errors are logged and
     * thrown, and the entry is always closed so the next putNextEntry can follow.
     */
    static void zipFile(ZipOutputStream zip, ReadFormat file, int size, String path, long ts) throws Exception {
        ZipEntry ze = new ZipEntry(path);
        ze.setTime(ts);
        byte[] buf;
        try {
            zip.putNextEntry(ze);
            int maxBuflen = 256 * 1024;
            int dbOffset = 0;
            int len = size;
            while (len > 0) {
                int buflen = maxBuflen;
                if (buflen > len) buflen = len;
                buf = file.read(dbOffset, buflen);
                if (buf.length == 0) break;
                len -= buf.length;
                dbOffset += buf.length;
                zip.write(buf, 0, buf.length);
            }
        } catch (Exception ex) {
            log.error("zip file: ", ex);
            // Rethrown so the caller sees a partial entry as a failure.
            throw ex;
        } finally {
            try {
                zip.closeEntry();
            } catch (Exception ex) {
                log.error("zip close entry: " + ex);
            }
        }
    }

    /**
     * Unlike zipFile, failures are only logged and never thrown; a null or empty buffer still
     * yields an empty entry.
     */
    static void zipBuffer(ZipOutputStream zip, byte[] buf, String path,
                          long ts) {
        ZipEntry ze = new ZipEntry(path);
        ze.setTime(ts);
        try {
            zip.putNextEntry(ze);
            if (buf != null && buf.length > 0) zip.write(buf, 0, buf.length);
        } catch (Exception ex) {
            log.error("zip file: ", ex);
        } finally {
            try {
                zip.closeEntry();
            } catch (Exception ex) {
                log.error("zip close entry: " + ex);
            }
        }
    }

    /**
     * An object locked by another user throws LockedException; an empty locker or the session user
     * proceeds. The reply is <fa><f ts path/>...</fa>, with ts in raw seconds, followed by
     * geometry or hyperlink entries.
     */
    protected void checkoutObjectPhase1(EomDbObject obj) throws Exception {

        ObjectInfo oi = obj.getInfo();
        if (oi.locker.length() > 0 && !oi.locker.equals(db.getUserName())) {
            log.error("obj locker: " + oi.locker + ", session user: "
                    + db.getUserName());
            throw new LockedException(obj.getPath(), oi.locker);
        }
        FileVersion lastv = FileVersionHelper.narrow(obj.getFile()
                .get_last_version());
        int lastvModified = lastv.get_creation_time();
        // phase1sb is shared with convertHyperlink, which appends one <f> per valid link while
        // processHyperlinks runs, so it must be assigned before that call.
        StringBuffer sb = phase1sb = new StringBuffer();
        sb.append("<fa><f ts='");
        sb.append(lastvModified);
        sb.append("' path='");
        String path = null;
        Xml.appendXmlAttributeValue(sb, path = obj.getPath(), '\'');
        sb.append("'/>");
        ObjectInfo info = obj.getInfo();
        // For this object type a geometry entry is listed instead of scanning hyperlinks.
        if ("InCopyDocument".equals(info.type)) {
            addInCopyGeometry(obj, sb);
        } else {
            String s;
            // Hyperlinks are scanned only when the header is exactly "1".
            if ((s = req.getHeader("x-emIncludeHyperlinks")) != null
                    && s.equals("1")) {
                // assuming at the beginning only XML files have hyperlinks
                if (Util.isXml(path)) {
                    EOM.File f = obj.getFile();
                    ReadFormat content;
                    // if object never released readlastreleasedversion rises exception
                    try {
                        FileVersion v = FileVersionHelper.narrow(db.getLastReleasedVersion(f, null));
                        content = v;
                    } catch (ObjectNotFound ex) {
                        // using internal object
                        content = f;
                    }
                    // read_all loads the whole content into memory.
                    byte[] buf = content.read_all();
                    if (buf.length > 0) {
                        InputSource is = new InputSource(
                                new ByteArrayInputStream(buf));
                        is.setSystemId(path);
                        // A hyperlink failure is logged, and the reply is still sent with the
                        // entries collected so far.
                        try {
                            EmHyperlinksConverter.processHyperlinks(is, new EomEntityResolver(db), null, this);
                        } catch (Exception ex) {
                            log.error(path + " process hyperlinks: " + ex);
                        }
                    }
                }
            }
        }
        sb.append("</fa>");
        log.debug(sb);
        res.setContentType("application/xml");
        os.write(sb.toString().getBytes("UTF-8"));
        os.flush();
        os.close();
    }

    // com.evmefen.wa.util.HyperlinkConverter implementation
    public URI convertHyperlink(URI hyperlink, HyperlinkType type) {
        if (log.isDebugEnabled())
            log.debug("processing hyperlink: " + hyperlink.toString());
        try {
            MethodeURL u = new MethodeURL(hyperlink);
            EomDbObject o = new EomDbObject(db, u);
            String resolvedPath = null;
            if (o.isValid()) {
                FileVersion lastv = FileVersionHelper.narrow(o.getFile()
                        .get_last_version());
                int lastvModified = lastv.get_creation_time();
                phase1sb.append("<f ts='");
                phase1sb.append(lastvModified);
                phase1sb.append("' path='");
                Xml.appendXmlAttributeValue(phase1sb, o.getPath(), '\'');
                // The empty ro attribute marks linked objects so checkout2 downloads them without
                // checking them out.
                phase1sb.append("' ro='");
                phase1sb.append("'/>");
                return null;
            } else {
                log.warn("broken link");
            }
            return null;
        } catch (Exception ex) {
            log.error("process hyperlink: " + ex);
        }
        return null;
    }

    /**
     * Parse errors are only logged. The handler's stored exception is thrown after the parse,
     * which is how lock and checkout failures reach the catch blocks in checkout.
     */
    void processCheckout2(InputSource is, ZipOutputStream zip)
            throws Exception {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // the request body must not pull in external entities
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        SAXParser parser;
        parser = spf.newSAXParser();
        XMLReader xr = parser.getXMLReader();
        Checkout2H h = new Checkout2H(zip);
        xr.setContentHandler(h);
        try {
            xr.parse(is);
        } catch (SAXException ex) {
            log.error(ex);
        } catch (IOException ex) {
            log.error(ex);
        }
        if (h.exception != null) throw h.exception;
    }

    /**
     * Acts only on <f> and <task> elements at depth 1, the children of the root; in <fa><f/></fa>,
     * fa moves st from 0 to 1, so f is handled.
     */
    class Checkout2H extends DefaultHandler {

        /**
         * Current element depth, raised in startElement and lowered in endElement.
         */
        int st;

        /**
         * Failure recorded by the handler and thrown by processCheckout2 once parsing ends; a
         * later non-SAX failure replaces an earlier one.
         */
        Exception exception;
        ZipOutputStream zip;

        Checkout2H(ZipOutputStream zip) {
            this.zip = zip;
        }

        public void startElement(String namespaceURI, String localName,
                                 String qName, Attributes atts) throws SAXException {
            try {
                if (st == 1 && qName.equals("f")) {
                    String path = atts.getValue("path");
                    String dnl = atts.getValue("dnl");
                    String dbpath = atts.getValue("dbpath");
                    // dbpath lets the zip path differ from the database path, as geometry entries
                    // need: the zip path is the document's own and dbpath is the linked page
                    // document.
                    if (dbpath == null) dbpath = path;
                    // if geometry, download implies GeoPgl
                    boolean isgeometry = atts.getValue("geom") != null;
                    // Read-only and geometry entries are downloaded without a check out.
                    boolean docheckout = atts.getValue("ro") == null && !isgeometry;
                    // dnl for geometry (downloaded previously) only GetPgl:
                    // geo/pgl
                    if (path != null && dbpath != null
                            && (dnl != null || !isgeometry)) {
                        EomDbObject obj = new EomDbObject(db, dbpath, true);
                        // for static links/pictures the check out is at the beginning
                        if (obj.isValid()) {
                            try {
                                if (docheckout) obj.getFile().check_out();
                            } catch (ObjectLocked ex) {
                                log.error("obj locker: " + ex.locked_by
                                        + ", session user: "
                                        + db.getUserName());
                                exception = new LockedException(dbpath,
                                        ex.locked_by);
                                // This SAXException is caught by the outer catch below, which
                                // keeps the stored LockedException; later elements are still
                                // processed, and the lock is thrown at the end.
                                throw new SAXException("");
                            } catch (ObjectLockedByMe ex) {
                                // it's normal, previously for the 'static' links
                            } catch (Exception ex) {
                                exception = ex;
                                throw new SAXException("");
                            }
                            if (dnl != null) {
                                if (log.isDebugEnabled()) {
                                    StringBuffer sb = new StringBuffer();
                                    sb.append("download: ");
                                    sb.append(dbpath);
                                    if (isgeometry) {
                                        sb.append(" ==>(.geo and .pgl for:) ");
                                        sb.append(path);
                                    } else {
                                        if (dbpath != path) {
                                            sb.append(" ==> ");
                                            sb.append(path);
                                        }
                                    }
                                    log.debug(sb);
                                }
                                // Geometry under path "a/s.xml" yields a/s.xml.geo with .geo.msys
                                // and .geo.mdat, no shape, then a/s.xml.pgl from the pgl format
                                // with the same time. These are not counted, and pgl errors are
                                // only logged.
                                if (isgeometry) {
                                    long ts = addFile(zip, obj, path + ".geo",
                                            new byte[0]);// new
                                    // byte[0]
                                    // -->
                                    // skip
                                    // shape
                                    byte[] pglbuf;
                                    try {
                                        pglbuf = obj.getFile().get_format("EOM::pgl").read_all();
                                        zipBuffer(zip, pglbuf, path + ".pgl",
                                                ts);
                                    } catch (Exception ex) {
                                        log.error("processing indd pgl: " + EomDb.getError(ex));
                                    }
                                } else {
                                    // Null asks addFile to read the shape role; only these entries
                                    // count toward sending the zip.
                                    addFile(zip, obj, path, null);// null
                                    // -->
                                    // give
                                    // shape
                                    checkout2Count++;
                                }
                            }
                        }
                    }
                } else if (st == 1 && qName.equals("task")) {
                    String path = atts.getValue("path");
                    String tmppath = atts.getValue("tmppath");
                    if (tmppath != null) {
                        File tmpFile = new File(tmppath);
                        // only the temp files written by checkoutTaskObjectPhase1 are accepted
                        File tmpDir = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
                        // The file is accepted only if its name has the prefix used by
                        // checkoutTaskObjectPhase1 and its canonical parent is the canonical temp
                        // dir; otherwise the element is ignored.
                        if (tmpFile.getName().startsWith("checkouttsk-")
                                && tmpDir.equals(tmpFile.getCanonicalFile().getParentFile())) {
                            FileInputStream fis = new FileInputStream(tmpFile);
                            // The whole file is read into memory, and readFully throws if fewer
                            // bytes are available than its length.
                            int len = (int) tmpFile.length();
                            byte[] buf = new byte[len];
                            try {
                                new DataInputStream(fis).readFully(buf);
                            } finally {
                                fis.close();
                            }
                            // Deleted once read, so a task file is consumed only once.
                            tmpFile.delete();
                            ZipEntry ze = new ZipEntry(path);
                            ze.setTime(System.currentTimeMillis());
                            ze.setExtra(new byte[]{1}); // meaning for studio:
                            // create empty tsk to
                            // signal checkout and
                            // initial setup
                            zip.putNextEntry(ze);
                            zip.write(buf, 0, buf.length);
                            zip.closeEntry();
                            checkout2Count++;
                        }
                    }
                }
            } catch (Exception ex) {
                log.error("start el.:" + ex);
                if (!(ex instanceof SAXException))
                    exception = ex;
            }
            // Raised even after a failure, so the depth stays matched with endElement.
            st++;
        }

        public void endElement(String namespaceURI, String localName,
                               String qName) {
            st--;
        }
    }

    /**
     * Resolves the task to its story and correlated items. The reply lists the story as writable,
     * a <task> element when x-taskdir is sent, and each correlated object as read-only.
     */
    protected void checkoutTaskObjectPhase1(String taskloid) throws Exception {
        PglTaskImpl.TaskData taskData = PglTaskImpl.getTaskDataAndStory(taskloid, db, siteConfig, true);
        EomDbObject obj = taskData.getStoryObject();

        ObjectInfo oi = obj.getInfo();
        if (oi.locker.length() > 0 && !oi.locker.equals(db.getUserName())) {
            log.error("obj locker: " + oi.locker + ", session user: "
                    + db.getUserName());
            throw new LockedException(obj.getPath(), oi.locker);
        }
        FileVersion lastv = FileVersionHelper.narrow(obj.getFile()
                .get_last_version());
        int lastvModified = lastv.get_creation_time();
        StringBuffer sb = phase1sb = new StringBuffer();
        sb.append("<fa>");
        boolean includeHyperlinks;
        String s;
        includeHyperlinks = ((s = req.getHeader("x-emIncludeHyperlinks")) != null && s.equals("1"));
        addObj(obj, false, sb, includeHyperlinks);
        CorrelationItem[] cia = taskData.getCorrelationItems();
        String taskdir = req.getHeader("x-taskdir");
        // No separator is added, so taskdir "tasks/" and loid "123" give "tasks/123.tsk".
        if (taskdir != null) {
            log.debug("@======= taskdir: " + taskdir);
            SystemMetadata sm = taskData.getTaskSystemMetadata();
            // The task metadata records the story path and, under correlatedFiles, one file prop
            // per correlated item.
            sm.setProp(null, "storyFile", obj.getPath());
            if (cia != null && cia.length > 0) {
                Node parent = sm
                        .getNode(null, "correlatedFiles", true);
                for (int j = 0; j < cia.length; j++) {
                    sm.addProp(parent, "file", Utils.pathToString(FileSystemObjectHelper.narrow(cia[j].correlation_info.object_item.reference).get_path()));
                }
            }
            byte[] buf = sm.toByteArray();
            // the task data goes to a temp file, picked up again by checkout2
            // through the <task> element
            File tmpfile = File.createTempFile("checkouttsk-", null);
            // Removed at JVM exit if checkout2 never consumes it.
            tmpfile.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(tmpfile);
            fos.write(buf);
            fos.close();
            String tp = taskdir + taskloid + ".tsk";
            sb.append("<task path='");
            Xml.appendXmlAttributeValue(sb, tp, '\'');
            sb.append("' tmppath='");
            Xml.appendXmlAttributeValue(sb, tmpfile.getPath(), '\'');
            sb.append("'/>");
        }
        if (cia != null && cia.length > 0) {
            for (int j = 0; j < cia.length; j++) {
                // Marked read-only, so no lock check is made here and checkout2 will not check
                // them out.
                addObj(new EomDbObject(db, cia[j].correlation_info.object_item), true, sb, includeHyperlinks);
            }
        }
        sb.append("</fa>");
        res.setContentType("application/xml");
        os.write(sb.toString().getBytes("UTF-8"));
        os.flush();
        os.close();
    }

    /**
     * Appends one <f> entry for obj, with ro when readOnly, and then either geometry or the
     * entries of its hyperlinks.
     */
    protected void addObj(EomDbObject obj, boolean readOnly, StringBuffer sb,
                          boolean includeHyperlinks) throws Exception {

        ObjectInfo oi = obj.getInfo();
        // Only writable objects fail when another user holds the lock.
        if (!readOnly && oi.locker.length() > 0
                && !oi.locker.equals(db.getUserName())) {
            log.error("obj locker: " + oi.locker + ", session user: "
                    + db.getUserName());
            throw new LockedException(obj.getPath(), oi.locker);
        }
        FileVersion lastv = FileVersionHelper.narrow(obj.getFile()
                .get_last_version());
        int lastvModified = lastv.get_creation_time();
        sb.append("<f ts='");
        sb.append(lastvModified);
        sb.append("' path='");
        String path = null;
        Xml.appendXmlAttributeValue(sb, path = obj.getPath(), '\'');
        if (readOnly) {
            sb.append("' ro='");
        }
        sb.append("'/>");

        ObjectInfo info = obj.getInfo();
        if ("InCopyDocument".equals(info.type)) {
            addInCopyGeometry(obj, sb);
        } else {
            if (includeHyperlinks) {
                if (info.size > 0) { // no proxies, linked objects, fixed links etc...
                    // assuming at the beginning only XML files have hyperlinks
                    if (Util.isXml(path)) {
                        EOM.File f = obj.getFile();
                        ReadFormat content;
                        // if object never released readlastreleasedversion rises exception
                        try {
                            FileVersion v = FileVersionHelper.narrow(db.getLastReleasedVersion(f, null));
                            content = v;
                        } catch (ObjectNotFound ex) {
                            // using internal object
                            content = f;
                        }

                        byte[] buf = content.read_all();
                        if (buf.length > 0) {
                            InputSource is = new InputSource(new ByteArrayInputStream(buf));
                            is.setSystemId(path);
                            try {
                                EmHyperlinksConverter.processHyperlinks(is, new EomEntityResolver(db), null, this);
                            } catch (Exception ex) {
                                log.error(path + " process hyperlinks: " + ex);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Lists RT_PRINT_PAGE_LINKED relationships and, for the first related object of the matching
     * type, appends a geometry entry whose path is this object's path and whose dbpath is the
     * linked document. ts comes from the linked document's last released version, or from its last
     * version if it was never released.
     */
    protected void addInCopyGeometry(EomDbObject obj, StringBuffer sb)
            throws Exception {
        String incdpath;

        RelationshipAdmin rela = db.getRelationshipAdmin();
        ObjectRoleExItemsHolder h = new ObjectRoleExItemsHolder();
        ObjectRoleExItemIteratorHolder ith = new ObjectRoleExItemIteratorHolder();
        rela.list_ex(obj.getEomObject(), RT_PRINT_PAGE_LINKED, "*",
                1,
                h,
                ith);
        // Walks the first batch and the remote iterator together; destroy in finally releases the
        // iterator even when the walk throws.
        EomIterator it = new EomIterator(h, ith);
        try {
            while (it.hasNext()) {
                // only the first linked InDesign document is used
                ObjectRoleExItem orexi = (ObjectRoleExItem) it.next();
                if (!"InDesignDocument".equals(orexi.object_item.info.type))
                    continue;
                EOM.File f;
                String inddpath = Utils.pathToString(
                        (f = FileHelper.narrow(orexi.object_item.reference))
                                .get_path());
                FileVersion lastv;
                // if object never released readlastreleasedversion rises exception
                try {
                    lastv = FileVersionHelper.narrow(db
                            .getLastReleasedVersion(f, null));
                } catch (ObjectNotFound ex) {
                    // using the last version
                    lastv = FileVersionHelper.narrow(f.get_last_version());
                }
                int lastvModified = lastv.get_creation_time();
                String geompath = incdpath = obj.getPath();
                sb.append("<f ts='");
                sb.append(lastvModified);
                sb.append("' path='");
                Xml.appendXmlAttributeValue(sb, geompath, '\'');
                sb.append("' dbpath='");
                Xml.appendXmlAttributeValue(sb, inddpath, '\'');
                sb.append("' geom='");
                // geom and ro together make checkout2 skip the check out and fetch .geo and .pgl
                // only when dnl is set.
                sb.append("' ro='");
                sb.append("'/>");
                break;
            }
        } finally {
            it.destroy();
        }
    }
}
