/* Stand-in for the maker's library class com.evmefen.eom.query.Query (can't be had): the model of
 * a repository query and its serialisation to the server's query XML. */
package com.evmefen.eom.query;

import java.util.ArrayList;
import java.util.List;

import com.evmefen.wa.util.Xml;

/**
 * What a query asks for: a folder, an object type, a name pattern, conditions on attributes or
 * system attributes (all ANDed), a maximum number of results, and the sort keys the client
 * applies. {@link #serialise(String)} gives the server's query document:
 * <pre>
 * &lt;query&gt;&lt;folder&gt;/a&lt;/folder&gt;&lt;type&gt;T&lt;/type&gt;&lt;name&gt;x*&lt;/name&gt;
 *   &lt;condition source="attributes" xpath="/m/s"&gt;v&lt;/condition&gt;&lt;maxResults&gt;10&lt;/maxResults&gt;&lt;/query&gt;
 * </pre>
 */
public class Query {

  static final String SOURCE_ATTRIBUTES = "attributes";
  static final String SOURCE_SYSTEM_ATTRIBUTES = "system_attributes";

  static class Condition {
    final String source;
    final String xpath;
    final String value;

    Condition(String source, String xpath, String value) {
      this.source = source;
      this.xpath = xpath;
      this.value = value == null ? "" : value;
    }
  }

  private String folder;
  private String type;
  private String name;
  private final List<Condition> conditions = new ArrayList<Condition>();
  private int maxResultItems;
  private final List<SortKey> sortKeys = new ArrayList<SortKey>();

  public Query() {
  }

  /**
   * A positive limit; when one is already set, the smaller one stays. 0 or less sets nothing.
   */
  public void setMaxResultItems(int n) {
    if (n > 0 && (maxResultItems <= 0 || n < maxResultItems))
      maxResultItems = n;
  }

  void setFolder(String folder) {
    this.folder = folder;
  }

  void setType(String type) {
    this.type = type;
  }

  void setName(String name) {
    this.name = name;
  }

  void addCondition(String source, String xpath, String value) {
    conditions.add(new Condition(source, xpath, value));
  }

  void addSortKey(SortKey k) {
    sortKeys.add(k);
  }

  /**
   * The sort keys, or null when there are none.
   */
  public SortKey[] getSortKeys() {
    if (sortKeys.isEmpty())
      return null;
    return sortKeys.toArray(new SortKey[sortKeys.size()]);
  }

  /**
   * The server's query XML, with an XML declaration naming the encoding (UTF-8 when null).
   */
  public String serialise(String encoding) {
    if (encoding == null || encoding.length() == 0)
      encoding = "UTF-8";
    StringBuffer sb = new StringBuffer();
    sb.append("<?xml version=\"1.0\" encoding=\"").append(encoding).append("\"?>\n");
    sb.append("<query>");
    if (folder != null)
      element(sb, "folder", folder);
    if (type != null)
      element(sb, "type", type);
    if (name != null)
      element(sb, "name", name);
    for (Condition c : conditions) {
      sb.append("<condition source=\"");
      Xml.appendXmlAttributeValue(sb, c.source, '"');
      sb.append("\" xpath=\"");
      Xml.appendXmlAttributeValue(sb, c.xpath, '"');
      sb.append("\">");
      Xml.appendXmlText(sb, c.value);
      sb.append("</condition>");
    }
    if (maxResultItems > 0)
      element(sb, "maxResults", Integer.toString(maxResultItems));
    sb.append("</query>");
    return sb.toString();
  }

  private static void element(StringBuffer sb, String name, String text) {
    sb.append('<').append(name).append('>');
    Xml.appendXmlText(sb, text);
    sb.append("</").append(name).append('>');
  }
}
