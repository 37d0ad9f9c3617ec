/*
 * Common contract for running one compiled stylesheet, implemented by a Xalan-backed and an
 * XT-backed processor. Parameters are set first, then one transform call parses the input and
 * writes the result to a stream or servlet response.
 */
package com.evmefen.xsl;

import java.io.OutputStream;

import javax.servlet.ServletResponse;
import javax.xml.transform.dom.DOMSource;

import org.xml.sax.InputSource;

/**
 * Generic interface to various XSLT processors.
 *
 */
public interface XslProcessor {

    /**
     * Sets a stylesheet parameter.
     **/
    public void setParameter(String name, Object val);

    public void transform(InputSource inputSource,
                          OutputStream os, String outputEncoding)
            throws Exception;

    public void transform(InputSource source, ServletResponse response)
    throws Exception;

    public void transform(DOMSource source, OutputStream os, String outputEncoding)
    throws Exception;
}
