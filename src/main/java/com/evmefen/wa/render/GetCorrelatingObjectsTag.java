/*
 * Start tag that fills the var list through the target's ingoing correlations instead.
 */
package com.evmefen.wa.render;

import javax.servlet.jsp.JspException;

public class GetCorrelatingObjectsTag extends GetCorrelatedObjectsBase
{
    @Override
    public int doStartTag () throws JspException
    {
        getObjects (false);
        return super.doStartTag ();
    }
}
