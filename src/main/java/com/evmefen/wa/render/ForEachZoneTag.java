/*
 * Loop tag that renders its body once per zone of the request's current object, exposing each zone
 * as a page-scope variable. doStartTag reads the zones through the render context held in request
 * scope, and doAfterBody advances the index until the zones run out. breakIteration ends the loop
 * early, and getCurrentZone serves nested tags such as the link loop.
 */
package com.evmefen.wa.render;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

/**
* Loop tag for rendering web page based on current currentObject
*/
public class ForEachZoneTag extends TagSupport implements Iteration, CurrentZone 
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
	
    static final Logger log = Logger.getLogger ("feztag");
    
    static final String ZONE_VN_ATTR = "zoneVN";
    static final String ZONE_VN = "zone";
    
    String zoneVN = ZONE_VN;
    
    WebZoneImpl[] webZones;
    
    int index;
    
    RequestContextImpl rctx;
    
    /**
    * set the name of JSTL variable to receive the current zone
    */
    public void setZoneVN (String zoneVN)
    {
        this.zoneVN = zoneVN;
    }
    
    /**
    * Set the index of the first zone object
    */
    public void setFirstIndex (Object fi)
    {
        if (fi instanceof Integer)
            index = (Integer) fi;
        else try
        {
            index = Integer.parseInt (fi.toString ());
        } 
        catch (Exception ex)
        {
            if (LOG_ERROR)
                log.error ("setFirstIndex: " + ex);
            index = 0;
        }
        
        if (index < 0)
            index = 0; 
    }
    
    public int doStartTag () throws JspException 
    {
        WebObject wo;
        WebContainer wc;
        
        webZones = null;

        try
        {
            // A missing render context, or a current object that is not a WebContainer, throws
            // here; the catch logs it and the body is skipped.
            rctx = (RequestContextImpl) pageContext.getAttribute ("com.evmefen.wa.render.renderContext", PageContext.REQUEST_SCOPE);
            
            if ((wo = rctx.getCurrentObject ()) != null)
            {
                wc = (WebContainer) wo;
                
                // The result is cast to WebZoneImpl[], so getZones must return an array of that
                // runtime type or the cast throws.
                if (((webZones = (WebZoneImpl[]) wc.getZones ()) != null) && (webZones.length > 0))
                {
                    // A start index at or beyond the zone count renders nothing.
                    if (index < webZones.length)
                    {
                        pageContext.setAttribute (zoneVN, webZones[index], PageContext.PAGE_SCOPE);
                        return EVAL_BODY_INCLUDE;
                    } 
                } else if (LOG_ERROR)
                    log.error ("no zone found");
            }
        } catch (Exception ex)
        {
            log.error ("", ex);
        } 
        if (LOG_DEBUG )
            log.debug ("body skipped");
        return SKIP_BODY;
    }
    
    public int doEndTag ()
    {
        webZones = null;

        return EVAL_PAGE;
    }
    
    public int doAfterBody () throws JspException 
    {
        // With 2 zones starting at 0, the body runs again only for index 1; at 2 the index returns
        // to 0 and the loop ends.
        if (++ index < webZones.length)
        {
            pageContext.setAttribute (zoneVN, webZones[index], PageContext.PAGE_SCOPE);
            return EVAL_BODY_AGAIN;
        }
        else 
        {
            index = 0;
        }
        
        return SKIP_BODY;
    }
    
    public void breakIteration ()
    {
        // Moving the index to the length makes the next doAfterBody stop the loop.
        index = webZones.length;
        
        if (LOG_DEBUG )
            log.debug ("break");
    }
    
    public WebZone getCurrentZone ()
    {
        // Nested link loops call this; it gives null once the loop is over or broken.
        if ((webZones != null) && (index >= 0) && (index < webZones.length))
            return webZones[index]; 

        return null;
    }
}
