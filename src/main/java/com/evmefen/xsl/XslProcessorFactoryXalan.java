/*
 * Builds Xalan processors from stylesheets and can keep the compiled Templates per stylesheet id.
 * A cache hit requires caching on and an exact lastModified match; a miss parses the stylesheet
 * with the Xerces SAX parser into a TemplatesHandler and may store the result. Every call that
 * touches the shared SAXTransformerFactory or the cache map runs under this factory's lock. reset
 * lets a caller reuse a processor by giving it a new TransformerHandler built from the processor's
 * own templates.
 */
package com.evmefen.xsl;

import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TemplatesHandler;
import javax.xml.transform.sax.TransformerHandler;

import org.apache.log4j.Logger;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class XslProcessorFactoryXalan implements XslProcessorFactory {

    static final Logger log = Logger.getLogger("xsltfact");

    /**
     * Pairs compiled templates with the lastModified value the caller gave when they were
     * compiled; a lookup matches only when that value is equal, not merely newer or older.
     */
    static class Entry {

        Templates templates;
        long lastModified;
        Entry(Templates templates, long lastModified) {
            this.templates = templates;
            this.lastModified = lastModified;
        }
    };


    /**
     * Returns a TransformerFactory.
     *
     * @param transformerFactoryClass full qualified class name to instantiate, or null to
     * use the system default.  If the special value "xalan" is given, this will use
     * the xalan transformer factory (bypassing whatever system default is set).
     */
    public static TransformerFactory createTransformerFactory(String transformerFactoryClass) {
        // Both null and "xalan" go to TransformerFactory.newInstance(), the standard JAXP lookup;
        // any other value is loaded as a class name with a null class loader argument.
        if (transformerFactoryClass !=null &&
               !transformerFactoryClass.equals(XSL_PROC_XALAN)) {
            return TransformerFactory.newInstance(transformerFactoryClass, null);
        } else {
            return TransformerFactory.newInstance();
        }
    }

    private SAXTransformerFactory factory;
    private boolean cacheEnabled;
    /**
     * Maps stylesheet id to Entry; in this class entries are only added or replaced, never
     * removed.
     */
    private Map map = new HashMap();
    private ErrorHandler errorHandler;

    public XslProcessorFactoryXalan(
            ErrorHandler errorHandler,
            boolean cacheEnabled,
            String transformerFactoryClass) {

        this.errorHandler = errorHandler;
        this.cacheEnabled = cacheEnabled;
        // The chosen factory has to be a SAXTransformerFactory, otherwise this cast throws
        // ClassCastException and construction fails.
        this.factory = (SAXTransformerFactory)createTransformerFactory(transformerFactoryClass);
        // The flag is static, so the factory class is logged once across all instances rather than
        // once per instance.
        if (!LOGGED_FACTORY) {
            log.debug("TransformerFactory class: " + factory.getClass().getCanonicalName());
            LOGGED_FACTORY = true;
        }
    }
    private static boolean LOGGED_FACTORY; // first time only

    public void enableCache(boolean tv) {
        cacheEnabled = tv;
    }

    public XslProcessor createXslProcessor(
            EntityResolver entityResolver,
            URIResolver uriResolver,
            InputSource inputSource,
            String xslId,
            long lastModified)
            throws Exception {

        // The lock covers the plain HashMap and the shared factory, whose URIResolver is changed
        // per call on the miss path.
        synchronized (this) {
            try {
                Entry entry;
                // Example: an entry stored with lastModified 1000 and a request with 2000 is a
                // miss, so the stylesheet is recompiled and, if caching is on, the entry is
                // overwritten.
                if (cacheEnabled &&
                        (entry = (Entry)map.get(xslId)) != null &&
                        entry.lastModified == lastModified) {
                    // No reader is passed on a hit, so the processor creates its own XMLReader
                    // with the caller's entity resolver and error handler.
                    XslProcessorXalan p = new XslProcessorXalan(
                            factory.newTransformerHandler(entry.templates),
                            entry.templates,
                            null,
                            entityResolver,
                            uriResolver,
                            errorHandler);
                    log.debug("reused xslt templates for \"" + xslId + "\"");
                    return p;
                } else {
                    // The resolver is set on the shared factory before compiling so that includes
                    // and imports in the stylesheet go through this caller's resolver.
                    factory.setURIResolver(uriResolver);
                    TemplatesHandler th = factory.newTemplatesHandler();
                    // The stylesheet's SAX events go to the TemplatesHandler, which compiles them
                    // into Templates when parsing ends.
                    XMLReader reader = XMLReaderFactory.createXMLReader(XslProcessorFactory.SAX_PARSER_CLASS);
                    reader.setContentHandler(th);
                    reader.setEntityResolver(entityResolver);
                    reader.setErrorHandler(errorHandler);
                    reader.parse(inputSource);
                    Templates templates = th.getTemplates();
                    // With caching off nothing is stored, so each call recompiles the stylesheet.
                    if (cacheEnabled) {
                        map.put(xslId, new Entry(templates, lastModified));
                    }
                    // The reader that parsed the stylesheet is reused to parse input documents;
                    // the processor constructor points its content handler at the new
                    // TransformerHandler.
                    XslProcessorXalan p = new XslProcessorXalan(
                            factory.newTransformerHandler(templates),
                            templates,
                            reader,
                            entityResolver,
                            uriResolver,
                            errorHandler);
                    return p;
                }
            } catch (Exception ex) {
                // The failure is logged with its stack trace and rethrown unchanged.
                log.error("xsl file \"" + xslId + "\" load: ", ex);
                throw ex;
            }
        }
    }

    public XslProcessor reset (XslProcessor xslProcessor) throws Exception {
        // Only processors made by this factory can be passed here; any other XslProcessor throws
        // ClassCastException.
        XslProcessorXalan xp = (XslProcessorXalan)xslProcessor;
        synchronized (this) {
            // A new handler also means a new Transformer, so parameters set for the previous run
            // are not carried over.
            TransformerHandler th = factory.newTransformerHandler(xp.templates);
            xp.reset(th);
        }
        return xslProcessor;
    }
}
