/* Stand-in for the maker's library class com.evmefen.eom.query.SortKey (can't be had): one sort
 * key of a query, by metadata XPath. */
package com.evmefen.eom.query;

/**
 * A metadata XPath, a value type (string, number or date) and a direction.
 */
public class SortKey {

  public static final char TYPE_STRING = 's';
  public static final char TYPE_NUMBER = 'n';
  public static final char TYPE_DATE = 'd';

  private String metadataNode;
  private char type = TYPE_STRING;
  private boolean descending;

  public SortKey() {
  }

  public String getMetadataNode() {
    return metadataNode;
  }

  void setMetadataNode(String metadataNode) {
    this.metadataNode = metadataNode;
  }

  /**
   * 's', 'n' or 'd'.
   */
  public char getType() {
    return type;
  }

  /**
   * Only the first letter counts, case-insensitively: d = date, n or i = number, anything else =
   * string.
   */
  void setType(String s) {
    char c = s != null && s.trim().length() > 0 ? Character.toLowerCase(s.trim().charAt(0)) : 's';
    if (c == 'd')
      type = TYPE_DATE;
    else if (c == 'n' || c == 'i')
      type = TYPE_NUMBER;
    else
      type = TYPE_STRING;
  }

  public boolean isDescending() {
    return descending;
  }

  void setDescending(boolean descending) {
    this.descending = descending;
  }
}
