/*
 * Holds the state of a story preview and renders from it: the story's HTML for the selected
 * channel and edition, and the stylesheets it links. getHtml filters the raw XML content by
 * channel, merges in database metadata, optionally marks highlight words, runs the XSL file and
 * caches the result per channel key. The CSS methods look up a Style by cssid in stylemap and
 * answer conditional-request questions from its modification time. Chan and Style are the view
 * objects a page iterates over.
 */
package com.evmefen.wa.render;

import EOM.FileHelper;
import EOM.FileSystemAdmin;

import com.evmefen.css.PageAccessories;
import com.evmefen.css.StyleConverterForWeb;
import com.evmefen.siteconfig.Property;
import com.evmefen.siteconfig.SiteConfig;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.SystemMetadata;
import com.evmefen.wa.util.URI;
import com.evmefen.wa.util.Xml;
import com.evmefen.xsl.XslProcessor;
import com.evmefen.xsl.XslProcessorFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import web.CssXform;
import web.HL;
import web.Xform;

public class StoryPreviewImpl {
  
  /**
   * Gates the info-level trace logging throughout the class.
   */
  static final boolean TRACE = false;
  
  static final Logger log = Logger.getLogger("storypreview");
  
  /**
   * HTTP date format, as used by If-Modified-Since and Last-Modified headers.
   */
  static final String DATE_FORMAT_HTTP = "EEE, dd MMM yyyy HH:mm:ss zzz";
  
  SiteConfig siteconfig;
  
  Property[] channels;
  
  Chan[] chans;
  Chan selectedchan;
  /**
   * Fallback channel returned by getSelectedChannel when none is selected.
   */
  Chan filechan;
  
  String channelname;
  String edition;
  String stylegroup;
  String template;
  String workfolder;
  
  EomDbObject obj;
  EomDb db;
  
  SystemMetadata smeta;
  
  String contextpath;
  String requesturi;
  
  PageAccessories pgacc;
  StyleConverterForWeb sconv;
  
  /**
   * Raw XML of the story, the input to every getHtml rendering.
   */
  byte[] content;
  
  Xform.Resolver resolver;
  
  ServletContext sc;
  XslProcessorFactory xslprocessorfactory;
  CssXform cssxform;
  
  String baseuri;
  
  public static class Style {
    
    String href;
    String title;
    String loid;
    EOM.File file;
    String htmlhref;
    
    Date lastmodified;
    
    public String getId() {
      if ( htmlhref != null )
        return htmlhref;
      return "";
    }
    
    public String getTitle() {
      if ( title != null )
        return title;
      return "";
    }
    
    /**
     * Resolves href to a repository file and records its loid, a preview link and its modification
     * time. Example: context path "/wa", request URI "/preview" and loid L1 give
     * "/wa/preview?cssid=L1". On failure the error is logged and any fields set before it keep
     * their values.
     */
    void computeHtmlHref(FileSystemAdmin fsa, StoryPreviewImpl spi) {
      if ( href != null ) {
        try {
          file = FileHelper.narrow(fsa.get_object_with_uri(href));
          loid = file.get_loid_string();
          htmlhref = spi.contextpath + spi.requesturi + "?cssid=" + loid;
          lastmodified = EomDb.infoTimeToDate(file.get_modification_time());
        }
        catch (Exception ex) {
          log.error("load loid: " + EomDb.getError(ex));
        }
      }
    }
  }
  
  public static class Chan {
    
    String name;
    String[] editions;
    Style[] styles;
    
    public Style[] getStyles() {
      return styles;
    }
    
    public String getName() {
      return name;
    }
    
    public String[] getEditions() {
      return editions;
    }
  }
  
  /**
   * Looked up by cssid in the CSS methods.
   */
  Map stylemap = new HashMap();
  
  String cssid;
  /**
   * Compared against a style's modification time; null makes getCssModified return true.
   */
  String cssifmodifiedsince;
  
  String encoding;
  String xslfile;
  
  /**
   * Rendered HTML keyed by channel or channel/edition.
   */
  HashMap htmlcache = new HashMap();
  
  String highlightwords;
  Map transliterationmap;
  boolean highlightStemmedWords;
  
  public String getCssId() {
    if ( cssid != null )
      return cssid;
    return "";
  }
  
