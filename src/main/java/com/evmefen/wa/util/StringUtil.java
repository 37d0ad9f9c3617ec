package com.evmefen.wa.util;

/**
 * String helpers.
 */
public class StringUtil {

  /**
   * A string had to be written as ISO-8859-1 and holds characters outside that set.
   */
  public static class Not_ISO_8859_1_String extends Exception {
    private static final long serialVersionUID = 1L;

    public Not_ISO_8859_1_String(String s) {
      super(s);
    }
  }

  private StringUtil() {
  }
}
