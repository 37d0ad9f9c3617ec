/*
 * Publishes the render objects of the current request into page scope so the page can use them by
 * name. doStartTag reads the RequestContextImpl from the request attribute
 * com.evmefen.wa.render.renderContext. It then stores the request context, current object, current
 * zone, request interpreter and URL generator under names that the VN attributes may override.
 * DefineObjectsTEI reads the same attributes, so a renamed object is also declared as a scripting
 * variable under the new name. Without a request context nothing is stored.
 */
package com.evmefen.wa.render;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

public class DefineObjectsTag extends TagSupport {
	private static final byte LL_NONE = 0;
	private static final byte LL_ERROR = 1;
	private static final byte LL_DEBUG = 2;
	private static final byte LL_TRACE_ERROR = 3;
	private static final byte LL_TRACE = 4;

	/**
	 * With LL at LL_TRACE each LOG_ flag below is true.
	 */
	private static final byte LL = LL_TRACE;

	private static final boolean LOG_ERROR = (LL >= LL_ERROR);
	private static final boolean LOG_DEBUG = (LL >= LL_DEBUG);
	private static final boolean LOG_TRACE_ERROR = (LL >= LL_TRACE_ERROR);
	private static final boolean LOG_TRACE = (LL >= LL_TRACE);

	static final Logger log = Logger.getLogger("defineObjects");
	
	//
	// attributi
	//
	
	// request context virtual name
	static final String REQUEST_CONTEXT_VN_ATTR = "requestContextVN";
	/**
	 * The _ATTR constants are the tag attribute names that DefineObjectsTEI reads; the plain
	 * constants are the default variable names.
	 */
	public static final String REQUEST_CONTEXT_VN = "requestContext";

	// current object virtual name
	static final String CURRENT_OBJECT_VN_ATTR = "currentObjectVN";
	public static final String CURRENT_OBJECT_VN = "currentObject";

	// current zone virtual name
	static final String CURRENT_ZONE_VN = "currentZone";

	// request interpreter virtual name
	static final String REQUEST_INTERPRETER_VN_ATTR = "requestInterpreterVN";
	static final String REQUEST_INTERPRETER_VN = "requestInterpreter";

	// URL generator virtual name
	static final String URL_GENERATOR_VN_ATTR = "urlGeneratorVN";
	static final String URL_GENERATOR_VN = "urlGenerator";
	
	
	/**
	 * These start at the defaults; the container calls the setters below for attributes given on
	 * the tag, matching the attribute names by bean naming.
	 */
	String urlGeneratorVN = URL_GENERATOR_VN;
	String currentObjectVN = CURRENT_OBJECT_VN;
	String requestContextVN    = REQUEST_CONTEXT_VN;
	String requestInterpreterVN = REQUEST_INTERPRETER_VN;

	public void setRequestContextVN(String requestContextVN) {
		this.requestContextVN = requestContextVN;
	}

	public void setRequestInterpreterVN(String requestInterpreterVN) {
		this.requestInterpreterVN = requestInterpreterVN;
	}

	public void setUrlGeneratorVN(String urlGeneratorVN) {
		this.urlGeneratorVN = urlGeneratorVN;
	}

		
	public void setCurrentObjectVN(String currentObjectVN) {
		this.currentObjectVN = currentObjectVN;
	}

	public int doStartTag() throws JspException {

		try {
			// acquire the request context
			RequestContextImpl rctx = (RequestContextImpl) pageContext.getAttribute("com.evmefen.wa.render.renderContext", PageContext.REQUEST_SCOPE);
			if(rctx != null) {
				// set request context
				pageContext.setAttribute(requestContextVN, rctx, PageContext.PAGE_SCOPE);

				// set current object
				pageContext.setAttribute(currentObjectVN, rctx.getCurrentObject(), PageContext.PAGE_SCOPE);

				WebZone currentZone = rctx.getCurrentZone();
				// The zone is stored only when present, and always under the fixed name
				// currentZone, which no attribute can change.
				if(currentZone != null) pageContext.setAttribute(CURRENT_ZONE_VN, currentZone, PageContext.PAGE_SCOPE);

				// set interpreter
				pageContext.setAttribute(requestInterpreterVN, rctx.getRequestInterpreter(), PageContext.PAGE_SCOPE);

				// set URL generator
				pageContext.setAttribute(urlGeneratorVN, rctx.getURLGenerator(), PageContext.PAGE_SCOPE);
			}
		} catch(Exception e) {
			// Any failure, such as a failed cast of the request attribute, is logged and the tag
			// still skips its body.
			log.error("", e);
		}
		return SKIP_BODY;
	} 
}
