/*
 * Makes the object behind the nearest enclosing link the current object for the tag body. It finds
 * the closest ancestor tag implementing CurrentLink, pushes that link's linked object onto the
 * request's RequestContextImpl, and also stores it as a page-scope variable. The body is evaluated
 * only when both steps succeed; a missing link, a missing linked object or a failure skips it.
 */
package com.evmefen.wa.render;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

public class PushLinkedObjectTag extends TagSupport {

    private static final byte LL_NONE = 0;
    private static final byte LL_ERROR = 1;
    private static final byte LL_DEBUG = 2;
    private static final byte LL_TRACE_ERROR = 3;
    private static final byte LL_TRACE = 4;
    /**
     * LL is fixed at LL_TRACE (4), so each LOG_ flag below, which compares it with a level from 1
     * to 4, is true.
     */
    private static final byte LL = LL_TRACE;
    
    private static final boolean LOG_ERROR = LL>=LL_ERROR; 
    private static final boolean LOG_DEBUG = LL>=LL_DEBUG; 
    private static final boolean LOG_TRACE_ERROR = LL>=LL_TRACE_ERROR; 
    private static final boolean LOG_TRACE = LL>=LL_TRACE; 
    
    
    final static Logger log = Logger.getLogger("pushlotag");
    
    String currentObjectVN="currentObject";     // context variable name of the current object
    
    public void setCurrentObjectVN(String currentObjectVN) {
        this.currentObjectVN = currentObjectVN;
    }
    
    public int doStartTag() throws JspException {

        WebLink wl = null;
        // The search stops at the first CurrentLink going outward, so with nested link tags the
        // innermost one wins.
        for (Tag t=getParent(); t!=null; t=t.getParent()) {
            if (t instanceof CurrentLink) {
                wl = ((CurrentLink)t).getCurrentLink();
                break;
            }
        }

        WebObjectImpl currentObject;
        if (wl!=null && (currentObject = (WebObjectImpl) wl.getLinkedObject())!=null) {
            try {
                RequestContextImpl rctx = (RequestContextImpl)pageContext.getAttribute("com.evmefen.wa.render.renderContext", PageContext.REQUEST_SCOPE);


                // push CurrentObject
                rctx.push(currentObject);
                // Page scope lets JSP expressions in the body reach the object under
                // currentObjectVN, which defaults to currentObject.
                pageContext.setAttribute(currentObjectVN, currentObject, PageContext.PAGE_SCOPE);

            } catch (Exception ex) {
                
                if (LOG_ERROR)
                    log.error("push linked object: " , ex);
                
                return SKIP_BODY;
            }
            return EVAL_BODY_INCLUDE;
        }
        if (LOG_ERROR)
            log.error("no currentObject found");
        
        return SKIP_BODY;
    }
 
}
