/*
 * Body tag whose trimmed body text is passed as a sort specification to the nearest enclosing
 * SorterTag. An empty body or no SorterTag ancestor does nothing, and errors from sort surface as
 * a JspException.
 */
package com.evmefen.wa.render;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

public class SortTag  extends BodyTagSupport {
  
  BodyContent bodyContent;
  
  public SortTag() {
  }
  
  public void setBodyContent(BodyContent b)  {
    bodyContent = b;
  }
  
  public int doAfterBody() throws JspException {
    SorterTag sorter;
    Tag t;
    String s;
    t = getParent();
    while ( t != null ) {
      if ( t instanceof SorterTag ) {
        sorter = (SorterTag)t;
        if ( bodyContent != null ) {
          try {
            // trim keeps whitespace-only bodies from triggering a sort.
            if ( (s = bodyContent.getString().trim()).length() > 0 ) {
              sorter.sort(s);
            }
          }
          catch (Exception ex) {
            throw new JspException(ex);
          }
        }
        break;
      }
      t = t.getParent();
    }
    return SKIP_BODY;
  }
  
}
