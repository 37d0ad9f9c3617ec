/*
 * Stand-in for XT's com.jclark.xsl.sax.ServletDestination (James Clark's XT is not served by
 * any package registry): writes a transform's output to a servlet response.
 */
package com.jclark.xsl.sax;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletResponse;

/**
 * Sets the response's content type (with charset) from the output method and writes to the
 * response's output stream.
 */
public class ServletDestination extends GenericDestination {

    private final ServletResponse response;

    public ServletDestination(ServletResponse response) {
        this.response = response;
    }

    @Override
    public OutputStream getOutputStream(String contentType, String encoding) throws IOException {
        response.setContentType(contentType + "; charset=" + encoding);
        return response.getOutputStream();
    }
}
