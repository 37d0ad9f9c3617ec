/*
 * Stand-in for XT's com.jclark.xsl.sax.XSLProcessorImpl (James Clark's XT is not served by any
 * package registry). It hands the work on to Xalan's TrAX: the stylesheet is compiled into
 * Templates (shared by clones) and each parse runs a new Transformer. Xalan also runs the
 * stylesheets' XT-style Java extension calls (xmlns:ext="http://www.jclark.com/xt/java/<Class>")
 * on objects passed as parameters.
 */
package com.jclark.xsl.sax;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TemplatesHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.ParserAdapter;

/**
 * The processor: a SAX1 parser reads the stylesheet and the input documents, entities go
 * through the entity resolver, and errors are reported to the error handler (a fatal error
 * stops the transform).
 */
@SuppressWarnings("deprecation")
public class XSLProcessorImpl implements XSLProcessor, Cloneable {

    /** Xalan's own factory: the JDK's built-in XSLTC refuses XT-style Java extension calls. */
    private static final SAXTransformerFactory factory = (SAXTransformerFactory) TransformerFactory.newInstance(
            "org.apache.xalan.processor.TransformerFactoryImpl", XSLProcessorImpl.class.getClassLoader());

    private org.xml.sax.Parser parser;
    private EntityResolver entityResolver;
    private ErrorHandler errorHandler;
    private Templates templates;
    private Map<String, Object> params = new HashMap<String, Object>();
    private OutputMethodHandlerImpl outputMethodHandler;

    public XSLProcessorImpl() {
    }

    /**
     * The parser that reads the stylesheet and the input documents.
     */
    public void setParser(org.xml.sax.Parser parser) {
        this.parser = parser;
    }

    public void setEntityResolver(EntityResolver resolver) {
        this.entityResolver = resolver;
    }

    public void setErrorHandler(ErrorHandler handler) {
        this.errorHandler = handler;
    }

    /**
     * Reads and compiles the stylesheet. Includes and imports are read like documents loaded
     * with document() (see {@link Resolver}).
     */
    public void loadStylesheet(InputSource stylesheet) throws SAXException, IOException {
        synchronized (factory) {
            factory.setURIResolver(new Resolver());
            factory.setErrorListener(new Errors());
            TemplatesHandler th;
            try {
                th = factory.newTemplatesHandler();
            } catch (Exception ex) {
                throw new SAXException(ex);
            }
            if (stylesheet.getSystemId() != null) {
                th.setSystemId(stylesheet.getSystemId());
            }
            XMLReader reader = getReader();
            reader.setContentHandler(th);
            reader.parse(stylesheet);
            templates = th.getTemplates();
            if (templates == null) {
                throw new SAXException("stylesheet not loaded: " + stylesheet.getSystemId());
            }
        }
    }

    /**
     * A copy that shares the compiled stylesheet and has its own parameters.
     */
    @Override
    public Object clone() {
        try {
            XSLProcessorImpl p = (XSLProcessorImpl) super.clone();
            p.params = new HashMap<String, Object>(params);
            return p;
        } catch (CloneNotSupportedException ex) {
            throw new InternalError(ex.toString());
        }
    }

    @Override
    public void setParameter(String name, Object value) {
        if (value == null) {
            params.remove(name);
        } else {
            params.put(name, value);
        }
    }

    @Override
    public void setOutputMethodHandler(OutputMethodHandlerImpl handler) {
        this.outputMethodHandler = handler;
    }

    /**
     * Runs the stylesheet on the input. The output goes to the output method handler's
     * destination, in the destination's encoding when it has one. When the stylesheet names no
     * output method, the method follows from the result (html for an html root element without
     * namespace, as XSLT says), so the output is held until the end to choose the content type.
     */
    @Override
    public void parse(InputSource input) throws SAXException, IOException {
        if (templates == null) {
            throw new SAXException("no stylesheet loaded");
        }
        if (outputMethodHandler == null) {
            throw new SAXException("no output method handler set");
        }
        try {
            Transformer t = templates.newTransformer();
            params.forEach(t::setParameter);
            t.setURIResolver(new Resolver());
            t.setErrorListener(new Errors());
            Properties op = templates.getOutputProperties();
            String method = (String) op.get(OutputKeys.METHOD);
            String mediaType = (String) op.get(OutputKeys.MEDIA_TYPE);
            String encoding = outputMethodHandler.getEncoding((String) op.get(OutputKeys.ENCODING));
            t.setOutputProperty(OutputKeys.ENCODING, encoding);
            XMLReader reader = getReader();
            SAXSource source = new SAXSource(reader, input);
            if (method != null) {
                OutputStream os = outputMethodHandler.getOutputStream(method, mediaType, encoding);
                t.transform(source, new StreamResult(os));
                os.flush();
            } else {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                t.transform(source, new StreamResult(buf));
                byte[] b = buf.toByteArray();
                OutputStream os = outputMethodHandler.getOutputStream(
                        isHtml(b, encoding) ? "html" : "xml", mediaType, encoding);
                os.write(b);
                os.flush();
            }
        } catch (TransformerException ex) {
            Throwable c = ex.getException();
            if (c instanceof SAXException) {
                throw (SAXException) c;
            }
            if (c instanceof IOException) {
                throw (IOException) c;
            }
            throw new SAXException(ex.getMessageAndLocation(), ex);
        }
    }

