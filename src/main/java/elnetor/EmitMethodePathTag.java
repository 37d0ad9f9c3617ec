/*
 * JSP tag that writes the path of the object on top of the publication context's object stack to
 * the page through PagePubTag.emitMethodeFilePath. When the render context, a stacked object or
 * its path is missing, nothing is written, and the body is always evaluated.
 */
package elnetor;

import com.evmefen.wa.render.RequestContextImpl;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class EmitMethodePathTag extends TagSupport {

  public EmitMethodePathTag() {
    super();
  }

  public int doStartTag()
      throws JspException {

    if (Log.log.isDebugEnabled())
      Log.log.debug("emitMethodePath doStartTag");

    PubContext pubc;
    try {
      RequestContextImpl rctx =
        (RequestContextImpl) pageContext.getAttribute(
            "com.evmefen.wa.render.renderContext", PageContext.REQUEST_SCOPE);
      pubc = rctx.getPubContext();
    }
    catch (Exception ex) {
      // A missing or wrongly typed request attribute ends here, so the tag writes nothing.
      return EVAL_BODY_INCLUDE;
    }
      
    if (pubc.objectsStack.empty())
      return EVAL_BODY_INCLUDE; 
    
    CurrentObject currObj;
    if ((currObj = (CurrentObject) pubc.objectsStack.peek()) == null
      || currObj.path == null)
      return EVAL_BODY_INCLUDE;
    
    PagePubTag.emitMethodeFilePath(pageContext.getOut(), currObj.path);
      
    return EVAL_BODY_INCLUDE;
  }
  
}
