/*
 * At the end tag, tells the current object to deselect its channel file. The object comes from the
 * request context in the attribute com.evmefen.wa.render.renderContext, looked up the same way as
 * in ClearContentTag.
 */
package com.evmefen.wa.render;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

public class DeselectChannelFileTag  extends TagSupport {
	
	public int doEndTag() throws JspException {
		RequestContextImpl rctx = null;
		WebObjectImpl currentObject = null;
		
		try {
			// get the request context
			if((rctx = (RequestContextImpl) pageContext.getAttribute("com.evmefen.wa.render.renderContext", PageContext.REQUEST_SCOPE)) != null) {
				// extract the current object
				if((currentObject = (WebObjectImpl) rctx.getCurrentObject()) != null) {
					currentObject.deselectChannelFile();
				}
			}
		} catch(Exception e) {
			// Errors are logged and not rethrown; the message depends on whether the context or
			// the current object had been obtained before the failure.
			Logger log = Logger.getLogger(DeselectChannelFileTag.class);
			if(rctx == null) log.error("No request context");
			else if(currentObject == null) log.error("No current object");
			else log.error("", e);
		}

		return super.doEndTag();
	}
}
