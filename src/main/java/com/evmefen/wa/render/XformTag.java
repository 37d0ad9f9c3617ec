/*
 * Transforms the render request's current object with an XSL stylesheet and prints the result to
 * the page or stores it in a page variable. doStartTag reads the render context from request scope
 * and may publish the object as a linked object. It then resolves the stylesheet path and either
 * finds a cached transform result or creates a processor. doEndTag builds the input document (a
 * stored format, a channel-filtered story with web styles, or an empty document), appends the
 * object's metadata, transforms and caches. Without a processor it falls back to a preview helper
 * or a direct Xalan transform.
 */
package com.evmefen.wa.render;

import EOM.Format;

import com.evmefen.css.InternalStyles;
import com.evmefen.css.PageAccessories;
import com.evmefen.css.StyleConverterForWeb;
import com.evmefen.eom.story.ContentResolver;
import com.evmefen.eom.story.Story;
import com.evmefen.eom.story.StoryMerger;
import com.evmefen.wa.util.Dom;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.PropertyCache;
import com.evmefen.wa.util.PubChannel;
import com.evmefen.wa.util.SystemMetadata;
import com.evmefen.wa.util.URI;
import com.evmefen.wa.util.Xml;
import com.evmefen.xsl.XslProcessorFactoryXalan;
import com.evmefen.xsl.XslProcessorXalan;

import elnetor.AbortPublicationException;
import elnetor.CurrentObject;
import elnetor.PubContext;
import elnetor.XslExt;
import elnetor.XslProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;
import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import web.PreviewJspHelper;
import web.Xform;

/**
 * Implements the SAX ErrorHandler callbacks and passes itself to the Xalan factory created in the
 * web-mode branch of doEndTag.
 */
public class XformTag extends TagSupport implements Transformer, ErrorHandler {
    /* Log levels for if statements */
    private static final byte LL_NONE      = 0;
    private static final byte LL_ERROR     = 1;
    private static final byte LL_DEBUG     = 2;
    private static final byte LL_TRACE_ERROR = 3;
    private static final byte LL_TRACE     = 4;
    /* Log verbosity, change this constant (at compile time) to log more, or less */
    private static final byte LL = LL_DEBUG; 
    private static final boolean LOG_ERROR  = LL >= LL_ERROR;
    private static final boolean LOG_DEBUG  = LL >= LL_DEBUG;
    private static final boolean LOG_TRACE_ERROR  = LL >= LL_TRACE_ERROR;
    private static final boolean LOG_TRACE  = LL >= LL_TRACE;
    static final Logger log = Logger.getLogger("xformtag");
    private static final boolean USE_XFORM_CACHE = true;
    private static final String DEF_ENC = "ISO-8859-1";
    private static final String UTF8_ENC = "UTF-8";
    String format;
    String formatAlias;
    String versionNumber;
    String xslFileName;
    /**
     * When false, doStartTag keeps xslFileRealPath and xslFile from the previous use of this tag
     * instance instead of resolving them again.
     */
    boolean xslChanged;
    RequestContextImpl rctx;
    elnetor.Destination dest;
    PubContext pubc;
    XslProcessor elnetorXslProcessor;
    String xslFileRealPath;
    File xslFile;
    long xslLastModified;
    /**
     * Bytes read from the transform cache are UTF-8; bytes from a fresh transform are in the
     * processor's output encoding.
     */
    private byte[] xformResult;
    byte[] loidArray;
    /**
     * Validity time for the cache entry: the later of the object's and the stylesheet's
     * modification times.
     */
    long cacheLastModifed;
    /**
     * Starts true, but setChannels with a non-empty list and setFilterChannels both turn it off.
     */
    boolean useXformCache = USE_XFORM_CACHE;
    String channels;
    PubChannel[] pubChannels;
    String queuedVar;
    XslProcessorFactoryXalan xslProcessorFactory;
    WebObjectImpl co;
    Map params;
    private boolean filterChannels = true;
    private boolean ignoreAlternateContentItems;
    private boolean acceptMoreSpecificChannels;
    private boolean loadCslStyles;
    private String resultVar;
    private String restrictTo;
    private boolean startFailed;
    private PropertyCache propcache = new PropertyCache();

    public void setFormat(String format) {
        this.format = format;
    }

