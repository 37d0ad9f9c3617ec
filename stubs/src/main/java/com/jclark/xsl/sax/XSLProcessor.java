/*
 * Stand-in for XT's com.jclark.xsl.sax.XSLProcessor (James Clark's XT is not served by any
 * package registry). Only the members the project calls; the work is done by Xalan's TrAX
 * through XSLProcessorImpl.
 */
package com.jclark.xsl.sax;

import java.io.IOException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An XSLT processor with a loaded stylesheet: parameters are set, an output method handler
 * chosen, and each parse of an input document runs the stylesheet over it.
 */
public interface XSLProcessor {

    /**
     * Sets a top-level stylesheet parameter; any Java object may be passed (extension
     * functions receive it as is).
     */
    public void setParameter(String name, Object value);

    public void setOutputMethodHandler(OutputMethodHandlerImpl handler);

    /**
     * Parses the input document and writes the result of the stylesheet through the output
     * method handler.
     */
    public void parse(InputSource input) throws SAXException, IOException;
}
