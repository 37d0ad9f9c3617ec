/* Stand-in for the maker's library class com.evmefen.eom.query.DefaultSortKeysResolver (can't be
 * had): sort values read from the linked objects' repository metadata. */
package com.evmefen.eom.query;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jaxen.SimpleVariableContext;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Node;

import com.evmefen.eom.metadata.MetadataImpl;
import com.evmefen.wa.render.WebLink;
import com.evmefen.wa.render.WebObject;

/**
 * Evaluates a key's metadata XPath on the linked object's database metadata and converts the
 * trimmed string value by the key's type: a date is yyyyMMddHHmmss in UTC (14 characters) or hex
 * milliseconds, a number is a decimal, anything else a string. A value that does not convert
 * stays a string; a missing value is "". Parameters, when given, are the XPath variables
 * ({@code $name}) of the keys. The metadata document of each object is read once.
 */
public class DefaultSortKeysResolver implements SortKeysResolver {

  static Logger log = Logger.getLogger(DefaultSortKeysResolver.class);

  private final Map<String, String> params;
  private final Map<WebLink, Node> metadata = new HashMap<WebLink, Node>();

  /**
   * @param params XPath variables of the sort keys; null for none
   */
  public DefaultSortKeysResolver(Map<String, String> params) {
    this.params = params;
  }

  @Override
  public Comparable<?> getComparable(WebLink link, SortKey key) {
    Node doc = getMetadata(link);
    if (doc == null || key.getMetadataNode() == null)
      return "";
    String s;
    try {
      DOMXPath xp = new DOMXPath(key.getMetadataNode());
      if (params != null) {
        SimpleVariableContext vc = new SimpleVariableContext();
        for (Map.Entry<String, String> e : params.entrySet())
          vc.setVariableValue(e.getKey(), e.getValue());
        xp.setVariableContext(vc);
      }
      s = xp.stringValueOf(doc);
    }
    catch (Exception ex) {
      log.error("getComparable: " + key.getMetadataNode() + ": " + ex);
      return "";
    }
    return toComparable(s == null ? "" : s.trim(), key.getType());
  }

  private Node getMetadata(WebLink link) {
    if (metadata.containsKey(link))
      return metadata.get(link);
    Node doc = null;
    try {
      WebObject wo = link.getLinkedObject();
      if (wo != null)
        doc = wo.getEomDbObject().getDbMetadata();
    }
    catch (Exception ex) {
      log.error("metadata: " + ex);
    }
    metadata.put(link, doc);
    return doc;
  }

  static Comparable<?> toComparable(String v, char type) {
    if (v.length() == 0)
      return "";
    if (type == SortKey.TYPE_DATE) {
      // a value that is no date stays a string
      try {
        return new Date(MetadataImpl.getMetadataDateTimeMillis(v));
      }
      catch (IllegalArgumentException ex) {
        return v;
      }
    }
    if (type == SortKey.TYPE_NUMBER) {
      try {
        return Double.valueOf(v);
      }
      catch (NumberFormatException ex) {
        return v;
      }
    }
    return v;
  }
}
