/*
 * Describes one sort criterion, namely the metadata node to read, a type code (s string, i
 * integer, d date) and a direction, and turns raw metadata strings into Comparable values of that
 * type.
 */
package com.evmefen.wa.render;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

class  SortKey  {
  static final String METADATA_DATE_FORMAT = "yyyyMMddHHmmss";
  public String metadataNode;
  public char type = 's';
  public boolean ascending = true;
  
  /**
   * Uses only the lowercased first letter: "Date" gives d, "number" or "int" gives i, anything
   * else or an empty value gives s.
   */
  void setType(String s) {
    char c = 's';
    if ( s != null && s.length() > 0 )
      c = Character.toLowerCase(s.charAt(0));
    switch (c) {
    case 'd':
      type = c;
      break;
    case 'i':
    case 'n':
      type = 'i';
      break;
    default:
      type = 's';
    }
  }
  
  Comparable getComparable(String val) {
    if ( val != null && val.length() > 0 ) {
      switch (type) {
      case 'd':
        try {
          // Exactly 14 characters selects the timestamp form; any other length goes to the
          // hexadecimal branch.
          if ( val.length() == 14 ) {
            // val: yyyyMMddHHmmss
            SimpleDateFormat df = new SimpleDateFormat(METADATA_DATE_FORMAT);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            return df.parse(val);
          }
          else {
            long value = 0;
            char[] chars = val.toCharArray();
            int i = 0, j;
            // skip initial spaces
            for (i = 0; i < chars.length && chars[i] == ' '; i++) ;
            // Accumulates hex digits until the first non-hex character: "  1a;x" gives 26.
            for (j = i; j < chars.length; j++) {
              char c = chars[j]; 
              int d;
              if ( c >= '0' && c <= '9' )
                d = c - '0';
              else if ( c >= 'A' && c <= 'F' )
                d = c - 'A' + 10;
              else if ( c >= 'a' && c <= 'f' )
                d = c - 'a' + 10;
              else
                break;
              value = (value << 4) | d;
            }
            // hex value taken as milliseconds
            return new java.util.Date(value);
          }
        }
        catch (Exception ex) {
        }
        break;
      case 'i':
        try {
          // A value that fails to parse here or as a date falls through and is returned as the
          // original string.
          return new Integer(val);
        }
        catch (Exception ex) {
        }
        // if it fails, return as string
        break;
        
      }
      return val;
    }
    return ""; // if it is null don't return null, an empty string is practically sorted first than any string
  }
  
  boolean  typeIsString() {
    return type == 's';
  }
  
  String getTypeString() {
    switch (type) {
    case 'd':
      return "date";
    case 'i':
      return "integer";
    default:
      return "string";
    }
  }
}
