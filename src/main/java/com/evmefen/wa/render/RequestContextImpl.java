/*
 * Holds the state of one render or publication request: the servlet request and response, the
 * publication context, the database helper, the configuration, the request interpreter and the URL
 * generator. A linked stack tracks the current web object and zone. The constructor seeds that
 * stack with the interpreter's object, and callers push and pop around nested renders. Objects
 * looked up by id are cached for the life of the context, and destination paths published so far
 * are kept so needsPublication can skip repeats unless forcedPub is set. The static helpers
 * downcast a RequestContext and delegate to the instance methods, returning a fixed default for
 * any other implementation. The publish, embargo and move methods resolve a destination by name
 * and fall back to the interpreter's destination when the name is empty or unresolved.
 */
package com.evmefen.wa.render;

import EOM.InvalidPath;
import EOM.ObjectNotFound;
import EOM.PermissionDenied;
import EOM.RepositoryError;

import com.evmefen.css.PageAccessories;
import com.evmefen.print.pxp.PxpShape;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.StringUtil;
import com.evmefen.wa.util.URI;

import elnetor.CurrentObject;
import elnetor.FileTransfer;
import elnetor.FileTransferMethod;
import elnetor.FtpFileTransfer;
import elnetor.ProxyFileTransfer;
import elnetor.PubContext;
import elnetor.PublishServletBase;
import elnetor.XslExt;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * RequestContextImpl
 */
public class RequestContextImpl implements RequestContext, Log {
    /**
     * One logger is shared by every instance and by the static helpers; the Log interface methods
     * below forward to it unchanged.
     */
    final static Logger log = Logger.getLogger("rctx");
    final static boolean TRACE = false;
    public static final String ATTR_NAME = "com.evmefen.wa.render.renderContext";
    HttpServletRequest req;
    HttpServletResponse res;
    /**
     * req, res and pubc are set only by the servlet constructor; a context built from the db
     * helper alone keeps them null, so every method guarded on pubc returns its null, false or
     * no-op result.
     */
    PubContext pubc;

    // EomDbHelper
    EomDbHelperImpl dbh;
    Configuration configuration;
    /**
     * Refers to the same object as configuration when that object is a ConfigurationImpl, giving
     * access to its elnetor config field.
     */
    ConfigurationImpl configurationImpl;
    RequestInterpreter requestInterpreter;
    URLGenerator urlGenerator;
    String templateName;
    /**
     * Stack
     */
    static class Stack {
        /**
         * Each push creates a new head node pointing at the previous one, so existing nodes are
         * never modified and pop only has to move the head pointer.
         */
        Stack next;    //  stack
        WebObjectImpl webObject;      //  current object
        WebZone webZone;             //  current webzone

        /**
         * Entries pushed without a zone have a null webZone, so getCurrentZone returns null for
         * them even when an entry lower in the stack has a zone.
         */
        Stack(Stack next, WebObjectImpl wo) {
            this.next = next;
            this.webObject = wo;
        }

        Stack(Stack next, WebObjectImpl wo, WebZone webZone) {
            this.next = next;
            this.webObject = wo;
            this.webZone = webZone;
        }
    }
    /**
     * Head of the stack; null means empty, and in that case pop, top, getCurrentObject and
     * getCurrentZone all return null.
     */
    Stack stack = null;
    /**
     * Created on first lookup. It maps the objid string exactly as passed to the WebObject built
     * for it, so a path and a uuid for the same object are cached as two separate entries.
     */
    Map cachedwo;
    /**
     * Created on first setPublished; only the presence of a destination path as a key is checked.
     */
    Map published;
    /**
     * When true, needsPublication answers true for every path and ignores the published map.
     */
    boolean forcedPub;
    /**
     * Taken from the PubContext in the servlet constructor; otherwise it is created on the first
     * setAttribute.
     */
    Map<String, Object> attributeMap;

    /**
     * Constructor
     */
    public RequestContextImpl(
        HttpServletRequest req,
        HttpServletResponse res,
        PubContext pubc,
        Configuration configuration,
        RequestInterpreter requestInterpreter,
        URLGenerator urlGenerator
    ) throws PermissionDenied, ObjectNotFound, RepositoryError, InvalidPath, Exception {
        // The delegated constructor runs first and pushes the interpreter's object while pubc is
        // still null; req, res and pubc are filled in only afterwards.
        this(pubc.dbh, configuration, requestInterpreter, urlGenerator);
        this.req = req;
        this.res = res;
        this.pubc = pubc;
        // If the PubContext supplies no map, getAttribute and removeAttribute return null until
        // setAttribute creates one.
        this.attributeMap = pubc.getAttributeMap();
    }

