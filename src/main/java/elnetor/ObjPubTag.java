/*
 * Implements a JSP tag that finds the current request's publish context, can expose it to the page
 * as a PublishContext bean, and writes the path of the object on top of the context's object
 * stack. The setters run before doStartTag, which resolves the context and always includes the
 * body.
 */
package elnetor;

import com.evmefen.wa.pub.PublishContext;
import com.evmefen.wa.render.RequestContextImpl;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class ObjPubTag extends TagSupport {
  private String pubContextName = null;
  private String parserClass = "org.apache.xerces.parsers.SAXParser";
  boolean emitMethodePath = true;

  PublishContext pubcBean;
  PubContext pubc = null;

  /**
   * A missing render context makes the cast result null, so the getPubContext call throws; the
   * catch turns that into a logged error and a null pubc.
   */
  private void getPubc() {
    try {
      RequestContextImpl rctx = (RequestContextImpl)pageContext.
        getAttribute("com.evmefen.wa.render.renderContext", PageContext.
        REQUEST_SCOPE);
      pubc = rctx.getPubContext();
    } catch (Exception ex) {
      Log.log.error("objPub: ", ex);
      pubc = null;
    }
    if (pubc == null)
      Log.log.error("objPub: no publish context");
  }

  public void setPubContextName(String name) { pubContextName = name; }

  public void setEmitMethodePath(String value) {
    // Only a value starting with lowercase 'n' disables path output; null, empty, "N" or anything
    // else enables it.
    if (value != null && value.length() > 0 && value.charAt(0) == 'n')
      emitMethodePath = false;
    else
      emitMethodePath = true;
  }

  public int doStartTag() throws JspException {
    getPubc();
    if (pubc != null) {
      if (pubContextName != null) {
        // The bean is only created and bound when a name was given; the page sees it under that
        // name in page scope.
        pubcBean = new PublishContext(pubc, this);
        pageContext.setAttribute(pubContextName, pubcBean);
      }

      // emit the Methode path of the current object, if any
      if (emitMethodePath && !pubc.objectsStack.empty()) {
        // peek leaves the object on the stack, so nested tags still see it as current.
        CurrentObject currObj = (CurrentObject)pubc.objectsStack.peek();
        if (currObj != null && currObj.path != null)
          PagePubTag.emitMethodeFilePath(pageContext.getOut(),
            currObj.path);
      }
    }

    return EVAL_BODY_INCLUDE;
  }
}
