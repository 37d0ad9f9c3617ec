/* Stand-in for the maker's library class com.evmefen.eom.metadata.MetadataImpl (can't be had):
 * only the metadata date reader that the publishing code calls. */
package com.evmefen.eom.metadata;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Metadata dates: a 14-character value is yyyyMMddHHmmss in UTC; any other value is hex
 * milliseconds after optional leading spaces (the rule render.SortKey uses too).
 */
public class MetadataImpl {

  private static final String METADATA_DATE_FORMAT = "yyyyMMddHHmmss";

  /**
   * Epoch milliseconds of a metadata date. Null or empty gives 0; a value that is neither a
   * 14-digit date nor hex digits throws an IllegalArgumentException.
   */
  public static long getMetadataDateTimeMillis(String s) {
    if (s == null)
      return 0;
    String v = s.trim();
    if (v.length() == 0)
      return 0;
    if (v.length() == 14) {
      SimpleDateFormat df = new SimpleDateFormat(METADATA_DATE_FORMAT);
      df.setTimeZone(TimeZone.getTimeZone("UTC"));
      df.setLenient(false);
      try {
        return df.parse(v).getTime();
      }
      catch (ParseException ex) {
        throw new IllegalArgumentException("bad metadata date: " + s);
      }
    }
    long value = 0;
    int n = 0;
    for (int j = 0; j < v.length(); j++) {
      int d = Character.digit(v.charAt(j), 16);
      if (d < 0)
        break;
      value = (value << 4) | d;
      n++;
    }
    if (n == 0)
      throw new IllegalArgumentException("bad metadata date: " + s);
    return value;
  }
}
