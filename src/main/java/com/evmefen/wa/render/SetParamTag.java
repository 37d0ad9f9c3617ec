/*
 * Tag that hands its name and value attributes to the nearest enclosing Transformer tag through
 * setParam and skips its body. With no Transformer ancestor nothing happens; any exception is
 * logged with an empty message and the page continues.
 */
package com.evmefen.wa.render;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

public class SetParamTag extends TagSupport {
  
  /* logging levels */
  
  private static final byte LL_NONE = 0;
  private static final byte LL_ERROR = 1;
  private static final byte LL_DEBUG = 2;
  private static final byte LL_TRACE_ERROR = 3;
  private static final byte LL_TRACE = 4;
  /**
   * Active level; 4 makes all four LOG_ flags below true.
   */
  private static final byte LL = 4;
  
  private static final boolean LOG_ERROR = (LL >= LL_ERROR);
  private static final boolean LOG_DEBUG = (LL >= LL_DEBUG);
  private static final boolean LOG_TRACE_ERROR = (LL >= LL_TRACE_ERROR);
  private static final boolean LOG_TRACE = (LL >= LL_TRACE);
  
  static final Logger log = Logger.getLogger("setParam");
  
  String name;
  Object value;
  
  public SetParamTag() {
  }
  
  public void setName(String name)  {
    this.name = name;
  }
  
  public void setValue(Object value)  {
    this.value = value;
  }
  
  public int doStartTag() throws JspException {
    Tag t;
    String s;
    try {
      t = getParent();
      // Walks up the ancestors so the Transformer need not be the direct parent; only the first
      // one found receives the value.
      while ( t != null ) {
        if ( t instanceof Transformer ) {
          ((Transformer)t).setParam(name, value);
          break;
        }
        t = t.getParent();
      }
    }
    catch (Exception ex) {
      s = "";
      if ( LOG_ERROR )
        log.error(s, ex);
    }
    return SKIP_BODY;
  }
}