    /**
     * Constructor
     */
    public RequestContextImpl(
		EomDbHelperImpl dbh,
        Configuration configuration,
        RequestInterpreter requestInterpreter,
        URLGenerator urlGenerator
    ) throws PermissionDenied, ObjectNotFound, RepositoryError, InvalidPath, Exception {
        this.dbh = dbh;
        this.configuration = configuration;
        // For any other configuration type configurationImpl stays null. getElnetorDestination,
        // the publish methods, embargo checks and file moves then do nothing and return null or
        // false.
        if (configuration instanceof ConfigurationImpl)
            this.configurationImpl = (ConfigurationImpl)configuration;
        this.requestInterpreter = requestInterpreter;
        this.urlGenerator = urlGenerator;
        // push current object
        WebObjectImpl wo;
        // The interpreter's object is pushed only when both the interpreter and its object are
        // non-null; the cast requires a WebObjectImpl.
        if (requestInterpreter != null
            && (wo = (WebObjectImpl)requestInterpreter.getWebObject()) != null) {
            push(wo);
        }
    }

    /** {@inheritDoc} */
    @Override
    public Object setAttribute(String name, Object value) {
        // The map is created lazily; put returns the previous value for the name, or null when
        // there was none.
        if (attributeMap == null)
            attributeMap = new HashMap<String,Object>();
        return attributeMap.put(name, value);
    }

    /** {@inheritDoc} */
    @Override
    public Object getAttribute(String name) {
        // Before any attribute has been set, lookups return null rather than failing.
        if (attributeMap != null)
            return attributeMap.get(name);
        return null;
    }
    /** {@inheritDoc} */
    @Override
    public Object removeAttribute(String name) {
        if (attributeMap != null)
            return attributeMap.remove(name);
        return null;
    }

    /**
     * Push current WebObject
     */
    public void push(WebObject wo, WebZone webZone) {
        // The cast means only WebObjectImpl instances can be pushed; any other WebObject
        // implementation fails with ClassCastException.
        stack = new Stack(stack, (WebObjectImpl)wo, webZone);
    }

    public void push(WebObject wo) {
        stack = new Stack(stack, (WebObjectImpl)wo);
    }

    /**
     * Chosen by the compiler when the argument is already typed as WebObjectImpl, so no cast is
     * needed.
     */
    public void push(WebObjectImpl wo) {
        stack = new Stack(stack, wo);
    }

    /**
     * Pop current WebObject
     */
    public WebObjectImpl pop() {
        // Only the object is returned, and the zone of the removed entry is discarded. For
        // example, after push(A) and push(B, Z), pop returns B, top returns A, and getCurrentZone
        // returns null.
        if (stack != null) {
            Stack s = stack;
            stack = stack.next;
            return s.webObject;
        }
        return null;
    }

