/*
 * Fallback branch of a choose block: it renders its body only when the nearest enclosing ChooseTag
 * has not yet been marked as chosen.
 */
package com.evmefen.wa.render;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
* Otherwise tag
*/
public class OtherwiseTag extends TagSupport 
{
    public int doStartTag () throws JspException 
    {
        ChooseTag ct = null;
        Tag t = getParent ();
        
        while (t != null)
        {
            if (t instanceof ChooseTag)
            {
                ct = (ChooseTag) t;
                break; 
            } else 
                t = t.getParent ();
        }
    
        // The choice is marked before rendering; without an enclosing ChooseTag the body is always
        // skipped.
        if ((ct != null) && !ct.getChoosed ())
        {
            ct.setChoosed ();
            return EVAL_BODY_INCLUDE;
        }
        
        return SKIP_BODY;
    }
}