    public void setFormatAlias(String formatAlias) {
        this.formatAlias = formatAlias;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public void setUseXformCache(Boolean b) {
        // Stays false if channels were already set; a null Boolean fails on unboxing.
        useXformCache = b && channels == null;
    }

    public void setXslFile(String xslFile) {
        // Compares with the previous file name, so reusing the instance with the same stylesheet
        // skips path resolution in doStartTag.
        if (xslFileName != null && xslFileName.equals(xslFile))
            xslChanged = false;
        else
            xslChanged = true;
        xslFileName = xslFile;
    }

    public void setChannels(String channels) {
        this.channels = channels;
        acceptMoreSpecificChannels = false;
        if (channels == null || channels.length() == 0) {
            this.channels = null;
            pubChannels = null;
        }
        if (this.channels != null)
            useXformCache = false;
        if (this.channels != null) {
            // The regex also drops whitespace around each comma.
            String [] sa = this.channels.split("\\s*,\\s*");
            List<PubChannel> l = new ArrayList<PubChannel>();
            for (int i = 0; i < sa.length; i++) {
                String s = sa[i];
                // Empty entries and entries starting with '!' add no channel.
                if (s.length() <= 0 || s.charAt(0) == '!')
                    continue;
                // Returning the delimiters lets the loop read each '/' or '#' paired with the
                // token that follows it.
                StringTokenizer stok = new StringTokenizer(s, "/#", true);
                if (!stok.hasMoreTokens())
                    continue;
                String prod = stok.nextToken(), ed = null, z = null;
                while (stok.hasMoreTokens()) {
                    String sep = stok.nextToken();
                    // A trailing separator with nothing after it ends the entry.
                    if (!stok.hasMoreTokens())
                        break;
                    String tok = stok.nextToken();
                    // A "*" after either separator sets the flag and does not become the edition
                    // or zone.
                    if (tok.equals("*"))
                        acceptMoreSpecificChannels = true;
                    else if (sep.equals("/") && tok.length() > 0)
                        ed = tok;
                    else if (sep.equals("#") && tok.length() > 0)
                        z = tok;
                }
                l.add(new PubChannel(prod, ed, z));
            }
            pubChannels = new PubChannel[l.size()];
            l.toArray(pubChannels);
        }
    }

    public void setFilterChannels(Boolean b) {
        // A null Boolean fails on unboxing here; any explicit setting disables the transform
        // cache.
        filterChannels = b;
        useXformCache = false;
    }

    public void setQueuedVar(String queuedVar) {
        this.queuedVar = queuedVar;
        // An empty variable name counts as no name, so queued objects are not exported.
        if (queuedVar != null && queuedVar.length() == 0)
            this.queuedVar = null;
    }

    public void setResultVar(String resultVar) {
        this.resultVar = resultVar;
    }

    public void setRestrictTo(String restrictTo) {
        this.restrictTo = restrictTo;
    }

    public void setLoadCslStyles(Boolean b) {
        loadCslStyles = b.booleanValue();
    }

    /**
     * Clears per-use state first, because the instance may be reused. startFailed stays true on
     * every early return, so doEndTag then does nothing.
     */
    public int doStartTag() throws JspException {
        elnetorXslProcessor = null;
        xformResult = null;
        co = null;
        dest = null;
        params = null;
        startFailed = true;
        try {
            // A missing render context makes the next line throw; the general catch logs it and
            // skips the body.
            rctx = (RequestContextImpl)pageContext.getAttribute("com.evmefen.wa.render.renderContext", PageContext.REQUEST_SCOPE);
            dest = rctx.getElnetorDestination();
            EomDbObject dbobj;
            if ((co = (WebObjectImpl)rctx.getCurrentObject()) == null || (dbobj = co.getEomDbObject()) == null || !dbobj.isValid()) {
                log.error("no currentObject or invalid object found");
                return SKIP_BODY;
            }
            pubc = rctx.getPubContext();
            // Publishes the object as a linked object only during a publication with first-page
            // data and publishLinkedObjects set, and never when nested inside a QueryResultsTag.
            if (pubc != null && pubc.firstPageData != null && pubc.publishLinkedObjects) {
                boolean inq = false;
                for (Tag t = getParent(); t != null; t = t.getParent()) {
                    if (t instanceof QueryResultsTag) {
                        inq = true;
                        break;
                    }
                }
                if (!inq)
                    publishLinkedObject();
            }
            if (xslChanged) {
                xslFileRealPath = null;
                xslFile = null;
                ServletContext sc = pageContext.getServletContext();
                // A name of one character or less is not resolved, so it ends in the "not found"
                // error.
                if (xslFileName.length() > 1)
                    xslFileRealPath = sc.getRealPath(xslFileName);
                if (xslFileRealPath == null) {
                    log.error("xsl file " + xslFileName + " not found");
                    return SKIP_BODY;
                }
                // A File is kept only when the XSL or transform cache is in use; otherwise
                // xslLastModified is 0.
                if (dest != null && (dest.isXslCacheEnabled() || useXformCache))
                    xslFile = new File(xslFileRealPath);
            }
            if (xslFile != null)
                xslLastModified = xslFile.lastModified();
            else
                xslLastModified = 0;
            if (useXformCache && dest != null && dest.isTransformCacheEnabled()) {
                // check the xform cache
                loidArray = null;
                cacheLastModifed = 0;
                // Example: object modified at 1000 ms and stylesheet at 2000 ms gives a cache time
                // of 2000, so editing either one invalidates the entry.
                Date lastModified = co.obj.getLastModified();
                cacheLastModifed = lastModified.getTime();
                if (cacheLastModifed < xslLastModified)
                    cacheLastModifed = xslLastModified;
                // loidArray is kept so doEndTag can store the result under the same key.
                xformResult = dest.getCache().get(loidArray = co.obj.getLoidArray(), xslFileRealPath, cacheLastModifed);
            }
            // A processor is created only on a cache miss; without a destination none is created,
            // and doEndTag takes the web-mode branch.
            if (xformResult == null && dest != null)
                elnetorXslProcessor = dest.getXslProcessorFactory().createXslProcessor(xslFileRealPath, xslLastModified);
            else if (dest != null && log.isDebugEnabled())
                log.debug("found in cache: " + co.getPath());
        } catch (AbortPublicationException ex) {
            // Rethrown so the whole publication stops instead of skipping just this tag.
            throw ex;		
        } catch (Exception ex) {
            log.error("st: ", ex);
            return SKIP_BODY; 
        }
        startFailed = false;
        return EVAL_BODY_INCLUDE;
    }

    public int doEndTag() throws JspException {
        if (startFailed)
            return EVAL_PAGE;
        try {
            // Cached bytes are always decoded as UTF-8 because the store below converts them to
            // UTF-8.
            if (xformResult != null && resultVar != null)
                pageContext.setAttribute(resultVar, new String(xformResult, UTF8_ENC), PageContext.PAGE_SCOPE);
            else if (xformResult != null)
                pageContext.getOut().print(new String(xformResult, UTF8_ENC));
            else if (elnetorXslProcessor != null) {
                StyleConverterForWeb sconv = null;
                boolean isStory = co.isStory();
                Document doc = null;
                InternalStyles styles = null;
                // Non-story objects, and any object with format or formatAlias, use the named
                // format's content (format wins over the alias) or else an empty document.
                if (!isStory || format != null || formatAlias != null) {
                    DocumentBuilder db = Dom.getDocumentBuilderFactory().newDocumentBuilder();
                    if (format != null || formatAlias != null) {
                        byte[] buf = null;
                        EOM.File file = co.getEomFile();
                        Format fmt = null;
                        if (file != null && format != null) {
                            fmt = file.get_format(format);
                            if (fmt == null)
                                log.error("format not found: " + format);
                        } else if (file != null && formatAlias != null) {
                            fmt = file.get_format_with_alias(formatAlias);
                            if (fmt == null)
                                log.error("format alias not found: " + formatAlias);
                        }
                        if (fmt != null)
                            buf = fmt.read_all();
                        if (buf != null)
                            doc = db.parse(new ByteArrayInputStream(buf));
                    }
                    if ( doc == null)
                        doc = db.newDocument();
                } else { // story
                    final Story rootst;
                    final PubChannel[] pch;
                    final boolean ignoreAlternateContentItems, acceptMoreSpecificChannels;
                    // Channels set on the tag replace the destination's channels together with
                    // both flags.
                    if (pubChannels != null) {
                        pch = pubChannels;
                        ignoreAlternateContentItems = this.ignoreAlternateContentItems;
                        acceptMoreSpecificChannels = this.acceptMoreSpecificChannels;
                    } else {
                        pch = dest.getPubChannels();
                        ignoreAlternateContentItems = dest.ignoreAlternateContentItems;
                        acceptMoreSpecificChannels = dest.acceptMoreSpecificChannels;
                    }
                    if (filterChannels) {
                        rootst = co.getRootStory();
                        // In-memory, simple, or empty-folder stories are resolved from a deep copy
                        // of their content document; other stories are merged from their parts by
                        // StoryMerger.
                        if(co.isContentInMemory() || co.isSimpleStory() || (0 == co.getEomDbObject().getVirtualMetadata().getFolderSize())){
                            doc = co.getContentDocument();
                            if (doc != null) {
                                // Works on a clone so resolving channels does not alter the
                                // document held by co.
                                doc = (Document)doc.cloneNode(true);
                                ContentResolver cr = new ContentResolver(pch, ignoreAlternateContentItems, null);
                                cr.setAcceptMoreSpecificChannels(acceptMoreSpecificChannels);
                                cr.resolve(doc, new InternalStyles(doc, true), rootst);
                                doc = cr.getDocument();
                                styles = cr.getInternalStyles();
                            }
                        } else {
                            StoryMerger merged = new StoryMerger(rootst, false, false);
                            merged.mergeChannels(pch, ignoreAlternateContentItems, acceptMoreSpecificChannels, null, false);
                            doc = merged.getMergedDocument();
                            styles = merged.getInternalStyles();
                        }
                    } else {
                        doc = co.getContentDocument();
                        if (doc != null) {
                            doc = (Document)doc.cloneNode(true);
                            styles = new InternalStyles(doc, false);
                        }
                    }
                    // An empty fallback document gets no styles, so no style conversion runs.
                    if ( doc == null) {
                        doc = Dom.getDocumentBuilderFactory().newDocumentBuilder().newDocument();
                        styles = null;
                    }
                    // Converts internal styles to web CSS and writes them as style attributes;
                    // sconv is kept for the XslExt parameter.
                    if (styles != null) {
                        PageAccessories pgacc = dest.getPageAccessories(rctx.getEomDb());
                        if (pgacc == null && log != null)
                            log.warn("pageAccessories not configured, internal CSS properties not properly converted for web");
                        if (loadCslStyles)
                            styles.loadCslStyles(doc, propcache, rctx.getEomDb(), (pgacc != null ? pgacc.getStandardStylesCsl() : null));
                        styles = styles.convertForWeb(sconv = new StyleConverterForWeb(pgacc));
                        styles.toStyleAttribute(doc, pch, false);
                    }
                }
                Element docel;
                // Pruning runs before the metadata is appended, so the metadata is never removed
                // by restrictTo.
                if (restrictTo != null && (docel = doc.getDocumentElement()) != null)
                    restrictToXp(docel, restrictTo);
                // add doc metadata to main document
                Document dbmeta = co.getMetadata();
                Element docel1 = dbmeta.getDocumentElement();
                // Moves the metadata root into doc; if adoption is refused, a deep copy is used
                // instead. The finally block below moves it back, so co's metadata stays intact
                // for later calls.
                Node adopted = doc.adoptNode(docel1);
                Node c;
                if (adopted != null)
                    c = adopted;
                else
                    c = doc.importNode(docel1, true);
                Node p = doc.getDocumentElement();
                // A document without a root gets the metadata element as its root.
                if (p == null)
                    p = doc;
                p.appendChild(c);
                String path = co.getPath();
                XslExt xslExt;
                elnetorXslProcessor.setParameter("ext", xslExt = new XslExt(rctx, sconv, co.getEomDbObject()));
                elnetorXslProcessor.setParameter("objpath", path);
                // Applies parameters that setParam collected while no processor existed.
                if (params != null) {
                    for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
                        Map.Entry entry = (Map.Entry)it.next();
                        elnetorXslProcessor.setParameter((String)entry.getKey(), entry.getValue());
                    }
                }
                String enc = null;
                try {
                    // finally xform
                    enc = elnetorXslProcessor.getOutputEncoding();
                    // Processors with no declared output encoding are read as ISO-8859-1.
                    if (enc == null)
                        enc = DEF_ENC;
                    xformResult = elnetorXslProcessor.transform(doc, path, enc);
                } finally {
                    // remove node metadata from doc
                    if (adopted != null) {
                        dbmeta.appendChild(dbmeta.adoptNode(adopted));
                    } else
                        p.removeChild(c);
                }
                if (useXformCache && dest.isTransformCacheEnabled() && xformResult != null) {
                    byte[] b = xformResult;
                    // Cache entries are stored in UTF-8: an ISO-8859-1 "é" (one byte) is stored as
                    // two bytes.
                    if (!UTF8_ENC.equals(enc))
                        b = new String(b, enc).getBytes(UTF8_ENC);
                    dest.getCache().put(loidArray, xslFileRealPath, cacheLastModifed, b);
                }
                if (xformResult != null) {
                    String s = new String(xformResult, enc);
                    if (resultVar != null)
                        pageContext.setAttribute(resultVar, s, PageContext.PAGE_SCOPE);
                    else
                        pageContext.getOut().print(s);
                }
                // Turns the chain of objects queued through XslExt into a list; the walk leaves
                // xslExt.queued null.
                if (queuedVar != null && xslExt.queued != null) {
                    List list = new LinkedList();
                    do {
                        list.add(new WebObjectImpl(rctx.getEomDbHelperImpl(), xslExt.queued.obj));
                    } while ((xslExt.queued = xslExt.queued.next) != null);
                    pageContext.setAttribute(queuedVar, list, PageContext.PAGE_SCOPE);
                }
            } else {
                // web mode
                Configuration c = rctx.getConfiguration();
                // A preview configuration does the whole transform itself; its output is decoded
                // with the response's character encoding.
                if (c instanceof PreviewJspHelper) {
                    boolean isAlias = format == null && formatAlias != null;
                    String fmt = isAlias ? formatAlias : format;
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    ((PreviewJspHelper)c).xform(co, versionNumber, fmt, isAlias, new InputSource(pageContext.getServletContext().getRealPath(xslFileName)), os, params, (HttpServletRequest)pageContext.getRequest(), (HttpServletResponse)pageContext.getResponse());
                    pageContext.getOut().print(os.toString(pageContext.getResponse().getCharacterEncoding()));
                } else {
                    // Created once per tag instance and reused on later uses.
                    if (xslProcessorFactory == null)
                        xslProcessorFactory = new XslProcessorFactoryXalan(this, false, null);
                    ServletContext sc = pageContext.getServletContext();
                    Xform.Resolver resolver = new Xform.Resolver(sc, rctx.getEomDb(), true);
                    String respath = sc.getRealPath(xslFileName);
                    if (respath != null) {
                        InputSource xslSource = new InputSource(new File(respath).toURI().toString());
                        XslProcessorXalan xslproc = (XslProcessorXalan)xslProcessorFactory.createXslProcessor(resolver, resolver, xslSource, "unknown", 0L);
                        byte[] buf = null;
                        // Only XML database objects supply content; others are transformed as an
                        // empty body merged with their metadata.
                        if (co.isXmlDbType())
                            buf = co.obj.readContent();
                        if (buf == null)
                            buf = new byte[0];
                        String path = co.getPath();
                        if (buf.length > 0) {
                            String ch = (String)rctx.getAttribute("channel");
                            StyleConverterForWeb sconv = (StyleConverterForWeb)rctx.getAttribute("styleConverterForWeb");
                            // Filtering runs only when a channel or style converter is set on the
                            // context; on failure the unfiltered content is used.
                            if (ch != null || sconv != null)
                                try {
                                    buf = EomDb.filterXmlContent(buf, ch, sconv, "eom://"+URI.encodePathUtf8(path), resolver);
                                } catch (Exception ex) {
                                    log.error("filterXmlContent: "+ex);
                                }
                        }
                        buf = Xml.merge(buf, null, Xml.toByteArrayAsString(co.getMetadata(), null, false));
                        xslproc.setParameter("objpath", path);
                        xslproc.setParameter("obj", co);
                        XslExt xslExt;
                        xslproc.setParameter("ext", xslExt = new XslExt(rctx, null, co.getEomDbObject()));
                        xslproc.setParameter("urlext", rctx.getAttribute("urlext"));
                        if (params != null) {
                            for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
                                Map.Entry entry = (Map.Entry)it.next();
                                xslproc.setParameter((String)entry.getKey(), entry.getValue());
                            }
                        }
                        InputSource is = new InputSource(new ByteArrayInputStream(buf));
                        // Gives relative references in the content a base URI under the eom
                        // scheme.
                        is.setSystemId("eom:///");
                        xslproc.transform(is, pageContext.getOut());
                    } else
                        log.error("xsl file not found: " + xslFileName);
                }
            }
        } catch (Exception ex) {
            // Any failure is only logged, and the rest of the page is still evaluated.
            log.error("et: ", ex);
        }
        return EVAL_PAGE;
    }

    /**
     * Keeps only the nodes selected by the XPath, their subtrees and their ancestors under docel.
     * Example: with root/body/p matched, other children of root and of body are removed, while
     * everything inside p stays. If nothing matches, every child of docel is removed; if the
     * expression fails, the document is left unchanged.
     */
    private static void restrictToXp(Element docel, String restrictTo) {
        Set<Node> targets = new HashSet<Node>();
        Set<Node> marked = new HashSet<Node>();
        try {
            XPath xp;

            xp = new DOMXPath(restrictTo);
            List<Node> l  = xp.selectNodes(docel);
            for (Node n : l) {
                targets.add(n);
                for (Node p = n.getParentNode(); p != null; p = p.getParentNode()) {
                    // Marks the node before moving up, so each ancestor with a parent is marked;
                    // the document node itself never is.
                    marked.add(n);
                    n = p;
                }
            }
            prune(docel, targets, marked);
        } catch (Exception ex) {
            log.error("restrictTo: ", ex);
        }
    }

    /**
     * Descends only into marked nodes that are not targets, so each target keeps its whole
     * subtree.
     */
    private static void prune(Node n, Set<Node> targets, Set<Node> marked) {
        for (Node c = n.getFirstChild(), next; c != null; c = next) {
            // The next sibling is read first because removing c ends its sibling link.
            next = c.getNextSibling();
            if (marked.contains(c)) {
                if (!targets.contains(c))
                    prune(c, targets, marked);
            } else
                n.removeChild(c);
        }
    }

    /**
     * Values go straight to the processor when it exists, otherwise into params for doEndTag.
     */
    public void setParam(String name, Object value) {
        if (elnetorXslProcessor != null)
            elnetorXslProcessor.setParameter(name, value);
        else {
            if (params == null)
                params = new HashMap();
            params.put(name, value);
        }
    }

    /**
     * Publishes the current object once per path and destination during a publication. Either it
     * is queued as dirty when the page goes before objects, or it is published at once with the
     * object on objectsStack.
     */
    void publishLinkedObject() throws Exception {
        EomDbObject dbobj = co.getEomDbObject();
        String path = dbobj.getPath();
        String pathKey = path+'@'+pubc.resolvedDestName;
        if (pubc.sent.contains(pathKey))
            return;
        // Recorded before the needsPublication check, so an object found up to date is not checked
        // again.
        pubc.sent.add(pathKey);
        Date lastModified = dbobj.getLastModified();
        SystemMetadata smeta = dbobj.getSystemMetadata();
        CurrentObject currObj = new CurrentObject(dbobj, path, null, null, pubc);
        if (!pubc.forcedPub && !pubc.needsPublication(currObj, lastModified, pubc.resolvedDestName))
            return;
        currObj.metadata = dbobj.buildDbMetadata(smeta);
        if (dest.pageBeforeObjects)
            pubc.addDirtyObject(currObj);
        else {
            pubc.objectsStack.push(currObj);
            try {
                pubc.publishCurrentObject(currObj, false);
                // Runs only after a successful publish.
                co.clearCache();
            } catch (AbortPublicationException ex) {
                log.error("Publication aborted "+ex);
                throw ex;
            } catch (Exception ex) {
                log.error("publish linked object: "+ex);
            } finally {
                // Popped in every case so the stack stays balanced even when the publication
                // aborts.
                pubc.objectsStack.pop();
            }
        }
    }

    public void error(SAXParseException exception) throws SAXException {
        log.error(Xform.getLocationInfo(exception) + ": " + exception.getMessage());
    }

    /**
     * Unlike error and warning, a fatal error is rethrown so parsing stops.
     */
    public void fatalError(SAXParseException exception) throws SAXException {
        log.error(Xform.getLocationInfo(exception) + ": " + exception.getMessage());
        throw exception;
    }

    public void warning(SAXParseException exception) throws SAXException {
        log.warn(Xform.getLocationInfo(exception) + ": " + exception.getMessage());
    }

}
