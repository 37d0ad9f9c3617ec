/*
 * Publishes a further JSP template as its own output file from inside an enclosing pagePub or
 * objPub tag. setParent walks up the tag tree to find that enclosing tag. doStartTag reads the
 * publish context and the calling JSP's path from the request-scoped render context, then builds
 * an output file name in one of two ways: from the current object's path under an objPub, or from
 * the template's directory relative to the destination's JSP root otherwise. Both branches resolve
 * the template against the calling JSP and pass everything to PublishServletBase.processObject.
 * The page's JspWriter is passed only when embed is set. The setters must run before doStartTag,
 * which reads their fields.
 */
package elnetor;

import com.evmefen.wa.render.RequestContextImpl;
import com.evmefen.wa.util.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class PageCallTag extends TagSupport {
    // parent tag params
    String jspPage = null;
    String pageName = null;
    String outputPrefix = null;

    // own tag params------------------------------
    String destinationName = null;
    /**
     * Stays true unless setEmbed receives a value starting with 'n'.
     */
    boolean embed = true;

    // loaded own data
    PubContext pubc;
    HttpServletRequest req; // needed to get webapp context
    String requestURL; // request url
    /**
     * The nearest enclosing ObjPubTag or PagePubTag found by setParent, or null when there is
     * none; doStartTag skips the body in that case.
     */
    Tag tag;

    /**
     * Any failure here, such as a missing attribute or one of the wrong type, is logged and leaves
     * pubc null, which makes doStartTag skip the body.
     */
    private void getPubc() {
        String dbgPrefix = "pageCall: ";

        if (Log.logger.isDebugEnabled())
            Log.logger.debug("pageCall start");

        req = (HttpServletRequest) pageContext.getRequest();
        requestURL = req.getRequestURL().toString();

        try {
            RequestContextImpl rctx = (RequestContextImpl) pageContext.getAttribute("com.evmefen.wa.render.renderContext", PageContext.REQUEST_SCOPE);
            pubc = ((RequestContextImpl) rctx).getPubContext();
            // Used as the base path that relative jspPage values are resolved against in both
            // publishing branches.
            parentJsp = rctx.getRequestInterpreter().getJspPath();
        }
        catch (Exception ex) {
            Log.logger.error(dbgPrefix, ex);
            pubc = null;
        }

        if (pubc == null)
            Log.logger.error(dbgPrefix + "no publish context");
    }

    public void setParent(Tag parent) {
        super.setParent(parent);

        // Climbs past unrelated tags until it reaches a publishing tag or runs out of ancestors,
        // so tag ends as null when no pagePub or objPub encloses this one.
        while (parent != null && !(parent instanceof ObjPubTag) && !(parent instanceof PagePubTag)) {
            parent = parent.getParent();
            if (parent == null)
                break;
        }
        tag = parent;
    }

    String parentJsp;

    public int doEndTag() throws JspException {
        if (Log.logger.isDebugEnabled())
            Log.logger.debug("pageCall end");

        return EVAL_PAGE;
    }

    public void setEmbed(String emb) {
        // Only the first character counts: "no" or "n" disables embedding, while null, empty or
        // any other value enables it.
        if (emb != null && emb.length() > 0 && emb.charAt(0) == 'n')
            embed = false;
        else embed = true;
    }

    public void setPageName(String pn) {
        if (Log.logger.isDebugEnabled())
            Log.logger.debug("setPageName: " + pn);
        pageName = pn;
    }

    public void setOutputPrefix(String prefix) {
        if (Log.logger.isDebugEnabled())
            Log.logger.debug("outputPrefix: " + prefix);

        outputPrefix = prefix;
        int last;
        // Removes a single trailing slash, so "out/" becomes "out", "a//" becomes "a/", and "/"
        // becomes empty and is then stored as null.
        if (outputPrefix.length() > 0 && (outputPrefix.charAt(last = outputPrefix.length() - 1) == '/')) {
            outputPrefix = outputPrefix.substring(0, last);
        }
        if (outputPrefix.length() == 0)
            outputPrefix = null;
    }

    public void setPageTemplate(String template) {
        if (Log.logger.isDebugEnabled())
            Log.logger.debug("setPageTemplate: " + template);
        jspPage = template;
    }

    public void setDestination(String destinationName) {
        if (Log.logger.isDebugEnabled())
            Log.logger.debug("destination name for page call: " + destinationName);
        this.destinationName = destinationName;
    }

    public int doStartTag() throws JspException {
        String dbgPrefix = "pageCall ";
        getPubc();

        if (Log.logger.isDebugEnabled())
            Log.logger.debug(dbgPrefix + "doStartTag");

        if (tag == null) {
            Log.logger.error(dbgPrefix + "must be inside a pagePub or objPub element");
            return SKIP_BODY;
        }
        if (pubc == null)
            return SKIP_BODY;

        if (tag instanceof ObjPubTag) {
            return doObjStartTag();
        }

        // Pag Pub section
        Destination dest = pubc.dest;

        // A named destination overrides the context's own; when getDestination finds nothing, the
        // assignment yields null and the context destination is restored.
        if (destinationName != null && destinationName.length() > 0 && (dest = pubc.config.getDestination(destinationName)) == null)
            dest = pubc.dest;

        if (jspPage == null) {
            Log.logger.error("no pageTemplate for page call");
            return SKIP_BODY;
        }

        String pageName = this.pageName;
        // Without an explicit name, the last segment of the template is used, e.g. "pages/home"
        // gives "home".
        if (pageName == null)
            pageName = jspPage.substring(jspPage.lastIndexOf('/') + 1);

        // A template ending in '/' leaves an empty name; a single space keeps the later charAt(0)
        // check valid.
        if (pageName.length() == 0)
            pageName = " ";

        // remove web app root from jsp path and add fixed jsp ext
        String pre = dest.jspRoot;

        try {
            int pos;

            URI jspUrl = new URI(jspPage + ".jsp");
            jspUrl = jspUrl.resolve(new URI(parentJsp));
            String jspPath = jspUrl.getPath();

            String destPath = jspPath;

            // Example: jspPath "/tpl/sec/page.jsp" with jspRoot "/tpl" becomes "/sec/page.jsp",
            // and the next step cuts it to the directory "/sec/"; a path whose only slash is at
            // index 0 becomes "/".
            if (destPath.startsWith(pre))
                destPath = destPath.substring(pre.length());

            if ((pos = destPath.lastIndexOf('/')) > 0)
                destPath = destPath.substring(0, pos + 1);
            else
                destPath = "/";

            // A name with no dot gets the destination's object HTML extension appended.
            if ((pos = pageName.lastIndexOf('.')) == -1)
                pageName = pageName + dest.objHtmlExt;

            // The prefix is removed only when a '/' follows it, so prefix "/sec" turns "/sec/x/"
            // into "/x/" but leaves "/section/" alone; otherwise omitMethodeRootFromPages drops
            // the first directory, e.g. "/root/sec/" becomes "/sec/".
            if (dest.removePathPrefix && destPath.startsWith(dest.pathPrefix) && destPath.charAt(dest.pathPrefix.length()) == '/') {
                destPath = destPath.substring(dest.pathPrefix.length());
            }
            else if (dest.omitMethodeRootFromPages) {
                if ((pos = destPath.indexOf('/', 1)) > 0)
                    destPath = destPath.substring(pos);
            }

            // A page name starting with '/' is taken as absolute and ignores the computed
            // directory.
            String destFile = (pageName.charAt(0) == '/') ? pageName : destPath + pageName;

            JspWriter w = embed ? pageContext.getOut() : null;
            if (Log.logger.isDebugEnabled())
                Log.logger.debug("pagecall(pagePub) - jspPath: " + jspPath);
            // The object on top of the stack is the one published under the new template.
            PublishServletBase.processObject((HttpServletRequest) pageContext.getRequest(),
                    (HttpServletResponse) pageContext.getResponse(), (CurrentObject) pubc.objectsStack.peek(), jspPath, destFile, dest, pubc, w);

            // The tag body is still rendered into the current page after the call.
            return EVAL_BODY_INCLUDE;
        }
        catch (RuntimeException ex) {
            // Runtime exceptions are logged and rethrown unchanged, while checked ones are wrapped
            // in a JspException carrying only their text.
            Log.logger.error("pageCall: publication aborted" + ex);
            throw ex;
        }
        catch (Exception e) {
            throw new JspException("pageCall: " + e);
        }
    }

    /**
     * The objPub branch: the output file is named after the current object's repository path
     * rather than the template.
     */
    private int doObjStartTag() throws JspException {
        Destination dest = pubc.dest;

        if (destinationName != null && destinationName.length() > 0 && (dest = pubc.config.getDestination(destinationName)) == null)
            dest = pubc.dest;

        if (jspPage == null) {
            Log.logger.error("no pageTemplate for page call");
            return SKIP_BODY;
        }

        if (outputPrefix == null)
            outputPrefix = "";

        // remove web app root from jsp path and add fixed jsp ext
        String pre = this.req.getContextPath() + dest.jspRoot;

        try {
            int pos;

            URI jspUrl = new URI(jspPage + ".jsp");
            jspUrl = jspUrl.resolve(new URI(parentJsp));
            String jspPath = jspUrl.getPath();

            CurrentObject currObj;
            // No current object, or a null one on top of the stack, means there is nothing to
            // publish, so the body is skipped.
            if (pubc.objectsStack.empty() || (currObj = (CurrentObject) pubc.objectsStack.peek()) == null) {
                if (Log.logger.isDebugEnabled()) Log.logger.debug("no current object");
                return SKIP_BODY;
            }

            String path;
            if ((path = currObj.path) == null) {
                Log.logger.error("no object path");
                return SKIP_BODY;
            }

            // Splits the object path at its last slash, e.g. "/a/b/story.xml" gives "/a/b/" and
            // "story.xml"; a path with no slash gives an empty dirName and the whole path as
            // fileName.
            String dirName = path.substring(0, (pos = path.lastIndexOf('/')) + 1);
            String fileName = path.substring(pos + 1);
            String destPath;

            // Same rule as the page branch: the prefix is stripped only when a '/' follows it.
            if (dest.removePathPrefix && dirName.startsWith(dest.pathPrefix) && dirName.charAt(dest.pathPrefix.length()) == '/')
                dirName = dirName.substring(dest.pathPrefix.length());

            // A pageName containing a slash replaces both directory and file, e.g. "x/y" gives
            // "x/" and "y"; without a slash only the file name is replaced.
            if (pageName != null && pageName.length() > 0) {
                if ((pos = pageName.lastIndexOf('/')) >= 0) {
                    dirName = pageName.substring(0, pos + 1);
                    fileName = pageName.substring(pos + 1);
                }
                else fileName = pageName;

                if (fileName.lastIndexOf('.') == -1)
                    fileName += dest.objHtmlExt;
            }
            else {
                // Without a pageName, the object's own extension is swapped, e.g. "story.xml"
                // becomes "story" plus objHtmlExt; a name without a dot simply has it appended.
                if ((pos = fileName.lastIndexOf('.')) >= 0)
                    fileName = fileName.substring(0, pos) + dest.objHtmlExt;
                else
                    fileName += dest.objHtmlExt;
            }
            destPath = dirName + fileName;

            // The final path is the time suffix, then the output prefix, then the directory and
            // file.
            String destFile = pubc.resolvedTimeSuffix + outputPrefix + destPath;

            JspWriter w = embed ? pageContext.getOut() : null;
            if (Log.logger.isDebugEnabled())
                Log.logger.debug("pagecall(objPub) - jspPath: " + jspPath);
            PublishServletBase.processObject((HttpServletRequest) pageContext.getRequest(),
                    (HttpServletResponse) pageContext.getResponse(), (CurrentObject) pubc.objectsStack.peek(), jspPath, destFile, dest, pubc, w);

            return EVAL_BODY_INCLUDE;
        }
        catch (RuntimeException ex) {
            Log.logger.error("pageCall: publication aborted" + ex);
            throw ex;
        }
        catch (Exception e) {
            throw new JspException("exc4. : " + e);
        }
    }
}