    /**
     * Whether serialised output came from the html method: no XML declaration and a root
     * element named html without a default namespace.
     */
    private static boolean isHtml(byte[] b, String encoding) {
        String s;
        try {
            s = new String(b, 0, Math.min(b.length, 4096), encoding);
        } catch (Exception ex) {
            s = new String(b, 0, Math.min(b.length, 4096), java.nio.charset.StandardCharsets.ISO_8859_1);
        }
        s = s.trim();
        if (s.startsWith("<?xml")) {
            return false;
        }
        int i = 0;
        while ((i = s.indexOf('<', i)) >= 0 && i + 1 < s.length()) {
            char c = s.charAt(i + 1);
            if (c != '!' && c != '?') {
                int end = s.indexOf('>', i);
                String tag = end < 0 ? s.substring(i + 1) : s.substring(i + 1, end);
                String name = tag.split("[\\s/]", 2)[0];
                return name.equalsIgnoreCase("html") && tag.indexOf("xmlns=") < 0;
            }
            i++;
        }
        return false;
    }

    /**
     * A namespace-aware reader over the parser given (or a new one), with this processor's
     * entity resolver and error handler.
     */
    private XMLReader getReader() throws SAXException {
        XMLReader reader;
        if (parser != null) {
            reader = new ParserAdapter(parser);
        } else {
            reader = newReader();
        }
        if (entityResolver != null) {
            reader.setEntityResolver(entityResolver);
        }
        if (errorHandler != null) {
            reader.setErrorHandler(errorHandler);
        }
        return reader;
    }

    private static XMLReader newReader() throws SAXException {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            return spf.newSAXParser().getXMLReader();
        } catch (javax.xml.parsers.ParserConfigurationException ex) {
            throw new SAXException(ex);
        }
    }

    /**
     * Resolves xsl:include, xsl:import and document(): a URI the JDK can open (file:, http:,
     * jar:, ...) is left to Xalan; any other (such as eom:) is given to the entity resolver.
     */
    private class Resolver implements URIResolver {
        @Override
        public Source resolve(String href, String base) throws TransformerException {
            String uri = href;
            try {
                if (base != null && base.length() > 0) {
                    uri = new java.net.URI(base).resolve(href).toString();
                }
            } catch (Exception ex) {
                // not a hierarchical base: keep href as it is
            }
            try {
                new java.net.URL(uri);
                return null;
            } catch (MalformedURLException ex) {
                // not a URL the JDK opens
            }
            if (entityResolver == null) {
                return null;
            }
            try {
                InputSource is = entityResolver.resolveEntity(null, uri);
                if (is == null) {
                    return null;
                }
                if (is.getSystemId() == null) {
                    is.setSystemId(uri);
                }
                XMLReader reader = newReader();
                reader.setEntityResolver(entityResolver);
                if (errorHandler != null) {
                    reader.setErrorHandler(errorHandler);
                }
                return new SAXSource(reader, is);
            } catch (Exception ex) {
                throw new TransformerException(ex);
            }
        }
    }

    /**
     * Reports Xalan's warnings and errors to the error handler; a fatal error always ends the
     * transform.
     */
    private class Errors implements ErrorListener {
        @Override
        public void warning(TransformerException ex) throws TransformerException {
            if (errorHandler != null) {
                try {
                    errorHandler.warning(toSax(ex));
                } catch (SAXException se) {
                    throw new TransformerException(se);
                }
            }
        }

        @Override
        public void error(TransformerException ex) throws TransformerException {
            if (errorHandler == null) {
                throw ex;
            }
            try {
                errorHandler.error(toSax(ex));
            } catch (SAXException se) {
                throw new TransformerException(se);
            }
        }

        @Override
        public void fatalError(TransformerException ex) throws TransformerException {
            if (errorHandler != null) {
                try {
                    errorHandler.fatalError(toSax(ex));
                } catch (SAXException se) {
                    throw new TransformerException(se);
                }
            }
            throw ex;
        }

        private SAXParseException toSax(TransformerException ex) {
            SourceLocator l = ex.getLocator();
            if (l == null) {
                return new SAXParseException(ex.getMessage(), null, null, -1, -1, ex);
            }
            return new SAXParseException(ex.getMessage(), l.getPublicId(), l.getSystemId(),
                    l.getLineNumber(), l.getColumnNumber(), ex);
        }
    }
}
