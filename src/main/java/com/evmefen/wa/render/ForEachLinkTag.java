/*
 * Loop tag that renders its body once per link of the nearest enclosing zone, putting the current
 * link in a page-scope variable. doStartTag finds the links and shows the one at the start index,
 * and doAfterBody moves that shared index on until the array ends. breakIteration and
 * getCurrentLink let nested tags stop the loop or read the current link.
 */
package com.evmefen.wa.render;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

public class ForEachLinkTag extends TagSupport implements Iteration, CurrentLink 
{
	private static final byte		LL_NONE = 0;
	private static final byte		LL_ERROR = 1;
	private static final byte 	LL_DEBUG = 2;
	private static final byte		LL_TRACE_ERROR = 3;
	private static final byte 	LL_TRACE = 4;
	
	/**
	 * LL sets the logging level, and the LOG_ flags derived from it are constants that gate each
	 * log call.
	 */
	private static final byte 	LL = LL_TRACE;
	private static final boolean	LOG_ERROR = LL >= LL_ERROR;
	private static final boolean	LOG_DEBUG = LL >= LL_DEBUG;
	private static final boolean	LOG_TRACE_ERROR = LL >= LL_TRACE_ERROR;
	private static final boolean	LOG_TRACE = LL >= LL_TRACE;
	
    static final Logger log = Logger.getLogger("feltag");
    
    static final String LINK_VN_ATTR = "linkVN";
    static final String LINK_VN = "link";
    String linkVN = LINK_VN;
    
    WebLink[] webLinks;
    
    int index;
    
    /**
    * set the name of JSTL variable to receive the current link
    */
    public void setLinkVN (String linkVN)
    {
        this.linkVN = linkVN;
    }
    
    /**
    * set the index of current link
    */
    public void setFirstIndex (Object fi)
    {
        // Null or non-numeric input throws inside the try and yields 0, and negatives are clamped,
        // so "-2" gives 0.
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
        Tag t;
        
        webLinks = null;

        t = getParent ();
        
        //get parent zone
        while (t != null)
        {
            if (t instanceof ZoneTag)
            {
                webLinks = ((ZoneTag) t).getWebLinks ();
                break; 
            }
            else if (t instanceof CurrentZone)
            {
                WebZone wz;
                
                if ((wz = ((CurrentZone) t).getCurrentZone ()) != null)
                    webLinks = wz.getLinks ();      
                break;
            }
            else
                t = t.getParent ();
        }
    
        if ((webLinks != null) && (webLinks.length > 0))
        {
            // A start index past the end skips the body: 3 links with firstIndex 5 render nothing.
            if (index < webLinks.length)
            {
                pageContext.setAttribute (linkVN, webLinks[index], PageContext.PAGE_SCOPE);
                return EVAL_BODY_INCLUDE;
            }
        }
        else if (LOG_DEBUG)
            log.debug ("no link found");
        
        if (LOG_DEBUG)
            log.debug ("body skipped");
        return SKIP_BODY;
    }
    
    public int doEndTag ()
    {
        webLinks = null;

        return EVAL_PAGE;
    }
    
    public int doAfterBody ()
    {
        // Pre-increment: with 3 links starting at 0, the body repeats for indexes 1 and 2, then
        // stops at 3 and the index goes back to 0 for the next use.
        if (++ index < webLinks.length)
        {
            pageContext.setAttribute (linkVN, webLinks[index], PageContext.PAGE_SCOPE);
            return EVAL_BODY_AGAIN;
        }
        else {
            index = 0;
        } 
        
        return SKIP_BODY;
    }
    
    public void breakIteration ()
    {
        index = webLinks.length;
        
        if (LOG_DEBUG )
            log.debug ("break");
    }
    
    public WebLink getCurrentLink ()
    {
        // Yields null outside a loop, after doEndTag clears the links, or once breakIteration has
        // moved the index to the end.
        if ((webLinks != null) && (index >= 0) && (index < webLinks.length))
            return webLinks[index]; 

        return null;
    }
}
