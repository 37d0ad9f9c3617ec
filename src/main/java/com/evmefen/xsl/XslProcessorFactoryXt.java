/*
 * Builds XT processors, optionally keeping one loaded processor per stylesheet id. On a miss a new
 * XSLProcessorImpl loads the stylesheet and, with caching on, a clone is stored while the original
 * goes to the caller; on a hit the stored processor is cloned. Each returned processor gets its
 * own new SAX parser plus the caller's entity resolver and this factory's error handler. All work
 * runs under the factory's lock, and reset does nothing because returned processors are not reused
 * from the cache.
 */
package com.evmefen.xsl;

import com.jclark.xsl.sax.XSLProcessorImpl;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.URIResolver;

import org.apache.log4j.Logger;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;

public class XslProcessorFactoryXt implements XslProcessorFactory {

    static final Logger log = Logger.getLogger("xtfact");

    /**
     * On a cache miss, a clone of the loaded processor is cached and the original is returned to
     * the first caller. Later hits get clones of the cached one.
     */
    static class Entry {
        XSLProcessorImpl xslProcessor;
        long lastModified;
        Entry(XSLProcessorImpl xslProcessor, long lastModified) {
            this.xslProcessor = xslProcessor;
            this.lastModified = lastModified;
        }
    };

    private Map map = new HashMap();
    private ErrorHandler errorHandler;
    private boolean cacheEnabled;
    /**
     * Created lazily on the first call, inside the lock, and then reused for every later call.
     */
    private SAXParserFactory saxParserFactory;

    public XslProcessorFactoryXt(
            ErrorHandler errorHandler,
            boolean cacheEnabled) {
        this.errorHandler = errorHandler;
        this.cacheEnabled = cacheEnabled;
    }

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

        synchronized (this) {
            if (saxParserFactory == null) {
                saxParserFactory = SAXParserFactory.newInstance();
            }
            try {
                // A new parser per call so that no two returned processors share one.
                SAXParser saxParser = saxParserFactory.newSAXParser();
                Entry entry;
                if (cacheEnabled &&
                        (entry = (Entry)map.get(xslId)) != null &&
                        entry.lastModified == lastModified) {
                    // The stored processor is only ever cloned, so callers' setParameter and parse
                    // calls act on their copy and not on the cached one.
                    XSLProcessorImpl xsl = (XSLProcessorImpl)entry.xslProcessor.clone();
                    XslProcessorXt p = new XslProcessorXt(xsl);
                    // The clone is given this call's new parser, resolver and error handler in
                    // place of whatever it carried from the cached copy.
                    xsl.setParser(saxParser.getParser());
                    xsl.setEntityResolver(entityResolver);
                    xsl.setErrorHandler(errorHandler);
                    log.debug("cloned xt xsl processor for \"" + xslId + "\"");
                    return p;
                } else {
                    XSLProcessorImpl xsl =
                        new XSLProcessorImpl();
                    xsl.setParser(saxParser.getParser());
                    xsl.setEntityResolver(entityResolver);
                    xsl.setErrorHandler(errorHandler);
                    xsl.loadStylesheet(inputSource);
                    if (cacheEnabled) {
                        // A clone is cached and the original returned, so the first caller's use
                        // leaves the cached copy untouched.
                        map.put(xslId, new Entry((XSLProcessorImpl)xsl.clone(), lastModified));
                    }
                    XslProcessorXt p = new XslProcessorXt(xsl);
                    return p;
                }
            } catch (Exception ex) {
                // Only the exception text is logged, not its stack trace, before it is rethrown
                // unchanged.
                log.error("xsl file \"" + xslId + "\" load: " + ex);
                throw ex;
            }
        }
    }


    /**
     * Each processor from this factory is already a separate clone or a fresh load, so it is
     * returned as is.
     */
    public XslProcessor reset (XslProcessor xslProcessor) throws Exception {
        return xslProcessor; // do nothing
    }
}
