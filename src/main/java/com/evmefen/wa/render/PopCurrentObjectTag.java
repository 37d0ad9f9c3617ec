/*
 * Tag that removes the top object from the render context's object stack and exposes the object
 * left on top as a page variable. It renders its body only when such an object remains. Errors are
 * logged and end with the body skipped.
 */
package com.evmefen.wa.render;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

/**
* Pop the CurrentObjectManager. The new top CO is placed as JSTL variable specified by  variable attribute (deflt "currentObject")
*/
public class PopCurrentObjectTag extends TagSupport 
{
	private static final byte		LL_NONE = 0;
	private static final byte		LL_ERROR = 1;
	private static final byte 	LL_DEBUG = 2;
	private static final byte		LL_TRACE_ERROR = 3;
	private static final byte 	LL_TRACE = 4;
	
	/**
	 * Logs at the debug level, so only the trace-level messages are left out.
	 */
	private static final byte 	LL = LL_DEBUG;
	private static final boolean	LOG_ERROR = LL >= LL_ERROR;
	private static final boolean	LOG_DEBUG = LL >= LL_DEBUG;
	private static final boolean	LOG_TRACE_ERROR = LL >= LL_TRACE_ERROR;
	private static final boolean	LOG_TRACE = LL >= LL_TRACE;
	
    static final Logger log = Logger.getLogger (PopCurrentObjectTag.class);
    
    String currentObjectVN = "currentObject";
    
    /**
    * Set the variable object name
    */
    public void setCurrentObjectVN (String currentObjectVN)
    {
        this.currentObjectVN = currentObjectVN;
    }
    
    public int doStartTag () throws JspException 
    {
        try
        {    
            RequestContextImpl rctx = (RequestContextImpl) 
                pageContext.getAttribute (
                    "com.evmefen.wa.render.renderContext",
                    PageContext.REQUEST_SCOPE);
            
            // A missing context or an empty stack pops nothing and skips the body.
            if ((rctx == null) || (rctx.top () == null))
            {
                if (LOG_DEBUG )
                    log.debug ("no request context or currentObject found");
                return SKIP_BODY;
            }
        
            WebObjectImpl currentObject;
            // Popping first means the variable receives the object beneath the removed one: with A
            // under B, B is removed and A is exposed.
            rctx.pop ();
            
            // Popping the last object leaves nothing to expose, so the body is skipped and the
            // variable keeps its old value.
            if ((currentObject = rctx.top ()) == null)
                return SKIP_BODY;
                
            pageContext.setAttribute (currentObjectVN, currentObject, PageContext.PAGE_SCOPE);
            return EVAL_BODY_INCLUDE; 
        } 
        catch (Exception ex)
        {
            if (LOG_ERROR )
                log.error ("pop current object: ", ex);
        }
        
        return SKIP_BODY;
    }
}
