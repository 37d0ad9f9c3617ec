/*
 * Acts as a zone over query result items. Items are appended with add, can be reordered by
 * XML-described metadata keys and cut to maxItems with sort, and are exposed as WebLinks and
 * WebObjects loaded through the request's EomDbHelperImpl. resultItems is the source array; items
 * and webObjects are caches built lazily from it. The caches are cleared at tag start and end, and
 * whenever add or sort changes the results. doStartTag must run first, since the loaders read
 * rctx.dbh from the render context it fetches.
 */
package com.evmefen.wa.render;

import EOM.ResultSetItem;
import EOM.Utils;

import com.evmefen.wa.util.EomDb;

import java.io.StringReader;
import java.util.Arrays;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class QueryResultsTag extends TagSupport implements CurrentZone, WebZone, SorterTag {

    protected static final byte LL_NONE = 0;
    protected static final byte LL_ERROR = 1;
    protected static final byte LL_DEBUG = 2;
    protected static final byte LL_TRACE_ERROR = 3;
    protected static final byte LL_TRACE = 4;
    /**
     * LL is LL_TRACE (4), so every LOG_ flag below is true.
     */
    protected static final byte LL = LL_TRACE;
    
    protected static final boolean LOG_ERROR = LL>=LL_ERROR; 
    protected static final boolean LOG_DEBUG = LL>=LL_DEBUG; 
    protected static final boolean LOG_TRACE_ERROR = LL>=LL_TRACE_ERROR; 
    protected static final boolean LOG_TRACE = LL>=LL_TRACE; 
    
    
    Logger log = Logger.getLogger("queryresultstag");

    /**
     * The cap is applied only in sort; add keeps every item.
     */
    protected int maxItems = Integer.MAX_VALUE;

    protected String zoneVar;

    protected ResultSetItem[] resultItems;
    protected WebObject[] webObjects;
    protected WebLink[] items;

    protected RequestContextImpl rctx;


    /**
     * Negative values become 0, so maxItems -5 makes a sort keep no items; a null Integer throws
     * on unboxing.
     */
    public void setMaxItems(Integer maxItems) {
        this.maxItems = maxItems;
        if (this.maxItems<0)
            this.maxItems=0;
    }

    public void setZoneVar(String zoneVar) {
        // Stores this tag itself, not the name, under the given page-scope variable; it relies on
        // pageContext, which the JSP container sets before attribute setters.
        pageContext.setAttribute(zoneVar, this, PageContext.PAGE_SCOPE);
    }




    public int doStartTag() throws JspException {
        // Clearing here drops results left over from an earlier use of a pooled tag instance.
        resultItems = null;
        webObjects = null;
        items = null;
        
        try {
            rctx = (RequestContextImpl)pageContext.getAttribute("com.evmefen.wa.render.renderContext", PageContext.REQUEST_SCOPE);
        } catch (Exception ex) {
            // A failure is only logged, and the body still runs.
            log.error("doStartTag: " , ex);
        }

        return Tag.EVAL_BODY_INCLUDE;
    }


    public int doEndTag() throws JspException {
        resultItems = null;
        webObjects = null;
        items = null;

        return Tag.EVAL_PAGE;
    }


    public WebZone getCurrentZone() {
        return this;
    }

    public String getName() {
        return "";
    }

    public String getTemplateName() {
        return "";
    }

    /**
     * Counts the raw result items without loading any objects.
     */
    public int getLinksCount() {
        return getResultItems().length;
    }

    public WebLink[] getLinksArray() {
        return getLinks();
    }

    public WebLink[] getLinks() {
        if (items!=null)
            return items;


        // items
        getResultItems();
        // Both caches are rebuilt in one pass, and positions are 1-based: the third result gets
        // position 3.
        items = new WebLink[resultItems.length];

        // webObjects
        webObjects = new WebObjectImpl[resultItems.length];

        try {
            // load webObjects
            EomDbHelperImpl dbh = rctx.dbh;
            for (int j=0; j<resultItems.length; j++) {
                items[j] = new QueryLinkImpl(j+1, webObjects[j] = dbh.getWebObjectImpl(resultItems[j]));
            }
            return items;
        } catch (Exception ex) {
            log.error("getLinks: ", ex);
            // On failure an empty array is cached, so later calls return it until the cache is
            // cleared.
            return items = new WebLink[0];
        }

    }


    protected ResultSetItem[] getResultItems() {
        return getResultItems(false);
    }

    /**
     * Never returns null: a missing array is replaced by an empty one, which is also stored.
     */
    protected ResultSetItem[] getResultItems(boolean all) {
        if (resultItems==null) {
            resultItems = new ResultSetItem[0];
            return resultItems;
        }
        return resultItems;
    }


    public WebLink[] getLinks(int sequence) {
        // A query zone has a single link sequence, numbered 1; any other number gives null.
        if (sequence==1)
            return getLinks();
        else
            return null;
    }

    public WebObject[] getLinked() {
        if (webObjects!=null)
            return webObjects;

        getResultItems();
        // Fills only webObjects; items stays unbuilt until getLinks is called.
        webObjects = new WebObjectImpl[resultItems.length];
        try {
            // load webObjects
            EomDbHelperImpl dbh = rctx.dbh;
            for (int j=0; j<resultItems.length; j++) {
                webObjects[j] = dbh.getWebObjectImpl(resultItems[j]);
            }
            return webObjects;
        } catch (Exception ex) {
            log.error("getLinked: ", ex);
            return webObjects = new WebObjectImpl[0];
        }


    }


    public WebZoneElement[] getZoneElements() {
        return null;
    }


    public WebZoneElement getZoneElement(int sequence) {
        return null;
    }

    /**
     * appends result items to the cached ones
     * @param rsi items to add, ignored if null
     */
    public void add(ResultSetItem[] rsi) {
        // clear cached values
        webObjects = null;
        // Clearing both caches makes the next getLinks or getLinked load objects for the added
        // items as well.
        items = null;

        // anything to add?
        if (rsi!=null) {
            // When nothing is cached yet, the array is stored as given, not copied. Otherwise it is
            // appended to this tag's own items; for example, 3 of them plus 2 new ones give 5.
            if (getResultItems().length==0) {
                resultItems = rsi;
            } else {
                ResultSetItem[] nrsi = new ResultSetItem[resultItems.length + rsi.length];
                System.arraycopy(resultItems, 0, nrsi, 0, resultItems.length);
                System.arraycopy(rsi, 0, nrsi, resultItems.length, rsi.length);
                resultItems = nrsi;
            }
        }
    }

    /**
     * sort cached item
     * @param xmlSortInfo:
     *          sort information, as xml string.
     *          e.g.
     *          <pre>
     *          {@code
                    <sort>
                        <key metadataNode="/cse/c/element/b" ascending="true"/>
                        <key metadataNode="/cse/c/element/a" ascending="true" type="date"/>
                    </sort>
     *          }
     *          </pre>
     */
    @Override
    public void sort(String xmlSortInfo) throws Exception {
        // parseSortInfo gives null when the XML cannot be parsed; that case, like a sort element
        // with no keys, is only logged below.
        SortKey[] sortKeys = parseSortInfo(xmlSortInfo);
        ResultSetItem[] ri = getResultItems(true);
        // With keys but no result items, nothing changes and nothing is logged.
        if (sortKeys!=null && sortKeys.length>0 && ri.length>0) {
            if (LOG_DEBUG)
                log.debug("sorting: results: " + ri.length);

            // parser used to build the metadata doms
            DOMParser parser = new DOMParser();
            try {
                // External DTDs and entities are not loaded while building the metadata documents;
                // a feature the parser rejects is logged and the sort goes on.
                parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }catch (Exception ex) {
                log.error(ex);
            }

            // ObjectComparator & keys
            ObjectComparator comparator = new ObjectComparator();
            // One entry per key, in key order: 1 for ascending and -1 for descending.
            comparator.ascending = new int[sortKeys.length];
            for (int j=0; j<sortKeys.length; j++)
                if (sortKeys[j].ascending)
                    comparator.ascending[j] = 1;
                else
                    comparator.ascending[j] = -1;

            ComparableObject[] comparableObjects = new ComparableObject[ri.length];
            for (int j=0; j<ri.length; j++) {
                // Builds one metadata document per result item from its info, file path and
                // reference, reusing the single parser.
                Document doc = EomDb.buildDbMetadata(ri[j].info, Utils.pathToString(ri[j].file_path), null, parser, ri[j].reference);
                comparableObjects[j] = new ComparableObject();
                comparableObjects[j].resultItem = ri[j];
                comparableObjects[j].comparables = new Comparable[sortKeys.length];
                if (doc!=null) {
                    for (int k=0; k<sortKeys.length; k++)
                        try {
                        // The key's getComparable converts the trimmed XPath string value. If
                        // evaluation or conversion throws, that key holds an empty string for this
                        // item, as every key does when no document was built.
                        comparableObjects[j].comparables[k] = sortKeys[k].getComparable((new DOMXPath(sortKeys[k].metadataNode)).stringValueOf(doc).trim());
                        } catch (Exception ex) {
                            comparableObjects[j].comparables[k] = "";
                        }
                } else {
                    for (int k=0; k<sortKeys.length; k++)
                        comparableObjects[j].comparables[k] = "";
                }
            }

            // sort comparable objects
            Arrays.sort(comparableObjects, comparator);

            // limit results
            int n = ri.length;
            // For example, 12 sorted items with maxItems 10 keep the first 10; the last 2 are
            // dropped from resultItems, not just hidden.
            if (n>maxItems)
                n = maxItems;
            if (LOG_DEBUG)
                log.debug("final results: " + n);

            // build sorted list of result items
            resultItems = new ResultSetItem[n];
            for (int j=0; j<n; j++) {
                resultItems[j] = comparableObjects[j].resultItem;
            }
            // Clearing items and webObjects makes getLinks and getLinked rebuild in the new order.
            items = null;
            webObjects = null;

        } else if (sortKeys==null || sortKeys.length==0) {
            log.error("no sort info");
        }
    }

    SortKey[] parseSortInfo(String sortInfo) {
        try {
            // A named Xerces SAX parser is created on each call. It ignores external entities, and
            // SortInfoHandler collects the keys while also receiving parse errors.
            XMLReader xr = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
            if (xr==null)
                return null;
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SortInfoHandler h = new SortInfoHandler();
            xr.setContentHandler(h);
            xr.setErrorHandler(h);
            xr.parse(new InputSource(new StringReader(sortInfo)));
            return h.sortKeys;
        } catch (Exception ex) {
            log.error("parseSortInfo", ex);
            // Any failure, including malformed XML, gives null, which sort reports as missing sort
            // info.
            return null;
        }
    }
    
}
