/*
 * Publishes the EomDbObject behind a WebObject from a JSP tag. It takes the request's
 * RequestContextImpl and its PubContext, builds crop data from an optional PxpShape, and hands
 * everything to the inherited publishContent. It then records a web-pub ticket when a channel is
 * set. Nothing is published when webObject or the PubContext is null, and the tag body is always
 * skipped.
 */
package com.evmefen.wa.render;

import com.evmefen.print.pxp.PxpCropData;
import com.evmefen.print.pxp.PxpShape;
import com.evmefen.wa.util.EomDbObject;

import elnetor.PubContext;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;

/**
 * tag that can be used to easily publish content
 * in jsp templates, using tag libs
 */
public class PublishContentTag extends PublishContentBase {
    private static final Logger log = Logger.getLogger(PublishContentTag.class);

    private WebObject webObject;
    private String channel;
    private PxpShape pxpShape;

    public void setWebObject(WebObject webObject) {
        this.webObject = webObject;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setPxpShape(PxpShape pxpShape) {
        this.pxpShape = pxpShape;
    }


    @Override
    public int doStartTag() throws JspException {
        try {
            // The render context must already be stored in request scope under this key; if it is
            // missing or of another type, this or the next line throws, and the catch turns that
            // into a JspException.
            RequestContextImpl rctx = (RequestContextImpl)pageContext.getAttribute("com.evmefen.wa.render.renderContext", PageContext.REQUEST_SCOPE);
            PubContext pubc = rctx.getPubContext();
            if (webObject != null && pubc != null) {
                EomDbObject obj = webObject.getEomDbObject();
                if (obj != null) {
                    // create crop data if possible
                    PxpCropData data = null;
                    // Crop data needs a combined transform and a positive size; a shape with width
                    // 0, for example, leaves data null, so publishContent receives no crop data.
                    if (pxpShape != null && pxpShape.getCombinedTm() != null && pxpShape.getWidth() > 0 && pxpShape.getHeight() > 0) {
                        data = new PxpCropData(obj.getSystemMetadata(), pxpShape);
                    }
                    
                    publishContent(obj, data, pageContext.getResponse().getCharacterEncoding(), rctx, pubc, log, pageContext);

                    // generate web-pub ticket if required
                    if (channel != null) {
                        // Reached only when publishContent returned without throwing, so no ticket
                        // is recorded for content that failed to publish.
                        rctx.setWebPubTicket(webObject, channel);
                    }

                } else {
                    log.error("no object");
                }
            }

            return SKIP_BODY;
        } catch (Exception ex) {
            Logger.getLogger(getClass()).error("doStartTag: ", ex);
            throw new JspException(ex);
        }
    }


}
