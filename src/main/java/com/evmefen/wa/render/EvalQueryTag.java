/*
 * Runs its body text as a query: after the body is evaluated it finds the nearest enclosing
 * QueryTag and passes the text to its doQuery. Returning SKIP_BODY ends after one pass, so the
 * query runs once per tag. With no QueryTag ancestor an error is logged; with no body content only
 * a debug line is logged.
 */
package com.evmefen.wa.render;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

import org.apache.log4j.Logger;

public class EvalQueryTag extends BodyTagSupport {
	private static final byte LL_NONE = 0;
	private static final byte LL_ERROR = 1;
	private static final byte LL_DEBUG = 2;
	private static final byte LL_TRACE_ERROR = 3;
	private static final byte LL_TRACE = 4;

	private static final byte LL = LL_TRACE;

	private static final boolean LOG_ERROR = (LL >= LL_ERROR);
	private static final boolean LOG_DEBUG = (LL >= LL_DEBUG);
	private static final boolean LOG_TRACE_ERROR = (LL >= LL_TRACE_ERROR);
	private static final boolean LOG_TRACE = (LL >= LL_TRACE);

	static final Logger log = Logger.getLogger("evalquery");
	
	BodyContent bodyContent;
	
	/**
	 * Keeps the body content the container hands over, which doAfterBody reads as the query text.
	 */
	public void setBodyContent(BodyContent b) {
		this.bodyContent = b;
	}

	public int doAfterBody() throws JspException {
		QueryTag queryEl = null;

		for(Tag p = this.getParent(); p != null; p = p.getParent()) {
			if(p instanceof QueryTag) {
				queryEl = (QueryTag) p;
				break;
			}
		}
		
		if(queryEl != null) {
			if(bodyContent != null) {
				String query = bodyContent.getString();
				queryEl.doQuery(query);
			}
			else log.debug("no body content");
		}
		else log.error("no QueryTag found");

		return SKIP_BODY;
	} 
}
