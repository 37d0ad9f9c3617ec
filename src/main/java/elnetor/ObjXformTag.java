/*
 * Implements a JSP tag that runs an XSL stylesheet over the object on top of the request's publish
 * context stack and sends the result to the page or to a page attribute. setXslFile resolves the
 * stylesheet to a real file path and drops any existing processor; doStartTag then loads the
 * object's content when it is XML, filters it by the destination's channels and page accessories,
 * merges in metadata, and transforms it with a processor from the destination's factory. Errors
 * are logged and queued on the publish context instead of stopping the page.
 */
package elnetor;

import com.evmefen.eom.EomEntityResolver;
import com.evmefen.wa.render.RequestContextImpl;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.Xml;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class ObjXformTag extends TagSupport {
  String xslFile = null;
  boolean allMetadata = false;
  String outputStringName = null;
  String outputBytesName = null;
  String encoding = null;

  private XslProcessor xslProcessor;
  String xslFileRealPath;
  long xslLastModified;
  RequestContextImpl rctx;
  PubContext pubc;
  HttpServletRequest req;
  String requestURL;
  ServletContext sc;
  Destination dest;
 
  /**
   * Besides the publish context, caches the request, its URL, the servlet context and the
   * destination; the URL is used as the transform's base and in error messages.
   */
  public void getPubc() {
    req = (HttpServletRequest)pageContext.getRequest();
    requestURL = req.getRequestURL().toString();
    sc = pageContext.getServletContext();
    try {
      rctx = (RequestContextImpl)pageContext.
          getAttribute("com.evmefen.wa.render.renderContext",
          PageContext.REQUEST_SCOPE);
      pubc = rctx.getPubContext();
      dest = pubc.dest;
    } catch (Exception ex) {
      Log.log.error("objXform: ", ex); pubc = null;
    }
    if (pubc == null) Log.log.error("objXform: no publish context");
  }

  public int doEndTag() throws JspException {
    if (Log.log.isDebugEnabled()) Log.log.debug("objXform end");
    return EVAL_PAGE;
  }

  /**
   * The publish context is resolved here to locate the file, and again in doStartTag.
   * Clearing the processor forces a new one for the new file.
   */
  public void setXslFile(String file) {
    getPubc();
    if (Log.log.isDebugEnabled()) Log.log.debug("setXslFile: " + file);
    xslFile = file;
    xslFileRealPath = null;
    xslProcessor = null;
    xslLastModified = 0;
    try {
      // A name of one character or fewer is never resolved and ends in the "not found" branch.
      if (xslFile.length() > 1) {
        if (xslFile.charAt(0) == '/') {
          // absolute path (relative to servlet context)
          xslFileRealPath = sc.getRealPath(xslFile);
        } else {
          // relative path
          String sp = req.getServletPath();
          // cut servlet path up to and including the last '/'
          xslFileRealPath = sc.getRealPath(
              sp.substring(0, sp.lastIndexOf('/')+1) + xslFile);
        }
      }
      // getRealPath returns null when the path cannot be mapped to a file, which is treated as not
      // found.
      if (xslFileRealPath != null) {
        // The file time is only recorded when the destination has a cache; otherwise 0 is passed
        // to the processor factory.
        if (dest.cache != null) {
          File f = new File(xslFileRealPath);
          xslLastModified = f.lastModified();
        }
        return; // file found
      }
      Log.log.error("xsl file " + xslFile + " not found");
    } catch (Exception e) {
      Log.log.error("xsl file err: " + e.toString());
    }
    // Reached after a not-found or an exception, leaving no path so the processor factory gets
    // null.
    xslFileRealPath = null;
    xslLastModified = 0;
  }

  public void setAllMetadata(String value) {
    char first;
    // Values such as "yes", "True" or "1" enable all metadata; null, empty or anything else
    // disables it.
    if (value != null && value.length() > 0 &&
        ((first = value.charAt(0)) == 'y' || first == 'Y' || first == 't' ||
        first == 'T' || first == '1')) {
      allMetadata = true;
    } else
      allMetadata = false;
  }

  public void setOutputString(String name) {
    outputStringName = name;
    // Binding an empty value up front means the page finds a defined attribute even when the
    // transform fails.
    pageContext.setAttribute(outputStringName, "");
  }

  public void setOutputBytes(String name) {
    outputBytesName = name;
    // An empty array plays the same role for the byte output.
    pageContext.setAttribute(outputBytesName, new byte[0]);
  }

  public void setEncoding(String encodingName) {
    encoding = encodingName;
  }

  public int doStartTag() throws JspException {
    if (Log.log.isDebugEnabled()) Log.log.debug("objXform doStartTag");
    getPubc();

    // Once set, the encoding field keeps its value for later uses of the same tag instance.
    if (encoding == null) encoding = "ISO-8859-1";

    if (pubc == null)  // no PubContext
      return SKIP_BODY;

    // Both an empty stack and a null top entry are queued as errors and the body is skipped.
    if (pubc.objectsStack.empty() ||
        (CurrentObject)pubc.objectsStack.peek() == null) {
      String msg = "ObjXform: no current object";
      Log.log.error(msg);
      pubc.queueError(msg);
      return SKIP_BODY;
    }

    CurrentObject currObj = (CurrentObject)pubc.objectsStack.peek();
    EomDbObject dbobj = currObj.eomDbObject;
    String path = currObj.path;

    // Non-XML objects are transformed with empty content, so the stylesheet sees only the merged
    // metadata.
    boolean isXml = PublishServletBase.getIsXml(sc, path);
    byte content[];
    if (isXml) {
      // get current object content
      try { content = currObj.getContent(); }
      catch (Exception ex) { throw new JspException(ex); }
      if (content != null) {
        // filter it by channels and page accessories
        if (dest.channels != null || dest.pageAccessories != null) {
          try {
            content = EomDb.filterXmlContent(content,
                dest.channels, dest.getPageAccessories(pubc.eomDb),
                currObj.path, new EomEntityResolver(pubc.eomDb));
          } catch (Exception ex) {
            // A filtering failure is logged and the unfiltered content is used.
            Log.log.error("filter content: " + ex);
          }
        }
      } else {
        if (Log.log.isDebugEnabled()) Log.log.debug(
            "objXform: no object content");
        content = new byte[0];
      }
    } else {
      content = new byte[0];
    }

    try {
      byte xform[] = null; // xform generated content
      byte loidArray[] = null;
      long cacheLastModifed = 0;

      if (xform != null) {
        if (Log.log.isDebugEnabled())
          Log.log.debug("objXform: \"" + path + "\" found in cache");
      } else {
        if (Log.log.isDebugEnabled())
          Log.log.debug("objXform: \"" + path + "\" xform");
        // perform the necessary xsl transformation
        if (xslProcessor == null) {
          // allocate xslt processor
          xslProcessor =
              dest.xslProcessorFactory.createXslProcessor(
              xslFileRealPath, xslLastModified);
        }
        // The processor is kept across invocations until setXslFile clears it; a null from the
        // factory is reported as a load error.
        if (xslProcessor != null) {
          // A fresh extension object per run holds the objects the stylesheet queues for
          // publication, which are published right after the transform.
          XslExt xslExt = new XslExt(rctx, null, dbobj);
          xslProcessor.setParameter("ext", xslExt);
          xslProcessor.setParameter("pub-context", pubc);
          xslProcessor.setParameter("obj-count", "1");
          xslProcessor.setParameter("obj-index", "0");
          if (path != null) {
            xslProcessor.setParameter("objpath", path);
          }
          // In compatible mode without allMetadata only the database object's attributes are
          // merged; otherwise the full current metadata is serialized and merged.
          if (dest.metadataCompatibleMode && !allMetadata)
            content = Xml.merge(content, null,
                currObj.eomDbObject.getAttributes());
          else
            content = Xml.merge(content, null,
                Xml.toByteArrayAsString(currObj.metadata, null, false));
          String objHtmlExt = dest.objHtmlExt;
          xform = xslProcessor.transform(content, requestURL, encoding);
          // publish all objects queued for publication during transformation
          if (xslExt.queued != null)
            pubc.publishQueued(xslExt.queued);
        } else {
          String msg = "ObjXform jsp \"" + requestURL + "\" xsl file: \"" +
            xslFile + "\" load error";
          Log.log.error(msg);
          pubc.queueError(msg);
        }
      }

      if (xform != null) {
        // html output
        if (outputStringName == null && outputBytesName == null) {
          // send it to JspWriter
          pageContext.getOut().print(new String(xform, encoding));
        } else
        if (outputStringName != null) {
          pageContext.setAttribute(outputStringName, new String(xform, encoding));
        } else {
          pageContext.setAttribute(outputBytesName, xform);
        }
      }

    } catch (AbortPublicationException ex) {
      // An abort is rethrown so publication stops; any other error is logged and queued while the
      // page goes on.
      Log.log.error("Publication aborted " + ex);
      throw ex;
    } catch (Exception e) {
      String msg = "ObjXform \"" + path + "\": ";
      Log.log.error(msg, e);
      pubc.queueError(msg +e);
    }

    return EVAL_BODY_INCLUDE;
  }
}
