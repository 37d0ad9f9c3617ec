/*
 * Converts byte arrays to lowercase hex text and back, two characters per byte, high nibble first.
 */
package com.evmefen.wa.util;

/**
 * Lowercase hexadecimal encoding of byte arrays.
 */
public class Hex {
  private static final char[] DIGITS = "0123456789abcdef".toCharArray();

  private Hex() {
  }

  public static String tohex(byte[] b, int off, int len) {
    return tohex(b, off, len, new StringBuffer(len * 2)).toString();
  }

  public static StringBuffer tohex(byte[] b, StringBuffer sb) {
    return tohex(b, 0, b.length, sb);
  }

  public static StringBuffer tohex(byte[] b, int off, int len, StringBuffer sb) {
    for (int j = off; j < off + len; j++) {
      // Masking turns a negative byte into 0..255, so -1 becomes 255 and prints as "ff" rather
      // than indexing out of range.
      int v = b[j] & 0xff;
      sb.append(DIGITS[v >> 4]).append(DIGITS[v & 0x0f]);
    }
    return sb;
  }

  /**
   * Decodes a string of hexadecimal digit pairs; throws IllegalArgumentException on bad input.
   */
  public static byte[] fromhex(String s) {
    if ((s.length() & 1) != 0)
      throw new IllegalArgumentException("odd hex length");
    byte[] b = new byte[s.length() / 2];
    for (int j = 0; j < b.length; j++) {
      // Character.digit accepts upper- and lowercase digits and returns -1 for anything else,
      // which the check below rejects.
      int hi = Character.digit(s.charAt(2 * j), 16);
      int lo = Character.digit(s.charAt(2 * j + 1), 16);
      if (hi < 0 || lo < 0)
        throw new IllegalArgumentException("bad hex digit at " + (2 * j));
      // For example, "7f" gives hi 7 and lo 15, so the byte is 127.
      b[j] = (byte) ((hi << 4) | lo);
    }
    return b;
  }
}
