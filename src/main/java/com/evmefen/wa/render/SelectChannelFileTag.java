/*
 * JSP tag that, at its end tag, takes the render context from a request-scope attribute and asks
 * its current object to select the file of the channel named by the channel attribute. A missing
 * context or current object silently does nothing.
 */
package com.evmefen.wa.render;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

public class SelectChannelFileTag extends TagSupport  {
  
  private String channel;
  
  public void setChannel(String channel)  {
    this.channel = channel;
  }
    
  public int doEndTag()  throws JspException  {
    RequestContextImpl rctx = null;
    WebObjectImpl co = null;
    Logger log;
    try {
      if ( (rctx = (RequestContextImpl)pageContext.getAttribute("com.evmefen.wa.render.renderContext",PageContext.REQUEST_SCOPE)) != null ) {
        if ( (co = (WebObjectImpl)rctx.getCurrentObject()) != null )
          co.selectChannelFile(channel);
      }
    }
    catch (Exception ex) {
      log = Logger.getLogger(SelectChannelFileTag.class);
      // rctx or co still null means the failure came while fetching or casting that value.
      if ( rctx == null ) {
        log.error("No request context");
      }
      else if ( co == null ) {
        log.error("No current object");
      }
      else {
        log.error("selecting channel: " + channel + " : ", ex);
      }
    }
    return super.doEndTag();
  }
}
