/*
 * Binds a named zone of the current rendered object to a JSP tag body and offers that zone's links
 * to tags nested inside it. doStartTag reads the render context from request scope and treats its
 * current object as a container. It fetches the zone named through setName and stores the zone and
 * this tag in page scope before including the body. getWebLinks loads the zone's links lazily, and
 * sort reorders that cached array by sort keys parsed from an XML fragment, so sort has an effect
 * only after a doStartTag that found the zone.
 */
package com.evmefen.wa.render;

import com.evmefen.eom.query.DefaultSortKeysResolver;
import com.evmefen.eom.query.Parser;
import com.evmefen.eom.query.Sorter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

  public class ZoneTag extends TagSupport implements CurrentZone, SorterTag {
  private static final byte        LL_NONE = 0, LL_ERROR = 1, LL_DEBUG = 2, LL_TRACE_ERROR = 3, LL_TRACE = 4;
  /**
   * Levels rise from LL_NONE to LL_TRACE; each LOG_* flag below is true when LL is at or above its
   * level, so with LL_TRACE every flag is on.
   */
  private static final byte        LL = LL_TRACE;

  private static final boolean     LOG_ERROR       = LL >= LL_ERROR;
  private static final boolean     LOG_DEBUG       = LL >= LL_DEBUG;
  private static final boolean     LOG_TRACE_ERROR = LL >= LL_TRACE_ERROR;
  private static final boolean     LOG_TRACE       = LL >= LL_TRACE;

  static final Logger              log = Logger.getLogger("zonetag");
  static final String ZONE_VN_ATTR  = "zoneVN";
  static final String ZONE_VN  = "zone";

  String zoneVN = ZONE_VN;
  String zoneName;
  int sequence;
  WebZone wz;
  protected WebLink[] webLinks;

  public void setName(String name) {
    this.zoneName = name;
  }

  /**
  * sequence passed to WebZone.getLinks(int); values &lt;= 0 use WebZone.getLinks()
  */
  public void setSequence(Integer n) {
    this.sequence = n.intValue();
  }

  public void setZoneVN(String s) {
    zoneVN = s;
  }

  public WebLink[] getWebLinks() {
    if (webLinks == null && wz != null) {
      // A sequence left at the field default 0, or set negative, selects the parameterless
      // getLinks; the result stays cached until the next doStartTag.
      if (sequence <= 0)
        webLinks = wz.getLinks();
      else
        webLinks = wz.getLinks(sequence);
    }
    return webLinks;
  }

  public int doStartTag() throws javax.servlet.jsp.JspException {
    // Both are cleared because the container may reuse one tag instance for later invocations.
    wz = null;
    webLinks = null;
    try {
      RequestContextImpl rctx = (RequestContextImpl)pageContext.getAttribute("com.evmefen.wa.render.renderContext", PageContext.REQUEST_SCOPE);
      WebObject wo;
      if (zoneName != null && (wo = rctx.getCurrentObject()) != null) {
        WebContainer wc = (WebContainer)wo;
        wz = wc.getZone(zoneName);
        if (wz != null) {
          pageContext.setAttribute(zoneVN, wz, PageContext.PAGE_SCOPE);
          // With the default zoneVN, the zone is stored as "zone" and this tag as "zoneTag", so
          // tags in the body can reach both.
          pageContext.setAttribute(zoneVN+"Tag", this, PageContext.PAGE_SCOPE);
          return EVAL_BODY_INCLUDE;
        } else {
          if (LOG_ERROR || LOG_TRACE)
          log.error("zone: \"" + zoneName + "\" not found");
        }
      }
    } catch (Exception ex) {
      // With zoneName set, a missing render context or a current object that is not a WebContainer
      // lands here, and the body is skipped.
      log.error("", ex);
    }
    if (LOG_DEBUG)
      log.debug("body skipped");
    return SKIP_BODY;
  }

  //****** CurrentZone interface

  public WebZone getCurrentZone() {
    if (wz != null) return wz;
    return null;
  }

  //****** SorterTag interface

  public void sort(String xmlSortInfo) {
    if (wz != null) {
      try {
        // 1. parsing
        StringBuffer sb = new StringBuffer();
        sb.append("<q><sortInfo xmlns='").append("http://EvmeFen.com/query/sort").append("'>");
        sb.append(xmlSortInfo);
        sb.append("</sortInfo></q>");
        // SAX parsing
        Parser parser = new Parser(null);
        // this call does a recursive fill of the object model
        parser.parse(sb.toString().getBytes("ISO-8859-1"), null);
        // 2. get object model
        com.evmefen.eom.query.SortKey[] sortKeys = parser.getQuery().getSortKeys();
        if (sortKeys != null) {
          getWebLinks();
          if (webLinks != null && webLinks.length > 0) {
            // 3. execute it
            // null means default execution without parameters
            Sorter.sort(webLinks, sortKeys, new DefaultSortKeysResolver(null));
          }
        }
      }
      catch (Exception ex) {
        log.error("sort: ", ex);
      }
    }
  }

}
