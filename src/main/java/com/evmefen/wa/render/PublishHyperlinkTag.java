/*
 * Publishes the object a Hyperlink points to, passing the hyperlink's own crop data to the
 * inherited publishContent. It then works out the destination URL, may write it back into the
 * hyperlink, may expose it as a page variable, and may strip the crop data. The render context and
 * PubContext are looked up as in PublishContentTag. With a null hyperlink or PubContext nothing is
 * published, and super.doStartTag() still decides how the body is handled.
 */
package com.evmefen.wa.render;

import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.Hyperlink;
import com.evmefen.wa.util.HyperlinkCropData;

import elnetor.PubContext;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;

/**
 * tag that can be used to easily publish hyperlinks
 * in jsp templates, using tag libs
 */
public class PublishHyperlinkTag extends PublishContentBase {
    private static final Logger log = Logger.getLogger(PublishHyperlinkTag.class);

    private Hyperlink hyperlink;
    private String destinationUrl;
    /**
     * Both flags default to true; a null Boolean set through the setter counts as false in every
     * check below.
     */
    private Boolean updateHyperlinkUrl=true;
    private Boolean removeCropData=true;
    private String destinationUrlVar;
    

    public void setHyperlink(Hyperlink hyperlink) {
        this.hyperlink = hyperlink;
    }

    public void setDestinationUrl(String destinationUrl) {
        this.destinationUrl = destinationUrl;
    }

    public void setUpdateHyperlinkUrl(Boolean updateHyperlinkUrl) {
        this.updateHyperlinkUrl = updateHyperlinkUrl;
    }

    public void setRemoveCropData(Boolean removeCropData) {
        this.removeCropData = removeCropData;
    }

    public void setDestinationUrlVar(String destinationUrlVar) {
        this.destinationUrlVar = destinationUrlVar;
    }

    @Override
    public int doStartTag() throws JspException {
        try {
            RequestContextImpl rctx = (RequestContextImpl)pageContext.getAttribute("com.evmefen.wa.render.renderContext", PageContext.REQUEST_SCOPE);
            PubContext pubc = rctx.getPubContext();
            if (hyperlink != null && pubc != null) {
                EomDbObject obj = hyperlink.getEomDbObject();
                if (obj != null) {
                    HyperlinkCropData cd = hyperlink.getCropData();

                    publishContent(obj, cd, pageContext.getResponse().getCharacterEncoding(), rctx, pubc, log, pageContext);

                    // The URL is computed only if something will use it: the hyperlink update, the
                    // page variable, or both.
                    if ((updateHyperlinkUrl != null && updateHyperlinkUrl) || destinationUrlVar != null) {
                        String url;
                        if (destinationUrl == null) {
                            // Without an explicit destinationUrl, the URL comes from the
                            // PubContext destination for resolvedDestinationPath, an inherited
                            // field read here after publishContent has run.
                            url = pubc.dest.getObjectDestinationUrl(resolvedDestinationPath, false);
                        } else {
                            url = destinationUrl;
                        }
                        if (updateHyperlinkUrl != null && updateHyperlinkUrl)
                            hyperlink.setResolvedUrl(url);

                        if (destinationUrlVar != null)
                            pageContext.setAttribute(destinationUrlVar, url, PageContext.PAGE_SCOPE);
                    }

                    // Crop data is removed only after publishing and URL handling, so
                    // publishContent still received it.
                    if (removeCropData != null && removeCropData)
                        hyperlink.removeCropData();
                } else {
                    log.error("no object");
                    return super.doStartTag();
                }
            }

        } catch (Exception ex) {
            Logger.getLogger(getClass()).error("doStartTag: ", ex);
            throw new JspException(ex);
        }
        return super.doStartTag();
    }


}
