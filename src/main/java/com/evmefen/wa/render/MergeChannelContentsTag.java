/*
 * Tag that, once its end tag is reached, asks the request's current object to merge its contents
 * for the listed channels.
 */
package com.evmefen.wa.render;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

/**
* For given webObject, retrieve and merge contents for channelSet argument channels.
* 
*/
public class MergeChannelContentsTag extends TagSupport 
{ 
    private String channels;
    
    /**
    * Set channel name list to merge.
    */
    public void setChannels (String channels)
    {
        this.channels = channels;
    }
    
    @Override
    public int doEndTag ()  throws JspException 
    {
        RequestContextImpl rctx = null;
        WebObjectImpl co = null;
        
        try
        {
           // Both lookups short-circuit, so a missing context or current object does nothing,
           // while a failed cast lands in the catch.
           if (
                ((rctx = (RequestContextImpl) pageContext.getAttribute ("com.evmefen.wa.render.renderContext", PageContext.REQUEST_SCOPE))) != null &&
                ((co = (WebObjectImpl) rctx.getCurrentObject ())) != null)
            {  
                co.mergeChannelContents (channels);
            }
        } 
        catch (Exception ex)
        {
            Logger log = Logger.getLogger (MergeChannelContentsTag.class);
            // The message tells which step failed by checking how far the lookups got before the
            // exception.
            if (rctx == null)
                log.error ("No request context");
            else if (co == null)
                log.error ("No current object");
            else log.error ("merging contents, channels: " + channels + " : ", ex);
        }
        // The parent's doEndTag result is returned, so the rest of the page still renders.
        return super.doEndTag ();
    }
}
