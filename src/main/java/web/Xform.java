/*
 * Renders a repository document to the HTTP response through an XSL stylesheet. init chooses the
 * xt processor factory, the default, or a transformer-based one named by config.xslProcessor.
 * xform builds the input from the document bytes. For XML documents it can first filter the
 * content for the web, then merge in repository metadata and optionally mark highlight words. It
 * sets the stylesheet parameters and runs the transform to an output stream or the response. Xform
 * is also the SAX ErrorHandler given to the factory, and Resolver serves entity and stylesheet
 * lookups from the repository.
 */
package web;

import com.evmefen.css.PageAccessories;
import com.evmefen.css.StyleConverterForWeb;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.HttpServlet;
import com.evmefen.wa.util.SystemMetadata;
import com.evmefen.wa.util.URI;
import com.evmefen.wa.util.Xml;
import com.evmefen.xsl.XslProcessor;
import com.evmefen.xsl.XslProcessorFactory;
import com.evmefen.xsl.XslProcessorFactoryXalan;
import com.evmefen.xsl.XslProcessorFactoryXt;

import org.apache.log4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class Xform implements ErrorHandler {

  static final Logger log = Logger.getLogger("xform");
  private static final boolean TRACE = false;

  Config config;
  XslProcessorFactory xslProcessorFactory;

  /**
   * Must run before xform, which relies on config and the factory set here.
   */
  public void init(Config config) {
    this.config = config;
    String xslp;
    if ((xslp = config.xslProcessor) == null) {
      xslp = "xt";
    }
    if (xslp.equals("xt")) {
      xslProcessorFactory = new XslProcessorFactoryXt(this, false);
      log.debug("using xt xsl processor");
    } else {
      xslProcessorFactory = new XslProcessorFactoryXalan(this, false, xslp);
      log.debug("using transformer processor");
    }
  }

  public void xform(Get.Work work) throws Exception {
    String path = work.path;
    if (path == null) {
      path = work.o.getPath();
    }
    // The base URI is the request URL with its path replaced by the document path and is passed to
    // the stylesheet as "baseuri".
    String baseURI = HttpServlet.replaceURLPath(work.request, path);
    InputSource xslSource = work.xslSource;
    // Without a stylesheet supplied by the request, the configured stylesheet is loaded from the
    // web application's real path as a file URI.
    if (xslSource == null) {
      xslSource = new InputSource(
          new java.io.File(work.sc.getRealPath(config.xslStylesheet)).toURI().toString());
    }
    boolean isXmlDoc = work.mimeType == "text/xml";
    Resolver resolver = new Resolver(work.sc, work.db, isXmlDoc);
    XslProcessor xsl = xslProcessorFactory.createXslProcessor(resolver, resolver, xslSource, "unknown", 0L);
    byte[] buf = work.buf;
    /* filter for web purpose */
    SystemMetadata smeta = null;
    StyleConverterForWeb sconv = null;
    // Filtering runs only when enabled and the document is XML. A failed filter is logged and the
    // unfiltered bytes are used. A missing page accessories setup still filters, but with a
    // warning.
    if (config.filterXmlDocuments && isXmlDoc) {
      smeta = new SystemMetadata(work.info.system_attributes);
      PageAccessories pgacc = ContextData.getPageAccessories(smeta, work.db);
      sconv = new StyleConverterForWeb(pgacc);
      if (pgacc == null) {
        log.warn("pageAccessories not configured, internal CSS properties not properly converted for web");
      }
      try {
        buf = EomDb.filterXmlContent(buf, null, sconv, "eom://" + URI.encodePathUtf8(path), resolver);
      } catch (Exception ex) {
        log.error("filter for web: " + ex);
      }
    }
    /* merge system metadata */
    org.w3c.dom.Document metadata = EomDb.buildDbMetadata(work.info, path, smeta, null, work.o.obj);
    // Metadata is merged after filtering, so the filter never sees the merged metadata.
    buf = Xml.merge(buf, null, Xml.toByteArrayAsString(metadata, null, false));
    /* highlight */
    if (work.highLightWords != null) {
      HL hl = new HL(config.transliterationMap, config.highlightStemmedWords);
      byte[] buf1;
      if ((buf1 = hl.mark(buf, work.highLightWords)) != null) {
        buf = buf1;
      }
    }
    /* xsl transform */
    xsl.setParameter("ext", new CssXform(work.db, sconv));
    xsl.setParameter("baseuri", baseURI);
    // Example: format "print" gives f="f=print", or f="fa=print" when the object is an alias; an
    // empty or null format sets no f parameter.
    if (work.isAlias && work.formatName != null && work.formatName.length() > 0) {
      xsl.setParameter("f", "fa=" + work.formatName);
    } else if (work.formatName != null && work.formatName.length() > 0) {
      xsl.setParameter("f", "f=" + work.formatName);
    }
    if (work.mimeType != null) {
      xsl.setParameter("mt", work.mimeType);
    }
    if (work.vnp != null) {
      xsl.setParameter("vn", work.vnp);
    }
    if (work.skey != null) {
      xsl.setParameter("skey", "skey=" + work.skey);
    }
    xsl.setParameter("ot", work.objInfo.type);
    xsl.setParameter("ctxpath", work.request.getContextPath());
    xsl.setParameter("path", path);
    xsl.setParameter("pathescaped", URI.encodePath(path));
    xsl.setParameter("loid", EomDb.serialiseLoid(work.objInfo.pstate.loid));
    xsl.setParameter("uuid", EomDb.serialiseUuid(work.objInfo.pstate.uuid));
    // Passing Xsl Parameter
    if (work.params != null) {
      java.util.Iterator it = work.params.entrySet().iterator();
      while (it.hasNext()) {
        java.util.Map.Entry entry = (java.util.Map.Entry) it.next();
        xsl.setParameter((String) entry.getKey(), entry.getValue());
      }
    }
    InputSource is = new InputSource(new java.io.ByteArrayInputStream(buf));
    // The eom system id makes relative references in the document resolve under the eom scheme,
    // which Resolver maps to repository content.
    is.setSystemId("eom:///");
    if (work.xformos != null) {
      xsl.transform(is, work.xformos, work.response.getCharacterEncoding());
    } else {
      xsl.transform(is, work.response);
    }
  }

  @Override
  public void error(SAXParseException exception) throws SAXException {
    log.error(getLocationInfo(exception) + ": " + exception.getMessage());
  }

  /**
   * Fatal parse errors are logged and rethrown so the transform stops; plain errors and warnings
   * are only logged.
   */
  @Override
  public void fatalError(SAXParseException exception) throws SAXException {
    log.error(getLocationInfo(exception) + ": " + exception.getMessage());
    throw exception;
  }

  @Override
  public void warning(SAXParseException exception) throws SAXException {
    log.warn(getLocationInfo(exception) + ": " + exception.getMessage());
  }

  /**
   * Returns a string of the location.
   */
  static public String getLocationInfo(SAXParseException e) {
    StringBuffer sb = new StringBuffer();

    String s = e.getSystemId();
    if (s != null) {
      sb.append(s);
    }
    sb.append(':');
    sb.append(e.getLineNumber());
    sb.append(':');
    sb.append(e.getColumnNumber());

    return sb.toString();
  }

  /**
   * Resolver serves both DTD and entity lookups and stylesheet imports from the EomDb given to it;
   * isXmlDoc is kept only to skip the document's own DTD.
   */
  public static class Resolver implements org.xml.sax.EntityResolver, javax.xml.transform.URIResolver {

    javax.servlet.ServletContext sc;
    com.evmefen.wa.util.EomDb db;
    boolean isXmlDoc;

    public Resolver(javax.servlet.ServletContext sc, com.evmefen.wa.util.EomDb db, boolean isXmlDoc) {
      this.sc = sc;
      this.db = db;
      this.isXmlDoc = isXmlDoc;
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId)
        throws SAXException, java.io.IOException {
      log.debug("@== resolveEntity: " + systemId);
      try {
        URI u = new URI(systemId);
        String scheme;
        // A URI counts as a repository reference when its scheme is eom, or when it has neither a
        // scheme nor an authority, as a relative path does.
        if ((scheme = u.getScheme()) != null && scheme.equals("eom")
            || scheme == null && u.getAuthority() == null) {
          if (isXmlDoc && u.getPath().endsWith(".dtd")) {
            // Avoid XML document's DTD as stylesheet mistake:
            log.debug("skipped");
          } else {
            return Xform.getDbInputSource(db, u);
          }
        } else {
          // External entities outside the repository are not loaded:
          log.debug("external entity not loaded: " + systemId);
        }
      } catch (Exception ex) {
        log.error("resolveEntity: " + ex);
      }
      // Skipped, external or failing entities resolve to empty input that keeps the system id, so
      // parsing goes on without them.
      byte[] buf = new byte[0];
      InputSource is = new InputSource(new java.io.ByteArrayInputStream(buf));
      is.setSystemId(systemId);
      return is;
    }

    @Override
    public javax.xml.transform.Source resolve(String href, String base)
        throws javax.xml.transform.TransformerException {
      log.debug("@== resolve: href: " + href + ", base: " + base);
      try {
        URI u = new URI(href);
        URI bu = new URI(base);
        // href is resolved against base. Repository references are read from the database, and
        // other URIs are returned by system id for the processor to load itself.
        URI ru = u.resolve(bu);
        log.debug("@== resolved uri: " + ru.toString());
        String scheme;
        if ((scheme = ru.getScheme()) != null && scheme.equals("eom")
            || scheme == null && ru.getAuthority() == null) {
          return new javax.xml.transform.sax.SAXSource(Xform.getDbInputSource(db, ru));
        } else {
          return new javax.xml.transform.sax.SAXSource(new InputSource(ru.toString()));
        }
      } catch (Exception ex) {
        // Returning null from a URIResolver makes the processor fall back to its own resolution of
        // href.
        log.error("resolve: " + ex);
        return null;
      }
    }
  }

  /**
   * Reads the content at the URI's path; missing content becomes an empty stream, and the full URI
   * is kept as the system id so later relative references resolve from it.
   */
  public static InputSource getDbInputSource(EomDb db, URI uri) throws Exception {
    byte[] buf = db.getContentByPath(uri.getPath());
    if (buf == null) {
      buf = new byte[0];
    }
    InputSource is = new InputSource(new java.io.ByteArrayInputStream(buf));
    is.setSystemId(uri.toString());
    return is;
  }
}
