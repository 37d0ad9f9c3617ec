/*
 * Runs a compiled Xalan stylesheet by streaming SAX events: the XMLReader parses the input and
 * sends content and lexical events to the TransformerHandler, whose result target is set by each
 * transform call just before parsing. The handler's Transformer takes stylesheet parameters and
 * also serves DOM input directly. reset swaps in a new handler and Transformer while keeping the
 * same reader and templates.
 */
package com.evmefen.xsl;

import java.io.OutputStream;
import java.io.Writer;

import javax.servlet.ServletResponse;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class XslProcessorXalan implements XslProcessor {

    static final Logger log = Logger.getLogger("xsltproc");

    private TransformerHandler transformerHandler;
    private Transformer transformer;
    private XMLReader reader;

    /**
     * Package-visible so the factory's reset can build a new TransformerHandler from the same
     * compiled templates.
     */
    Templates templates;

    public XslProcessorXalan(TransformerHandler th,
                             Templates templates,
                             XMLReader reader,
                             EntityResolver entityResolver,
                             URIResolver uriResolver,
                             ErrorHandler errorHandler) throws Exception {

        transformerHandler = th;
        this.templates = templates;
        // Parameters and DOM transforms go through this Transformer, so parameters set here apply
        // to the SAX-driven runs of the same handler.
        transformer = th.getTransformer();
        transformer.setURIResolver(uriResolver);

        // The factory passes no reader when it reuses cached templates, so one is created here; a
        // supplied reader keeps the resolver and error handler it already has.
        if (reader == null) {
            reader = XMLReaderFactory.createXMLReader(XslProcessorFactory.SAX_PARSER_CLASS);
            reader.setEntityResolver(entityResolver);
            reader.setErrorHandler(errorHandler);
        }
        this.reader = reader;
        reader.setContentHandler(th);
        // Registering the handler as the SAX lexical-handler property also forwards comments,
        // CDATA sections and DTD events into the transformation.
        reader.setProperty("http://xml.org/sax/properties/lexical-handler", th);
    }

    /**
     * Rewires the same reader to a new handler and replaces the Transformer, so parameters set
     * before the reset are gone.
     */
    public void reset(TransformerHandler th) throws Exception {
        transformerHandler = th;
        transformer = th.getTransformer();
        reader.setContentHandler(th);
        reader.setProperty("http://xml.org/sax/properties/lexical-handler", th);
    }

    public void setParameter(String name, Object val) {
        // Xalan refuses a null value; a null parameter is left unset.
        if (val != null)
            transformer.setParameter(name, val);
    }


    public void transform(
            InputSource input,
            OutputStream os,
            String outputEncoding)
    throws Exception {
        // The result must be set before parsing because the handler writes output as events
        // arrive.
        transformerHandler.setResult(new StreamResult(os));
        reader.parse(input);
    }


    public void transform(InputSource input, ServletResponse response)
            throws Exception {
        // Output bytes go straight to the response's output stream.
        transformerHandler.setResult(new StreamResult(response.getOutputStream()));
        reader.parse(input);
    }


    public void transform(InputSource input, Writer writer)
    throws Exception {
        // The Writer receives characters, so the byte encoding is decided by the Writer, not by
        // the stylesheet.
        transformerHandler.setResult(new StreamResult(writer));
        reader.parse(input);
    }


    public void transform(DOMSource input, OutputStream os, String outputEncoding)
    throws Exception {
        // DOM input skips the reader and handler and runs the Transformer on the tree itself.
        transformer.transform(input, new StreamResult(os));
    }
}
