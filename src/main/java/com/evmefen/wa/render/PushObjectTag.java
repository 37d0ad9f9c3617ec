/*
 * Resolves one WebObject from whichever attribute is given and makes it the current object for the
 * tag body. The object is pushed onto the request's RequestContextImpl and stored as a page-scope
 * variable. Candidates are tried in a fixed order (obj, uuid, loid, path, then url), each only
 * while no object has been found yet. The body runs only if an object was found and pushed;
 * otherwise it is skipped and the attribute values are logged.
 */
package com.evmefen.wa.render;

import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.MethodeURL;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

public class PushObjectTag extends TagSupport {

    private static final byte LL_NONE = 0;
    private static final byte LL_ERROR = 1;
    private static final byte LL_DEBUG = 2;
    private static final byte LL_TRACE_ERROR = 3;
    private static final byte LL_TRACE = 4;
    /**
     * LL is LL_TRACE (4), so LOG_ERROR and LOG_DEBUG below are both true.
     */
    private static final byte LL = LL_TRACE;
    
    private static final boolean LOG_ERROR = LL>=LL_ERROR; 
    private static final boolean LOG_DEBUG = LL>=LL_DEBUG; 
    private static final boolean LOG_TRACE_ERROR = LL>=LL_TRACE_ERROR; 
    private static final boolean LOG_TRACE = LL>=LL_TRACE; 
    
    
    final static Logger log = Logger.getLogger(PushObjectTag.class);
    
    String currentObjectVN="currentObject";     // context variable name of the current object
    
    String uuid;
    String loid;
    String path;
    String url;
    Object obj;
    
    public void setCurrentObjectVN(String currentObjectVN) {
        this.currentObjectVN = currentObjectVN;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
        // An empty attribute is stored as null, so uuid="" counts as not given in doStartTag's
        // checks; the same holds for loid, path and url.
        if (uuid!=null && uuid.length()==0)
            this.uuid = null;
    }

    public void setLoid(String loid) {
        this.loid = loid;
        if (loid!=null && loid.length()==0)
            this.loid = null;
    }

    public void setPath(String path) {
        this.path = path;
        if (path!=null && path.length()==0)
            this.path = null;
    }

    public void setUrl(String url) {
        this.url = url;
        if (url!=null && url.length()==0)
            this.url = null;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }

    public int doStartTag() throws JspException {
        if (uuid!=null || loid!=null || path!=null || url!=null || obj!=null) {
            try {
                RequestContextImpl rctx = (RequestContextImpl)pageContext.getAttribute("com.evmefen.wa.render.renderContext", PageContext.REQUEST_SCOPE);

                WebObject o = null;
                if (obj!=null) {
                    // A value that is not a WebObject throws ClassCastException here, which the
                    // catch logs before skipping the body.
                    o = (WebObject)obj;
                }
                if (o==null && uuid!=null) {
                    o = rctx.getEomDbHelper().getWebObjectByUuid(uuid);
                }
                if (o==null && loid!=null) {
                    o = rctx.getEomDbHelper().getWebObjectByLoid(loid);
                }
                // Each later lookup runs only if the earlier ones gave null: with uuid and path
                // both set, path is used only when the uuid lookup finds nothing.
                if (o==null && path!=null) {
                    o = rctx.getEomDbHelper().getWebObjectByPath(path);
                }
                if (o==null && url!=null) {
                    EomDbHelperImpl dbh = rctx.getEomDbHelperImpl();
                    // No lookup happens for url; the object is built directly from a MethodeURL,
                    // so this branch never leaves o null.
                    o = new WebObjectImpl(dbh
                            , new EomDbObject(dbh.getEomDb(), new MethodeURL(url)));
                }

                if (o==null) {

                    if (LOG_ERROR) 
                        log.error("no object: obj: " + obj + " uuid: " + uuid + " loid: " + loid + " path: " + path + " url: " + url);

                    return SKIP_BODY;
                }

                // push CurrentObject
                rctx.push(o);
                pageContext.setAttribute(currentObjectVN, o, PageContext.PAGE_SCOPE);

            } catch (Exception ex) {
                
                if (LOG_ERROR)
                    log.error("push object: " , ex);
                
                return SKIP_BODY;
            }
            return EVAL_BODY_INCLUDE;
        }
        if (LOG_DEBUG)
            log.debug("no not null attribute found");
        
        return SKIP_BODY;
    }
 
}
