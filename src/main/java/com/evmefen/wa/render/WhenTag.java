/*
 * JSP tag that includes its body only when its test is true and the nearest enclosing ChooseTag
 * has not been chosen yet. It marks that ChooseTag, so later when tags inside it skip their
 * bodies.
 */
package com.evmefen.wa.render;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class WhenTag extends TagSupport
{
    Boolean test;
    
    public WhenTag()
    {
    }
    
    public void setTest(Boolean test)
    {
        this.test = test;
    }
    
    public int doStartTag() throws JspException
    {
        ChooseTag ct = null;
        // Walks up to the nearest ChooseTag; without one, the body is always skipped.
        for (Tag t = getParent(); t != null; t = t.getParent())
            if (t instanceof ChooseTag)
            {
                ct = (ChooseTag) t;
                break;
            }

        if (ct != null && !ct.getChoosed() && test)
        {
            ct.setChoosed();
            return TagSupport.EVAL_BODY_INCLUDE;
        }
        else
            return TagSupport.SKIP_BODY;
    }

}
