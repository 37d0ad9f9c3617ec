/*
 * Tag that writes an HTML comment carrying the uuid of the object on top of the render context, or
 * nothing when there is none.
 */
package com.evmefen.wa.render;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
* Generate a comment containing the object uuid
*/
public class ObjIdCommentTag extends TagSupport
{
    @Override
    public int doStartTag () throws JspException
    {
        // Any failure, a missing render context included, is swallowed and the tag outputs
        // nothing.
        try
        {
            WebObjectImpl currentObject;
            RequestContextImpl rctx = (RequestContextImpl) pageContext.getAttribute (
                "com.evmefen.wa.render.renderContext",
                PageContext.REQUEST_SCOPE);
            
            if ((currentObject = rctx.top ()) != null)
            {    
                String uuid = currentObject.getUuid ();
                if (uuid != null)    
                    pageContext.getOut ().print ("<!-- Methode uuid: \"" + uuid + "\" -->");
            }
        }
        catch (Exception ex)
        {
        }
        return SKIP_BODY;
    }
}
