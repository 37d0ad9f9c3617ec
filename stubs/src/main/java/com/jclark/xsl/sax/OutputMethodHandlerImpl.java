/*
 * Stand-in for XT's com.jclark.xsl.sax.OutputMethodHandlerImpl (James Clark's XT is not served
 * by any package registry): turns the stylesheet's output method into a content type and
 * encoding and asks the destination for the stream.
 */
package com.jclark.xsl.sax;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Connects a processor's output to a destination.
 */
public class OutputMethodHandlerImpl {

    private GenericDestination destination;

    /** The processor is not needed: it is the processor that calls this handler. */
    public OutputMethodHandlerImpl(XSLProcessor processor) {
    }

    public void setDestination(GenericDestination destination) {
        this.destination = destination;
    }

    /**
     * The encoding the output is written in: the destination's when it has one, else the
     * stylesheet's, else UTF-8.
     */
    String getEncoding(String stylesheetEncoding) {
        if (destination != null && destination.getEncoding() != null) {
            return destination.getEncoding();
        }
        return stylesheetEncoding != null ? stylesheetEncoding : "UTF-8";
    }

    /**
     * Opens the destination for an output method ("xml", "html" or "text") and an optional
     * media type.
     */
    OutputStream getOutputStream(String method, String mediaType, String encoding) throws IOException {
        if (destination == null) {
            throw new IOException("no destination set for the output of the transform");
        }
        String contentType = mediaType;
        if (contentType == null) {
            if ("html".equals(method)) {
                contentType = "text/html";
            } else if ("text".equals(method)) {
                contentType = "text/plain";
            } else {
                contentType = "text/xml";
            }
        }
        return destination.getOutputStream(contentType, encoding);
    }
}
