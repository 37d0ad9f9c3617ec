/*
 * Start tag that fills the var list with objects reached through the target's outgoing
 * correlations.
 */
package com.evmefen.wa.render;

import javax.servlet.jsp.JspException;

/**
* Get outgoing correlations tag
*/
public class GetCorrelatedObjectsTag extends GetCorrelatedObjectsBase 
{ 
    @Override
    public int doStartTag ()  throws JspException 
    {
        getObjects (true);
        return super.doStartTag ();
    }
}
