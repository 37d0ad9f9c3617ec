/* Stand-in for the maker's library class com.evmefen.eom.query.Parser (can't be had): the SAX
 * parser of the compact query syntax used inside query and zone tags. */
package com.evmefen.eom.query;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fills a {@link Query} from the compact query text. The root element is {@code q}; its children
 * (no namespace) are, all optional and ANDed:
 * <pre>
 * &lt;folder&gt;/Stories&lt;/folder&gt;          objects anywhere under that folder
 * &lt;type&gt;EOM::Story&lt;/type&gt;           that object type or a derived one
 * &lt;name&gt;a*.xml&lt;/name&gt;              name pattern, * and ? wildcards
 * &lt;attr xpath="/meta/s"&gt;v&lt;/attr&gt;     user metadata: the first node at xpath equals v (empty: exists)
 * &lt;sysattr xpath="/p/x"&gt;v&lt;/sysattr&gt;  the same on system attributes
 * &lt;condition source="attributes|system_attributes" xpath=".."&gt;v&lt;/condition&gt;
 * &lt;max&gt;10&lt;/max&gt; (or maxResults)     at most that many results
 * </pre>
 * Sort keys come from a {@code sortInfo} element in the namespace {@value #SORT_NS}, in either form
 * <pre>
 * &lt;sortKeys&gt;&lt;sortKey&gt;&lt;metadataNode&gt;/x/y&lt;/metadataNode&gt;&lt;type&gt;date&lt;/type&gt;&lt;descending/&gt;&lt;/sortKey&gt;&lt;/sortKeys&gt;
 * &lt;sort&gt;&lt;key metadataNode="/x/y" type="date" ascending="false"/&gt;&lt;/sort&gt;
 * </pre>
 * (the inner elements may or may not carry the namespace).
 */
public class Parser {

  public static final String SORT_NS = "http://EvmeFen.com/query/sort";

  private final Query query;

  /**
   * @param q the query to fill; null makes a new one
   */
  public Parser(Query q) {
    this.query = q != null ? q : new Query();
  }

  public Query getQuery() {
    return query;
  }

  /**
   * Parses the compact query text into the query.
   *
   * @param resolver resolves external entities; null gives them empty content
   */
  public void parse(byte[] xml, EntityResolver resolver) throws SAXException, IOException {
    XMLReader xr;
    try {
      SAXParserFactory f = SAXParserFactory.newInstance();
      f.setNamespaceAware(true);
      xr = f.newSAXParser().getXMLReader();
    }
    catch (javax.xml.parsers.ParserConfigurationException ex) {
      throw new SAXException(ex);
    }
    xr.setEntityResolver(resolver != null ? resolver : new EntityResolver() {
      @Override
      public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new ByteArrayInputStream(new byte[0]));
      }
    });
    xr.setContentHandler(new Handler());
    xr.parse(new InputSource(new ByteArrayInputStream(xml)));
  }

  private class Handler extends DefaultHandler {
    private int depth;
    private final StringBuilder text = new StringBuilder();
    private String xpath;
    private String source;
    // sort part
    private int sortDepth = -1;
    private SortKey key;
    private boolean keyDescending;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException {
      String name = localName != null && localName.length() > 0 ? localName : qName;
      text.setLength(0);
      depth++;
      if (depth == 1) {
        if (!name.equals("q") && !name.equals("query"))
          throw new SAXException("query root must be <q>, not <" + name + ">");
        return;
      }
      if (sortDepth < 0 && depth == 2 && name.equals("sortInfo")
          && (SORT_NS.equals(uri) || uri == null || uri.length() == 0)) {
        sortDepth = depth;
        return;
      }
      if (sortDepth > 0) {
        if (name.equals("sortKey") || name.equals("key")) {
          key = new SortKey();
          keyDescending = false;
          String s;
          if ((s = atts.getValue("metadataNode")) != null)
            key.setMetadataNode(s.trim());
          if ((s = atts.getValue("type")) != null)
            key.setType(s);
          if ((s = atts.getValue("ascending")) != null)
            keyDescending = s.trim().equalsIgnoreCase("false");
          if ((s = atts.getValue("descending")) != null)
            keyDescending = !s.trim().equalsIgnoreCase("false");
        }
        return;
      }
      if (depth == 2) {
        if (name.equals("attr")) {
          source = Query.SOURCE_ATTRIBUTES;
          xpath = atts.getValue("xpath");
        }
        else if (name.equals("sysattr")) {
          source = Query.SOURCE_SYSTEM_ATTRIBUTES;
          xpath = atts.getValue("xpath");
        }
        else if (name.equals("condition")) {
          source = atts.getValue("source");
          if (source == null || source.length() == 0)
            source = Query.SOURCE_ATTRIBUTES;
          xpath = atts.getValue("xpath");
        }
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      String name = localName != null && localName.length() > 0 ? localName : qName;
      String value = text.toString().trim();
      text.setLength(0);
      try {
        if (sortDepth > 0) {
          if (depth == sortDepth) {
            sortDepth = -1;
          }
          else if (key != null && (name.equals("sortKey") || name.equals("key"))) {
            key.setDescending(keyDescending);
            if (key.getMetadataNode() != null && key.getMetadataNode().length() > 0)
              query.addSortKey(key);
            key = null;
          }
          else if (key != null && name.equals("metadataNode")) {
            if (value.length() > 0)
              key.setMetadataNode(value);
          }
          else if (key != null && name.equals("type")) {
            key.setType(value);
          }
          else if (key != null && name.equals("descending")) {
            keyDescending = !value.equalsIgnoreCase("false");
          }
          else if (key != null && name.equals("ascending")) {
            keyDescending = value.equalsIgnoreCase("false");
          }
          return;
        }
        if (depth != 2)
          return;
        if (name.equals("folder")) {
          if (value.length() > 0)
            query.setFolder(value);
        }
        else if (name.equals("type")) {
          if (value.length() > 0)
            query.setType(value);
        }
        else if (name.equals("name")) {
          if (value.length() > 0)
            query.setName(value);
        }
        else if (name.equals("max") || name.equals("maxResults")) {
          try {
            query.setMaxResultItems(Integer.parseInt(value));
          }
          catch (NumberFormatException ex) {
            throw new SAXException("bad result limit: " + value);
          }
        }
        else if (name.equals("attr") || name.equals("sysattr") || name.equals("condition")) {
          if (xpath == null || xpath.trim().length() == 0)
            throw new SAXException("<" + name + "> without xpath");
          query.addCondition(source, xpath.trim(), value);
          xpath = null;
          source = null;
        }
        else {
          throw new SAXException("unknown query element <" + name + ">");
        }
      }
      finally {
        depth--;
      }
    }
  }
}
