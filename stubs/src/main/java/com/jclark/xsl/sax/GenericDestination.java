/*
 * Stand-in for XT's com.jclark.xsl.sax.GenericDestination (James Clark's XT is not served by
 * any package registry): the base of the places a transform's output is written to.
 */
package com.jclark.xsl.sax;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Where the result of a transform goes. A subclass gives the stream; an encoding set here
 * overrides the encoding the stylesheet's xsl:output asks for.
 */
public abstract class GenericDestination {

    private String encoding;

    /**
     * Forces the output encoding; null leaves it to the stylesheet (UTF-8 when it names none).
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getEncoding() {
        return encoding;
    }

    /**
     * Returns the stream the output is written to, in the given encoding.
     *
     * @param contentType MIME type of the output method ("text/html", "text/xml",
     *        "text/plain" or the stylesheet's media-type)
     */
    public abstract OutputStream getOutputStream(String contentType, String encoding)
            throws IOException;
}