    /**
     * Return current WebObject (or null)
     */
    public WebObjectImpl top() {
        if (stack != null)
            return stack.webObject;
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    /** {@inheritDoc} */
    @Override
    public String getTemplateName() {
        return templateName;
    }

    public PubContext getPubContext() {
        return pubc;
    }

    /** {@inheritDoc} */
    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    public ConfigurationImpl getConfigurationImpl() {
        return configurationImpl;
    }

    /** {@inheritDoc} */
    @Override
    public EomDbHelper getEomDbHelper() {
        return dbh;
    }

    /** {@inheritDoc} */
    @Override
    public EomDbHelperImpl getEomDbHelperImpl() {
        return dbh;
    }

    /**
     * Return underlying EomDb
     */
    public EomDb getEomDb() {
        // Reads eomDb directly from the helper, so a helper must have been supplied to the
        // constructor.
        return dbh.eomDb;
    }

    /** {@inheritDoc} */
    @Override
    public RequestInterpreter getRequestInterpreter() {
        return requestInterpreter;
    }

    /** {@inheritDoc} */
    @Override
    public URLGenerator getURLGenerator() {
        return urlGenerator;
    }

    /** {@inheritDoc} */
    @Override
    public Destination getDestination() {
        if (configuration != null
            && requestInterpreter != null) {
            // The destination name comes from the interpreter and is looked up in the public
            // Configuration; null is returned when either one is missing.
            return configuration.getDestination(requestInterpreter.getDestinationName());
        }
        return null;
    }

    public elnetor.Destination getElnetorDestination() {
        if (configurationImpl != null
            && configurationImpl.config != null
            && requestInterpreter != null) {
            // The same name is looked up in the elnetor config; this is the default destination
            // that the publish, embargo and move methods fall back to.
            return configurationImpl.config.getDestination(requestInterpreter.getDestinationName());
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public WebObject getCurrentObject() {
        if (stack != null)
            return stack.webObject;
        return null;
    }

    /**
     * Return current WebZone (or null)
     */
    public WebZone getCurrentZone() {
        // Only the top entry is consulted; the stack is not searched downward for the nearest
        // zone.
        if (stack != null)
            return stack.webZone;
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public Log getLog() {
        // The context itself serves as its log, so messages reach the shared rctx logger.
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public void fatal(Object message) {
        log.fatal(message);
    }

    /** {@inheritDoc} */
    @Override
    public void error(Object message) {
        log.error(message);
    }

    /** {@inheritDoc} */
    @Override
    public void warn(Object message) {
        log.warn(message);
    }

    /** {@inheritDoc} */
    @Override
    public void info(Object message) {
        log.info(message);
    }

    /** {@inheritDoc} */
    @Override
    public void debug(Object message) {
        log.debug(message);
    }

    /** {@inheritDoc} */
    @Override
    public Document getFilteredDocument() throws Exception {
        WebObject wo = getCurrentObject();
        if (wo != null) {
            String channels = null;
            PageAccessories pgacc = null;
            // With no resolvable destination, both channels and page accessories stay null and the
            // object filters without them.
            elnetor.Destination dest = getElnetorDestination();
            if (dest != null) {
                channels = dest.channels;
                // Page accessories are loaded from the database on every call; nothing here caches
                // them.
                pgacc = dest.getPageAccessories(dbh.eomDb);
            }
            return wo.getFilteredDocument(channels, pgacc);
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public Document getMetadataAndFilteredContent() throws Exception {
        WebObject wo = getCurrentObject();
        if (wo != null) {
            String channels = null;
            PageAccessories pgacc = null;
            elnetor.Destination dest = getElnetorDestination();
            if (dest != null) {
                channels = dest.channels;
                pgacc = dest.getPageAccessories(dbh.eomDb);
            }
            // Same destination handling as getFilteredDocument, but the object also returns its
            // metadata along with the filtered content.
            return wo.getMetadataAndFilteredContent(channels, pgacc);
        }
        return null;
    }


    /**
     * Return web object namely
     */
    public static WebObject getWebObject(RequestContext rctx, String objid) {
        // Returns null for RequestContext implementations other than this one.
        if (rctx instanceof RequestContextImpl)
            return ((RequestContextImpl)rctx).getWebObject(objid);
        return null;
    }

    public WebObject getWebObject(String objid) {
        // A lookup needs a PubContext and a non-empty id; otherwise the method drops to the error
        // log and returns null.
        if (pubc != null && objid != null && objid.length() > 0) {
            //  update cache
            if (cachedwo == null) {
                cachedwo = new HashMap();
            }
            // A cache hit skips the database entirely; failed lookups are never cached, so the
            // next call with the same id retries.
            WebObject wo = (WebObject)cachedwo.get(objid);
            if (wo != null) {
                return wo;
            }
            try {
                EomDbObject o;
                // The form of the id selects the lookup: a leading '/' is a repository path, any
                // '.' means a serialised loid, and anything else is a uuid. For example,
                // "/site/a.xml" is treated as a path because the first test wins despite its dot.
                if (objid.charAt(0) == '/') {
                    o = new EomDbObject(pubc.eomDb, objid, true);
                }
                else
                if (objid.indexOf('.') >= 0) {
                    o = new EomDbObject(pubc.eomDb, EomDb.deserialiseLoid(objid));
                }
                else
                    o = pubc.eomDb.getEomDbObjectByUuid(objid);
                // Invalid objects return null and are not cached.
                if (!o.isValidFileSystemObject()) {
                    log.error("invalid db filesystem object: " + objid);
                    return null;
                }
                // The lookup uses pubc.eomDb, while the new WebObjectImpl is bound to the dbh
                // helper of this context.
                wo = new WebObjectImpl(dbh, o);
                cachedwo.put(objid, wo);
                if (log.isDebugEnabled())
                    log.debug("getWebObject: " + objid + ", path: " + wo.getPath());
            }
            catch (Exception ex) {
                log.error("getWebObject: " + ex);
            }
            // After an exception this is null if the failure happened before construction; if it
            // came after, for example in the debug log, the object is returned anyway.
            return wo;
        }
        log.error("getWebObject: not found: " + objid);
        return null;
    }

    public boolean schedulePublication(EomDbObject obj,
        Map<String, String> pubheaders, boolean keepInputHeaders, Date startDate)
        throws RepositoryError, PermissionDenied {
        if (pubc != null) {
            // Without a PubContext nothing is scheduled and false is returned.
            return pubc.schedulePublication(obj, pubheaders, keepInputHeaders, startDate);
        }
        return false;
    }

    /**
     * Publish WebObject
     */
    public static void publishObject(RequestContext rctx, WebObject wo, String destname) {
        // Static form for callers holding only the interface; it never forces publication.
        if (rctx instanceof RequestContextImpl)
            ((RequestContextImpl)rctx).publishObject(wo, destname, false);
    }

    public static void publishObject(RequestContext rctx, WebObject wo, String destname, boolean forcedPublication) {
        if (rctx instanceof RequestContextImpl)
            ((RequestContextImpl)rctx).publishObject(wo, destname, forcedPublication);
    }

    public void publishObject(WebObject wo, String destname) {
        publishObject(wo, destname, false);
    }

    public void publishObject(WebObject wo, String destname, boolean forcedPublication) {
        // Nothing happens unless an object, an elnetor config and a PubContext are all present; no
        // exception and no log entry result from a missing precondition.
        if (wo != null
            && configurationImpl != null
            && configurationImpl.config != null
            && pubc != null) {
            try {
                elnetor.Destination dest = null;
                if (destname != null && destname.length() > 0) {
                    dest = configurationImpl.config.getDestination(destname);
                }
                //  use default destination when no destination is specified or destination not found
                if (dest == null) {
                    dest = getElnetorDestination();
                }
                if (dest != null) {
                    // The queued entry carries the object's database handle, its repository path
                    // and the resolved destination; it is handed to the PubContext rather than
                    // published inline.
                    XslExt.Queued queued = new XslExt.Queued(wo.getEomDbObject(), wo.getPath(), dest, null);
                    // The forced flag is passed through to the PubContext unchanged.
                    pubc.publishQueued(queued, forcedPublication);
                }
                else
                    log.error("destination not found: " + destname);
            }
            catch (RuntimeException ex) {
                // Runtime exceptions propagate to the caller, while checked exceptions from lookup
                // or queueing are only logged.
                throw ex;
            }
            catch (Exception ex) {
                log.error("publishObject: ", ex);
            }
        }
    }

    public static void publishObjectWithPath(RequestContext rctx, WebObject wo,
        String destname, String objectOutputPath) {
        if (rctx instanceof RequestContextImpl)
            ((RequestContextImpl)rctx).publishObject(wo, destname, objectOutputPath);
    }

    /**
     * Same as publishObject, except that the queued entry gets an explicit output path and goes
     * through the PubContext's one-argument publishQueued.
     */
    public void publishObject(WebObject wo,
        String destname, String objectOutputPath) {
        if (wo != null
            && configurationImpl != null
            && configurationImpl.config != null
            && pubc != null) {
            try {
                elnetor.Destination dest = null;
                if (destname != null && destname.length() > 0) {
                    dest = configurationImpl.config.getDestination(destname);
                }
                //  use default destination when no destination is specified or destination not found
                if (dest == null) {
                    dest = getElnetorDestination();
                }
                if (dest != null) {
                    XslExt.Queued queued = new XslExt.Queued(wo.getEomDbObject(), wo.getPath(), dest, null);
                    // Sets the output path on the queued entry before queueing; null or empty
                    // values are passed through unchecked.
                    queued.setOutputPath(objectOutputPath);
                    pubc.publishQueued(queued);
                }
                else
                    log.error("destination not found: " + destname);
            }
            catch (RuntimeException ex) {
                throw ex;
            }
            catch (Exception ex) {
                log.error("publishObject: ", ex);
            }
        }
    }

    /**
     * Publish local file.
     */
    public static void publishLocalFile(RequestContext rctx, File localFile,
        String outputPath, String destinationName) {
        if (rctx instanceof RequestContextImpl)
            ((RequestContextImpl)rctx).publishLocalFile(localFile, outputPath, destinationName);
    }

    /**
     * Copies a file from local disk to the destination through its file transfer, without any
     * repository object.
     */
    public void publishLocalFile(File localFile, String outputPath,
        String destinationName) {
        if (configurationImpl != null
            && configurationImpl.config != null
            && pubc != null) {
            try {
                elnetor.Destination dest = null;
                if (destinationName != null && destinationName.length() > 0) {
                    dest = configurationImpl.config.getDestination(destinationName);
                }
                //  use default destination when no destination is specified or destination not found
                if (dest == null) {
                    dest = getElnetorDestination();
                }
                if (dest != null) {
                    // Both a file and a non-empty output path are needed; otherwise the else
                    // branch logs each missing piece, and both messages appear if both are
                    // missing.
                    if (localFile != null && outputPath != null && outputPath.length() > 0) {
                        FileTransfer ft = dest.createFileTransfer(outputPath, true, null, getPubContext());
                        // The order is connect, then open, then write, then close; if connect
                        // fails nothing is opened or written.
                        if (ft.connect()) {
                            FileInputStream is = null;
                            try {
                                if (ft.open()) {
                                    is = new FileInputStream(localFile);
                                    // Copies the file in chunks of at most 64000 bytes until read
                                    // returns -1 at end of file.
                                    byte buf[] = new byte[64000];
                                    int len;
                                    while ((len = is.read(buf)) > 0) {
                                        ft.write(buf, 0, len);
                                    }
                                    // close is reached only when every write succeeds; after an
                                    // exception it is skipped, though disconnect still runs in the
                                    // finally block.
                                    ft.close();
                                }
                                else
                                    log.error("cannot open: " + outputPath);
                            }
                            catch (Exception ex) {
                                log.error("publishLocalFile: ", ex);
                            }
                            finally {
                                // The transfer is disconnected before the input stream is closed;
                                // an IOException from is.close escapes to the outer catch and is
                                // logged.
                                ft.disconnect();
                                if (is != null)
                                    is.close();
                            }
                            // Proxy transfers are queued on the destination after the attempt,
                            // outside the inner try, so this also happens when writing failed.
                            if (ft instanceof ProxyFileTransfer) {
                                dest.queueFileTransfer(((ProxyFileTransfer) ft));
                            }
                        }
                        else
                            log.error("cannot connect: " + outputPath);
                    }
                    else {
                        if (localFile == null)
                            log.error("null local file");
                        if (outputPath == null || outputPath.length() == 0)
                            log.error("no output path");
                    }
                }
                else
                    log.error("destination not found: " + destinationName);
            }
            catch (Exception ex) {
                log.error("publishLocalFile: ", ex);
            }
        }
    }

    /**
     * Destination
     */
    public static String resolveDestinationPath(RequestContext rctx, WebObject wo)
        throws PermissionDenied, RepositoryError, elnetor.SkipObjectException,
        org.xml.sax.SAXException, java.io.IOException, StringUtil.Not_ISO_8859_1_String {
        // There are three outcomes: the path, null after a logged exception, or "" for other
        // RequestContext implementations.
        if (rctx instanceof RequestContextImpl) {
            try {
                return ((RequestContextImpl)rctx).resolveDestinationPath(wo);
            }
            catch (Exception ex) {
                log.error("resolveDestinationPath", ex);
                return null;
            }
        }
        return "";
    }

    public String resolveDestinationPath(WebObject wo)
        throws PermissionDenied, RepositoryError, elnetor.SkipObjectException,
        org.xml.sax.SAXException, java.io.IOException, StringUtil.Not_ISO_8859_1_String {
        // This reads the PubContext's own destination rather than the interpreter's, so the
        // context must have been built with a PubContext whose dest is set; a null object gives
        // "".
        if (wo != null)
            return pubc.dest.getObjectDestinationPath(wo);
        return "";
    }

    /**
     * Destination
     */
    public static String resolveDestinationPathWithId(RequestContext rctx, WebObject wo, String id)
        throws PermissionDenied, RepositoryError, elnetor.SkipObjectException,
        org.xml.sax.SAXException, java.io.IOException, StringUtil.Not_ISO_8859_1_String {
        if (rctx instanceof RequestContextImpl) {
            try {
                // As with resolveDestinationPath, errors are logged and turned into null.
                return ((RequestContextImpl)rctx).resolveDestinationPathWithId(wo, id);
            }
            catch (Exception ex) {
                log.error("resolveDestinationPathWithId", ex);
                return null;
            }
        }
        return "";
    }

    public String resolveDestinationPathWithId(WebObject wo, String id)
        throws PermissionDenied, RepositoryError, elnetor.SkipObjectException,
        org.xml.sax.SAXException, java.io.IOException, StringUtil.Not_ISO_8859_1_String {
        // The id is passed to the PubContext destination, which builds the path for that content
        // id.
        if (wo != null)
            return pubc.dest.getObjectDestinationPath(wo, id);
        return "";
    }

    /**
     * Full version of Destination URL
     */
    public static String resolveDestinationUrl(RequestContext rctx, WebObject wo, boolean absolute)
        throws PermissionDenied, RepositoryError, elnetor.SkipObjectException,
        org.xml.sax.SAXException, java.io.IOException, StringUtil.Not_ISO_8859_1_String {
        if (rctx instanceof RequestContextImpl) {
            try {
                return ((RequestContextImpl)rctx).resolveDestinationUrl(wo, absolute);
            }
            catch (Exception ex) {
                log.error("resolveDestinationUrl", ex);
                return null;
            }
        }
        return "";
    }

    public String resolveDestinationUrl(WebObject wo, boolean absolute)
        throws PermissionDenied, RepositoryError, elnetor.SkipObjectException,
        org.xml.sax.SAXException, java.io.IOException, StringUtil.Not_ISO_8859_1_String {
        String s = null;
        // Passes a null content id; a null URL from the destination is turned into "", so callers
        // never receive null from this instance method.
        if (wo != null && (s = pubc.dest.getObjectDestinationUrl(wo, null, absolute)) != null)
                return s;
        return "";
    }
    /**
     * Full version of Destination URL, with content id.
     */
    public static String resolveDestinationUrlWithId(RequestContext rctx, WebObject wo, boolean absolute, String contentId)
        throws PermissionDenied, RepositoryError, elnetor.SkipObjectException,
        org.xml.sax.SAXException, java.io.IOException, StringUtil.Not_ISO_8859_1_String {
        if (rctx instanceof RequestContextImpl) {
            // Unlike the other static resolvers, this one does not catch exceptions, so they
            // propagate to the caller.
            return ((RequestContextImpl)rctx).resolveDestinationUrlWithId(wo, absolute, contentId);
        }
        return "";
    }

    public String resolveDestinationUrlWithId(WebObject wo, boolean absolute, String contentId)
        throws PermissionDenied, RepositoryError, elnetor.SkipObjectException,
        org.xml.sax.SAXException, java.io.IOException, StringUtil.Not_ISO_8859_1_String {
        String s = null;
        // Same as resolveDestinationUrl, but with the caller's content id.
        if (wo != null && (s = pubc.dest.getObjectDestinationUrl(wo, contentId, absolute)) != null)
            return s;
        return "";
    }

    /**
     * Publish a format of an object to the given destination path.
     */
    public static void publishObjectFormat(RequestContext rctx, WebObject wo,
        String format, boolean isAlias, String destinationPath, String channel)
        throws PermissionDenied, RepositoryError {
        // The static overloads fill in null for the OS filter and the shape when those arguments
        // are not given.
        if (rctx instanceof RequestContextImpl)
            ((RequestContextImpl)rctx).publishObjectFormat(wo, format, isAlias, destinationPath, channel, null, null);
    }

    public static void publishObjectFormat(RequestContext rctx, WebObject wo,
        String format, boolean isAlias, String destinationPath, String channel,
        String osfilter[])
        throws PermissionDenied, RepositoryError {
        if (rctx instanceof RequestContextImpl)
            ((RequestContextImpl)rctx).publishObjectFormat(wo, format, isAlias, destinationPath, channel, osfilter, null);
    }

    public static void publishObjectFormat(RequestContext rctx, WebObject wo,
        String format, boolean isAlias, String destinationPath, String channel,
        String osfilter[], PxpShape shape)
        throws PermissionDenied, RepositoryError {
        if (rctx instanceof RequestContextImpl)
            ((RequestContextImpl)rctx).publishObjectFormat(wo, format, isAlias, destinationPath, channel, osfilter, shape);
    }

    public void publishObjectFormat(WebObject wo, String format, boolean isAlias,
        String destinationPath, String channel, String osfilter[], PxpShape shape)
        throws PermissionDenied, RepositoryError {
        if (wo != null && pubc != null) {
            // An empty format string is passed on as null, and the PubContext destination is used
            // as the target.
            PublishServletBase.publishObjectFormat(wo.getEomFile(),
                (!"".equals(format) ? format : null), isAlias, destinationPath, pubc.dest, pubc, osfilter, shape);
            // Records destinationPath after publishing, so later needsPublication calls for that
            // path return false unless forcedPub is set.
            setPublished(wo, destinationPath);
            // A null channel skips the ticket update, while an empty channel updates it with a
            // null channel.
            if (channel != null) {
                setWebPubTicket(wo, channel);
            }
        }
    }

    public static boolean needsPublication(RequestContext rctx, WebObject wo, String destinationPath) {
        if (rctx instanceof RequestContextImpl) {
            return ((RequestContextImpl)rctx).needsPublication(wo, destinationPath);
        }
        // Other implementations keep no record of published paths, so callers are told to publish.
        return true;
    }

    public boolean needsPublication(WebObject wo, String destinationPath) {
        // The object is ignored; the decision depends only on the destination path.
        return needsPublication(destinationPath);
    }

    public boolean needsPublication(String destinationPath) {
        if (forcedPub)
            return true;
        if (published != null) {
            // For example, after setPublished("news/a.html"), needsPublication("news/a.html") is
            // false while "news/b.html" is still true.
            return ! published.containsKey(destinationPath);
        }
        return true;
    }

    public static void setPublished(RequestContext rctx, WebObject wo, String destinationPath) {
        if (rctx instanceof RequestContextImpl) {
            ((RequestContextImpl)rctx).setPublished(wo, destinationPath);
        }
    }

    public void setPublished(WebObject wo, String destinationPath) {
        setPublished(destinationPath);
    }

    public void setPublished(String destinationPath) {
        if (published == null) {
            published = new HashMap();
        }
        // The path is stored as both key and value; a null path is accepted because HashMap allows
        // a null key.
        published.put( destinationPath, destinationPath );
    }

    public static void setWebPubTicket(RequestContext rctx, WebObject wo, String channel)
        throws PermissionDenied, RepositoryError {
        if (rctx instanceof RequestContextImpl) {
            ((RequestContextImpl)rctx).setWebPubTicket(wo, channel);
        }
    }

    public void setWebPubTicket(WebObject wo, String channel)
        throws PermissionDenied, RepositoryError {
        // Does nothing without an object and a PubContext.
        if (wo != null && pubc != null) {
            EomDbObject o = wo.getEomDbObject();
            CurrentObject cobj = new CurrentObject(o, o.getPath(), null, null, pubc);
            // The ticket is skipped only when the PubContext destination exists and has
            // noWebPubUsageTicket set; with no destination the ticket is still updated, and an
            // empty channel is sent as null.
            if (pubc.dest == null || ! pubc.dest.noWebPubUsageTicket)
                pubc.updateWebPubTicket(cobj, (!"".equals(channel) ? channel : null));
        }
    }

    public static void setForcedPub(RequestContext rctx, boolean fp) {
        if (rctx instanceof RequestContextImpl) {
            ((RequestContextImpl)rctx).forcedPub = fp;
        }
    }

    /**
     * Filter format with pxp script. Return null in case of error.
     */
    public static byte[] filterFormatWithScript(WebObject wo, String format, boolean isAlias, String osfilter[]) {
        try {
            // Any exception, including one caused by a null object, is logged and yields null.
            return wo.filterFormatWithScript(format, isAlias, osfilter);
        }
        catch (Exception ex) {
            log.error("filterFormatWithScript:" + ex);
        }
        return null;
    }

    /**
     * Full version of Destination Path for a specific destination
     */
    public static String resolveSpecificDestinationPath(RequestContext rctx, WebObject wo, String destname)
        throws PermissionDenied, RepositoryError, elnetor.SkipObjectException,
        org.xml.sax.SAXException, java.io.IOException, StringUtil.Not_ISO_8859_1_String {
        if (rctx instanceof RequestContextImpl)
            return ((RequestContextImpl)rctx).resolveSpecificDestinationPath(wo, destname);
        return "";
    }

    public String resolveSpecificDestinationPath(WebObject wo, String destname)
        throws PermissionDenied, RepositoryError, elnetor.SkipObjectException,
        org.xml.sax.SAXException, java.io.IOException, StringUtil.Not_ISO_8859_1_String {
        if (wo != null
            && configurationImpl != null
            && configurationImpl.config != null) {
            try {
                // Exceptions are caught below, including the NullPointerException raised when the
                // name is unknown and the lookup returns null; in that case the path falls back to
                // the PubContext destination.
                elnetor.Destination dest = configurationImpl.config.getDestination(destname);
                return dest.getObjectDestinationPath(wo);
            }
            catch (Exception ex) {
                return resolveDestinationPath(wo);
            }
        }
        return "";
    }

    /**
     * Full version of Destination URL
     */
    public static String resolveSpecificDestinationUrl(RequestContext rctx, WebObject wo, boolean absolute, String destname)
        throws PermissionDenied, RepositoryError, elnetor.SkipObjectException,
        org.xml.sax.SAXException, java.io.IOException, StringUtil.Not_ISO_8859_1_String {
        if (rctx instanceof RequestContextImpl)
            return ((RequestContextImpl)rctx).resolveSpecificDestinationUrl(wo, absolute, destname);
        return "";
    }

    public String resolveSpecificDestinationUrl(WebObject wo, boolean absolute, String destname)
        throws PermissionDenied, RepositoryError, elnetor.SkipObjectException,
        org.xml.sax.SAXException, java.io.IOException, StringUtil.Not_ISO_8859_1_String {
        if (wo != null
            && configurationImpl != null
            && configurationImpl.config != null) {
            try {
                elnetor.Destination dest = configurationImpl.config.getDestination(destname);
                String outputPath;
                // Here an unknown destination or an empty path gives "" directly instead of the
                // fallback.
                if (dest == null
                    || "".equals(outputPath = dest.getObjectDestinationPath(wo)))
                return "";
                URI u = new URI();
                u.setPath(outputPath);
                String op = u.toString();
                String destUrl;
                // The URL prefix comes from the PubContext destination, while hostUrl comes from
                // the named one. A '/' is inserted only for relative paths: with prefix "/site",
                // both "news/a.html" and "/news/a.html" become "/site/news/a.html". An empty
                // prefix leaves the path unchanged.
                if (pubc.dest.targetUrlPrefix.length() > 0
                    && op.length() > 0
                    && op.charAt(0) != '/') {
                    destUrl = pubc.dest.targetUrlPrefix
                        + '/'
                        + u.toString();
                }
                else
                    destUrl = pubc.dest.targetUrlPrefix
                        + u.toString();
                // The relative URL is returned when absolute is false or the named destination has
                // an empty host URL.
                if (! absolute || "".equals(dest.hostUrl))
                    return destUrl;
                try {
                    // The absolute form resolves the prefixed URL against hostUrl. If resolving
                    // fails, the relative URL is returned.
                    return new URI(destUrl).resolve(new URI(dest.hostUrl)).toString();
                }
                catch (Exception ex) {
                    return destUrl;
                }
            }
            catch (Exception ex) {
                // Any other failure in this block falls back to the URL from the PubContext
                // destination.
                return resolveDestinationUrl(wo, absolute);
            }
        }
        return "";
    }

    /**
     * Move remote file. Omitting destination name means
     * destination linked to webapp.
     */
    @Override
    public boolean fileTransferMove(String fromPath, String toPath,
        boolean tryRemove, String destinationName) throws Exception {
        // Unlike the publish methods, exceptions from the move itself are not caught here and
        // propagate to the caller.
        if (configurationImpl != null
            && configurationImpl.config != null
            && pubc != null) {
            elnetor.Destination dest = null;
            if (destinationName != null && destinationName.length() > 0) {
                dest = configurationImpl.config.getDestination(destinationName);
            }
            //  use default destination when no destination is specified or destination not found
            if (dest == null) {
                dest = getElnetorDestination();
            }
            if (dest != null) {
                // The transfer is created from the destination's FTP parameters with "/" as its
                // path, not through dest.createFileTransfer as in publishLocalFile.
                FileTransfer ft = FileTransferMethod.createFileTransfer("/", true, false, dest.ftpParams);
                if (ft.connect()) {
                    try {
                        // Both paths are resolved through the destination before the move, and the
                        // move's result is returned; disconnect runs in the finally block whether
                        // the move succeeds or throws.
                        return ft.move(dest.resolveFileTransferUrl(fromPath),
                            dest.resolveFileTransferUrl(toPath), tryRemove);
                    }
                    finally {
                        ft.disconnect();
                    }
                }
                else {
                    // When connect fails, the message depends on the transfer type: an FTP
                    // transfer logs "cannot connect", any other logs "not an FTP connection".
                    // Either way the method returns false.
                    if (ft instanceof FtpFileTransfer)
                        log.error("cannot connect");
                    else
                        log.error("not an FTP connection");
                }
            }
            else
                log.error("destination not found: " + destinationName);
        }
        return false;
    }

    /** Return true if this is a master publication */
    @Override
    public boolean isMasterPublication() {
        PubContext pc = getPubContext();
        if (pc != null) {
            // Without a PubContext, as in a context built from the db helper alone, this is false.
            return pc.isMaster();
        }
        return false;
    }

    /** Return true if this publication was scheduled */
    @Override
    public boolean isScheduledPublication() {
        PubContext pc = getPubContext();
        if (pc != null) {
            // Without a PubContext this is likewise false.
            return pc.isScheduled();
        }
        return false;
    }

    /**
     * Queue a message for the user. Return false when there is no publication context.
     */
    @Override
    public boolean queueUserMessage(String message) {
        PubContext pc = getPubContext();
        if (pc != null) {
            // The message is handed to the PubContext's info queue; how it reaches the user is
            // decided there.
            pc.queueInfo(message);
            return true;
        }
        return false;
    }

    /**
     * Return true if the object has an embargo on the destination at the
     * reference date (now when null). Errors are logged and give false.
     */
    public static boolean hasEmbargo(RequestContext rctx, WebObject wo, String destname, Date referenceDate) {
        if (rctx instanceof RequestContextImpl)
            return ((RequestContextImpl)rctx).hasEmbargo(wo, destname, referenceDate);
        // Other RequestContext implementations report no embargo.
        return false;
    }

    public boolean hasEmbargo(WebObject wo, String destname, Date referenceDate) {
        // When any precondition is missing, the method returns false without logging.
        if (wo != null
            && configurationImpl != null
            && configurationImpl.config != null
            && pubc != null) {
            try {
                elnetor.Destination dest = null;
                if (destname != null && destname.length() > 0) {
                    dest = configurationImpl.config.getDestination(destname);
                }
                //  use default destination when no destination is specified or destination not found
                if (dest == null) {
                    dest = getElnetorDestination();
                }
                if (dest != null) {
                    // A null date is replaced by the current time at the moment of the call.
                    if (referenceDate == null)
                        referenceDate = new Date();
                    // The embargo decision itself is made by the PubContext for the resolved
                    // destination.
                    return pubc.hasEmbargo(wo, dest, referenceDate);
                }
                else
                    log.error("destination not found: " + destname);
            }
            catch (RuntimeException ex) {
                // Runtime exceptions propagate, while checked ones are logged and the method
                // returns false.
                throw ex;
            }
            catch (Exception ex) {
                log.error("hasEmbargo: ", ex);
            }
        }
        return false;
    }
}
