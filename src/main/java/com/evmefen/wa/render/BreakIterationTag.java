/*
 * Stops the enclosing iteration. On start it walks up the parent tags to the nearest one
 * implementing Iteration, calls breakIteration on it and skips its own body. With no such ancestor
 * it does nothing.
 */
package com.evmefen.wa.render;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

public class BreakIterationTag extends TagSupport {
	private static final byte LL_NONE = 0;
	private static final byte LL_ERROR = 1;
	private static final byte LL_DEBUG = 2;
	private static final byte LL_TRACE_ERROR = 3;
	private static final byte LL_TRACE = 4;

	/**
	 * LL is set to LL_TRACE, the highest level, so each LOG_ flag below evaluates to true.
	 */
	private static final byte LL = LL_TRACE;

	private static final boolean LOG_ERROR = (LL >= LL_ERROR);
	private static final boolean LOG_DEBUG = (LL >= LL_DEBUG);
	private static final boolean LOG_TRACE_ERROR = (LL >= LL_TRACE_ERROR);
	private static final boolean LOG_TRACE = (LL >= LL_TRACE);

	static final Logger log = Logger.getLogger("break");
	
	public int doStartTag() throws JspException {
		Iteration iterationEl = null;
		for(Tag p = this.getParent(); p != null; p = p.getParent()) {
			if(p instanceof Iteration) {
				iterationEl = (Iteration) p;
				break;
			}
		}
		if(iterationEl != null) iterationEl.breakIteration();
		return SKIP_BODY;
	} 
}
