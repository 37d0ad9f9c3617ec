package com.evmefen.wa.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 decoding of HTTP Basic credentials.
 */
public class Base64 {
  private Base64() {
  }

  /**
   * Decodes to text, as UTF-8 when the bytes are valid UTF-8, otherwise as ISO-8859-1. Returns
   * "" when the input is not base64.
   */
  public static String decode(String s) {
    if (s == null)
      return "";
    byte[] b;
    try {
      b = java.util.Base64.getMimeDecoder().decode(s.trim());
    } catch (IllegalArgumentException ex) {
      return "";
    }
    try {
      return StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(b)).toString();
    } catch (java.nio.charset.CharacterCodingException ex) {
      return new String(b, StandardCharsets.ISO_8859_1);
    }
  }
}
