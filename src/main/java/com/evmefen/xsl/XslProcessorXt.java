/*
 * Adapts an XT processor to the common contract. Each transform installs a new output handler
 * bound to a destination, either the servlet response or a given stream, and then parses the
 * input. A DOM input is serialized to bytes and sent through the stream path. StreamDestination
 * hands back the same stream whatever content type or encoding XT asks for.
 */
package com.evmefen.xsl;

import com.evmefen.wa.util.Xml;
import com.jclark.xsl.sax.GenericDestination;
import com.jclark.xsl.sax.OutputMethodHandlerImpl;
import com.jclark.xsl.sax.ServletDestination;
import com.jclark.xsl.sax.XSLProcessor;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;

import javax.servlet.ServletResponse;
import javax.xml.transform.dom.DOMSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XslProcessorXt implements XslProcessor {

    static final Logger log = Logger.getLogger("xtproc");

    private XSLProcessor xslProcessor;

    /**
     * Constructor.
     **/
    public XslProcessorXt(XSLProcessor p) {
        xslProcessor = p;
    }


    public void setParameter(String name, Object val) {
        xslProcessor.setParameter(name, val);
    }


    public void transform(InputSource input, ServletResponse response) throws Exception {
        OutputMethodHandlerImpl ohandler =
                new OutputMethodHandlerImpl(xslProcessor);
        ohandler.setDestination(new ServletDestination(response));
        // A new handler is installed on each call, replacing the previous one, so an earlier
        // destination is never written to again.
        xslProcessor.setOutputMethodHandler(ohandler);
        xslProcessor.parse(input);
    }


    public void transform(InputSource input, OutputStream os, String outputEncoding) throws Exception {
        OutputMethodHandlerImpl ohandler =
                new OutputMethodHandlerImpl(xslProcessor);
        ohandler.setDestination(new StreamDestination(os, outputEncoding));
        xslProcessor.setOutputMethodHandler(ohandler);
        xslProcessor.parse(input);
    }

    public void transform(DOMSource input, OutputStream os, String outputEncoding)
    throws Exception {
        // The node must be a Document or the cast throws ClassCastException; it is serialized to
        // bytes and re-parsed, since this path only reads InputSource.
        InputSource inputSource = new InputSource(
                new ByteArrayInputStream(
                        Xml.toByteArray((Document) input.getNode(), null, false)
                )
        );
        // Copying the system id keeps relative URIs in the input resolvable against its original
        // location.
        inputSource.setSystemId(input.getSystemId());
        transform(inputSource, os, outputEncoding);
    }

    /**
     * Inner class, so each instance is tied to the enclosing processor.
     */
    public class StreamDestination extends GenericDestination {
        private final OutputStream outputStream;
        public StreamDestination(OutputStream os, String outputEncoding) {
            outputStream = os;
            setEncoding(outputEncoding);
        }
        /**
         * The requested content type and encoding are ignored; the encoding given to the
         * constructor is what setEncoding recorded.
         */
        public OutputStream getOutputStream(String contentType, String encoding) {
            return outputStream;
        }
    }

}
