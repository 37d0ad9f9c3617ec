/*
 * Tag that builds a URL for the object on top of the render context's object stack and either
 * stores it in a page variable or writes it to the page. The template name, the destination and
 * the absolute flag feed the context's URL generator. Any exception is logged rather than thrown.
 */
package com.evmefen.wa.render;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

public class GenerateURLTag extends TagSupport 
{
    private static final byte		LL_NONE = 0;
    private static final byte		LL_ERROR = 1;
    private static final byte 	LL_DEBUG = 2;
    private static final byte		LL_TRACE_ERROR = 3;
    private static final byte 	LL_TRACE = 4;
    
    private static final byte 	LL = LL_TRACE;
    private static final boolean	LOG_ERROR = LL >= LL_ERROR;
    private static final boolean	LOG_DEBUG = LL >= LL_DEBUG;
    private static final boolean	LOG_TRACE_ERROR = LL >= LL_TRACE_ERROR;
    private static final boolean	LOG_TRACE = LL >= LL_TRACE;
    	
    static final Logger log = Logger.getLogger ("genurltag");
    static final String URL_VN_ATTR = "urlVN";
    
    String urlVN;
    String templateName;
    /**
     * Absolute URLs are produced unless the page sets absolute to false.
     */
    boolean absolute = true;
    
    /**
    * Set variable name
    */
    public void setUrlVN (String urlVN)
    {
        this.urlVN = urlVN;
    }
    
    /**
    * Set template name
    */
    public void setTemplateName (String templateName)
    {
        this.templateName = templateName;
    }
    
    /**
    * Force generation of absolute url
    */
    public void setAbsolute (Boolean abs)
    {
        absolute = abs;
    }
    
    
    public int doStartTag () throws JspException 
    {
        try
        {
            WebObjectImpl currentObject;
            RequestContextImpl rctx = (RequestContextImpl) pageContext.getAttribute ("com.evmefen.wa.render.renderContext", PageContext.REQUEST_SCOPE);
            // A missing render context throws here and is logged by the catch.
            if ((currentObject = rctx.top ()) != null) 
            {
                // The template name falls back to the request context's template.
                String tn = templateName;
                if (tn == null)
                    tn = rctx.getTemplateName ();
                
                String url = rctx.getURLGenerator ().generateURL (currentObject, tn, rctx.getDestination (), absolute, null);
                // With urlVN set, the URL goes only into the page-scope variable; otherwise it is
                // printed in place.
                if (urlVN != null)
                    pageContext.setAttribute (urlVN, url, PageContext.PAGE_SCOPE);
                else pageContext.getOut ().print (url);
            } else if (LOG_ERROR)
                log.error ("no currentObject found");
        }
        catch (Exception ex)
        {
            if (LOG_ERROR)
                log.error ("generateURL: ", ex);
        }
        // Every path ends here, so any body is always skipped.
        return SKIP_BODY;
    }
}
