package com.evmefen.xsl;

import javax.xml.transform.URIResolver;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public interface XslProcessorFactory {

    /**
     * Special value for createTransformerFactory. It is treated like null, so the default JAXP
     * lookup is used.
     */
    public static final String XSL_PROC_XALAN = "xalan";

    public static final String SAX_PARSER_CLASS =
            "org.apache.xerces.parsers.SAXParser";

    /**
     * Returns an XslProcessor for the supplied InputSource.  The given
     * lastModified value is used to determine if the xml has modified
     * (relative to cached version) or not.
     */
    public XslProcessor createXslProcessor(
            EntityResolver entityResolver,
            URIResolver uriResolver,
            InputSource inputSource,
            String xslId,
            long lastModified)
            throws Exception;

    /**
     * Resets the XslProcessor's internal state so the processor can be
     * reused.
     *
     * @param xslProcessor the XslProcessor
     * @return the same XslProcessor
     **/
    public XslProcessor reset (XslProcessor xslProcessor) throws Exception;

    /**
     * Turning the cache off stops lookups and stores but keeps existing entries. Those entries are
     * reused if it is turned on again.
     */
    public void enableCache(boolean tv);
}