  /**
   * True when the style must be resent: no If-Modified-Since value, or the file is newer. An
   * unknown cssid or an unparsable date gives false.
   */
  public boolean getCssModified() {
    Style st;
    if ( cssid != null ) {
      if ( TRACE )
        log.info("cssid: " + cssid);
      if ( (st = (Style)stylemap.get(cssid)) != null ) {
        if ( TRACE )
          log.info("style: found: " + st.file);
        try {
          if ( cssifmodifiedsince == null ) {
            if ( TRACE )
              log.info("ifmodifiedsince: not set - reprocessing");
            return true;
          }
          DateFormat df = new SimpleDateFormat(DATE_FORMAT_HTTP, Locale.US);
          // milliseconds are not used in the ifmodifiedsince
          Date ims = df.parse(cssifmodifiedsince);
          // The header carries whole seconds, so one second is added before comparing: header
          // 10:00:00 and file 10:00:00.500 compare as 10:00:01 against 10:00:00.500, reported as
          // unmodified.
          ims.setTime(ims.getTime() + 1000);
          boolean mod = ims.before(st.lastmodified);
          if ( TRACE )
            log.info("ifmodifiedsince: [" + cssifmodifiedsince + "] st.lastmodified: " + df.format(st.lastmodified) + " (" + st.lastmodified.getTime() + ") modified: " + mod); 
          return mod;
        }
        catch (Exception exx) {
          log.error("getCssModified: " + exx);
        }
      }
    }
    return false;
  }
  
  public String getCssModificationDate() {
    Style st;
    if ( cssid != null ) {
      if ( TRACE )
        log.info("cssid: " + cssid);
      if ( (st = (Style)stylemap.get(cssid)) != null ) {
        if ( TRACE )
          log.info("style: found: " + st.file);
        try {
          DateFormat df = new SimpleDateFormat(DATE_FORMAT_HTTP, Locale.US);
          // Formatted in GMT as HTTP dates require; an empty string means no style or a failure.
          df.setTimeZone(TimeZone.getTimeZone("GMT"));
          String s = df.format(st.lastmodified);
          if ( TRACE )
            log.info("css modified: " + s); 
          return s;
        }
        catch (Exception exx) {
          log.error("getCssModified: " + exx);
        }
      }
    }
    return "";
  }
  
  public String getConvertedCss() {
    Style st;
    String s;
    if ( cssid != null ) {
      if ( (st = (Style)stylemap.get(cssid)) != null ) {
        if ( TRACE )
            log.info("st.file.get_object_path: " + st.file.get_object_path());
        try {
          byte[] buf = st.file.read_all();
          // The stylesheet bytes are decoded as ISO-8859-1 and converted by cssxform; null input
          // or output gives an empty string.
          if ( buf == null || (s = cssxform.toClass(buf, "iso-8859-1")) == null )
            return "";
          if ( TRACE ) {
            log.info("css[100]: " + (s.length() > 100 ? s.substring(0,100) : s));
          }
          return s;
        }
        catch (Exception exx) {
          log.error("css: " + exx);
        }
      }
    }
    return "";
  }
  
  public Chan getSelectedChannel() {
    if ( selectedchan != null )
      return selectedchan;
    return filechan;
  }
  
  public String getSelectedEdition() {
    if ( edition != null )
      return edition;
    return "";
  }
  
  public Chan[] getChannels() {
    return chans;
  }
  
  public String getContextPath() {
    return contextpath;
  }
  
  public String getRequestURI() {
    return requesturi;
  }
  
  /**
   * Cache key is the channel name, with "/edition" appended when both are set, e.g. "web/morning";
   * a null channel name becomes a null key, which HashMap accepts.
   */
  public String getHtml() {
    String chan = channelname;
    String html;
    if ( chan != null && edition != null )
      chan += '/' + edition;
    if ( (html = (String)htmlcache.get(chan)) != null )
      return html;
    try {
      byte[] buf = EomDb.filterXmlContent(content, chan, sconv, "eom://" + URI.encodePathUtf8(obj.getPath()), resolver);
      Document metadata = EomDb.buildDbMetadata(obj.getInfo(), obj.getPath(), smeta, null, obj.getEomObject());
      // The metadata document is merged into the filtered content so the stylesheet receives both
      // in one input.
      buf = Xml.merge(buf, null, Xml.toByteArrayAsString(metadata, null, false));
      if ( highlightwords != null ) {
        HL hl = new HL(transliterationmap, highlightStemmedWords);
        byte[] buf1;
        // A null result from mark keeps the unmarked content.
        if ( (buf1 = hl.mark(buf, highlightwords)) != null ) {
          buf = buf1;
        }
      }
      // xsl processing
      InputSource xslis = new InputSource(new File(xslfile).toURI().toString());
      XslProcessor xsl = xslprocessorfactory.createXslProcessor(resolver, resolver, xslis,  "unknown", 0L);
      xsl.setParameter("ext", cssxform);
      xsl.setParameter("baseuri", baseuri);
      InputSource is = new InputSource(new ByteArrayInputStream(buf));
      // A fixed eom system id gives relative references in the content a base for the resolver.
      is.setSystemId("eom:///");
      ByteArrayOutputStream xformos = new ByteArrayOutputStream();
      xsl.transform(is, xformos, null);
      html = xformos.toString(encoding);
      // Only successful renders are cached; after a failure an empty string is returned and the
      // next call tries again.
      htmlcache.put(chan, html);
      return html;
    }
    catch (Exception ex) {
      log.error("filter for web: " + ex);
    }
    return "";
  }
}
