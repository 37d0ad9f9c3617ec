package com.evmefen.wa.util;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * XML escaping, prolog sniffing, DOM serialisation and merging of fragments into documents.
 */
public class Xml {
  private static final Logger log = Logger.getLogger(Xml.class);

  private static final Pattern ENCODING =
      Pattern.compile("encoding\\s*=\\s*([\"'])([^\"']*)\\1");

  private Xml() {
  }

  /**
   * True for the characters XML 1.0 allows.
   */
  static boolean isXmlChar(char c) {
    return c == 0x9 || c == 0xa || c == 0xd || (c >= 0x20 && c <= 0xfffd);
  }

  /**
   * Appends s escaped for element content: &amp; &lt; &gt;; characters XML forbids are dropped.
   */
  public static void appendXmlText(StringBuffer sb, String s) {
    if (s == null)
      return;
    for (int j = 0; j < s.length(); j++)
      appendXmlTextChar(sb, s.charAt(j));
  }

  /**
   * Appends c escaped for element content: &amp; &lt; &gt;; a character XML forbids is dropped.
   */
  private static void appendXmlTextChar(StringBuffer sb, char c) {
    switch (c) {
      case '&':
        sb.append("&amp;");
        break;
      case '<':
        sb.append("&lt;");
        break;
      case '>':
        sb.append("&gt;");
        break;
      default:
        if (isXmlChar(c))
          sb.append(c);
    }
  }

  public static void appendXmlText(StringBuilder sb, String s) {
    StringBuffer b = new StringBuffer();
    appendXmlText(b, s);
    sb.append(b);
  }

  /**
   * Appends s escaped for an attribute value delimited by quote (' or ").
   */
  public static void appendXmlAttributeValue(StringBuffer sb, String s, char quote) {
    if (s == null)
      return;
    for (int j = 0; j < s.length(); j++) {
      char c = s.charAt(j);
      switch (c) {
        case '"':
          sb.append(quote == '"' ? "&quot;" : "\"");
          break;
        case '\'':
          sb.append(quote == '\'' ? "&apos;" : "'");
          break;
        case '\t':
          sb.append("&#9;");
          break;
        case '\n':
          sb.append("&#10;");
          break;
        case '\r':
          sb.append("&#13;");
          break;
        default:
          appendXmlTextChar(sb, c);
      }
    }
  }

  /**
   * The offset of the root element's '<' in buf (or buf.length when there is none).
   */
  static int rootStart(byte[] buf) {
    int n = buf.length;
    int j = 0;
    while (j < n) {
      byte b = buf[j];
      if (b != '<') {
        j++;
        continue;
      }
      if (j + 1 < n && buf[j + 1] == '?') {
        j = indexOf(buf, "?>", j + 2);
        j = j < 0 ? n : j + 2;
      } else if (startsWith(buf, j, "<!--")) {
        j = indexOf(buf, "-->", j + 4);
        j = j < 0 ? n : j + 3;
      } else if (j + 1 < n && buf[j + 1] == '!') {
        // DOCTYPE, possibly with an internal subset in brackets
        int depth = 0;
        j += 2;
        while (j < n) {
          byte c = buf[j++];
          if (c == '[')
            depth++;
          else if (c == ']')
            depth--;
          else if (c == '>' && depth <= 0)
            break;
        }
      } else {
        return j;
      }
    }
    return n;
  }

  static boolean startsWith(byte[] buf, int off, String s) {
    if (off + s.length() > buf.length)
      return false;
    for (int j = 0; j < s.length(); j++)
      if (buf[off + j] != s.charAt(j))
        return false;
    return true;
  }

  static int indexOf(byte[] buf, String s, int from) {
    for (int j = from; j + s.length() <= buf.length; j++)
      if (startsWith(buf, j, s))
        return j;
    return -1;
  }

  /**
   * The bytes before the root element (XML declaration, comments, processing instructions,
   * doctype).
   */
  public static byte[] getProlog(byte[] buf) {
    int r = rootStart(buf);
    byte[] p = new byte[r];
    System.arraycopy(buf, 0, p, 0, r);
    return p;
  }

  /**
   * The "&lt;?xml ...?&gt;" declaration at the start of prolog, or null.
   */
  public static String getXmlDecl(byte[] prolog) {
    if (prolog == null || !startsWith(prolog, 0, "<?xml") || prolog.length < 6)
      return null;
    byte c = prolog[5];
    if (c != ' ' && c != '\t' && c != '\r' && c != '\n' && c != '?')
      return null;
    int e = indexOf(prolog, "?>", 5);
    if (e < 0)
      return null;
    return new String(prolog, 0, e + 2, StandardCharsets.ISO_8859_1);
  }

  /**
   * The encoding pseudo-attribute of an XML declaration, or null.
   */
  public static String getEncoding(String xmlDecl) {
    if (xmlDecl == null)
      return null;
    Matcher m = ENCODING.matcher(xmlDecl);
    return m.find() ? m.group(2) : null;
  }

  private static Transformer newTransformer(String encoding, boolean indent, boolean decl)
      throws Exception {
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.METHOD, "xml");
    t.setOutputProperty(OutputKeys.ENCODING, encoding);
    t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, decl ? "no" : "yes");
    t.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
    if (indent) {
      try {
        t.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
      } catch (IllegalArgumentException ex) {
        /* not supported by this processor */
      }
    }
    return t;
  }

  private static void serialise(Node n, String encoding, boolean indent, boolean decl, Result r) {
    try {
      newTransformer(encoding, indent, decl).transform(new DOMSource(n), r);
    } catch (Exception ex) {
      throw new IllegalStateException("serialise: " + ex, ex);
    }
  }

  /**
   * Serialises doc with an XML declaration in encoding (null gives UTF-8).
   */
  public static byte[] toByteArray(Document doc, String encoding, boolean indent) {
    if (encoding == null)
      encoding = "UTF-8";
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    serialise(doc, encoding, indent, true, new StreamResult(bos));
    return bos.toByteArray();
  }

  /**
   * Serialises doc as a string without XML declaration, fit for merging into another document.
   * The encoding only limits the characters written literally (null gives UTF-8).
   */
  public static String toByteArrayAsString(Document doc, String encoding, boolean indent) {
    if (encoding == null)
      encoding = "UTF-8";
    StringWriter w = new StringWriter();
    serialise(doc, encoding, indent, false, new StreamResult(w));
    return w.toString();
  }

  /**
   * Serialises a node as a string without XML declaration.
   */
  public static String toString(Node n, boolean indent) {
    StringWriter w = new StringWriter();
    serialise(n, "UTF-8", indent, false, new StreamResult(w));
    return w.toString();
  }

  /**
   * Inserts prologInsert (such as a processing instruction) just before the root element, and
   * fragment (its own prolog dropped) as the last children of the root element. Either may be
   * null. The text is encoded in the document's declared encoding (UTF-8 by default).
   */
  public static byte[] merge(byte[] xml, String prologInsert, String fragment) {
    if ((prologInsert == null || prologInsert.length() == 0)
        && (fragment == null || fragment.length() == 0))
      return xml;
    int root = rootStart(xml);
    if (root >= xml.length) {
      // an empty document (the view of a special media type): the fragment is the document
      if (fragment != null && fragment.trim().length() > 0 && xml.length == 0) {
        byte[] fb = fragment.getBytes(StandardCharsets.UTF_8);
        int fr = rootStart(fb);
        return java.util.Arrays.copyOfRange(fb, fr, fb.length);
      }
      log.error("merge: no root element");
      return xml;
    }
    String encoding = getEncoding(getXmlDecl(getProlog(xml)));
    if (encoding == null)
      encoding = "UTF-8";
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream(xml.length + 1024);
      bos.write(xml, 0, root);
      if (prologInsert != null)
        bos.write(prologInsert.getBytes(encoding));
      if (fragment == null || fragment.length() == 0) {
        bos.write(xml, root, xml.length - root);
        return bos.toByteArray();
      }
      byte[] fb = fragment.getBytes(StandardCharsets.UTF_8);
      int fr = rootStart(fb);
      byte[] fragBytes = new String(fb, fr, fb.length - fr, StandardCharsets.UTF_8).getBytes(encoding);
      // the end of the root element: its closing tag, or "/>" when it is empty
      int end = lastIndexOf(xml, "</");
      if (end > root) {
        bos.write(xml, root, end - root);
        bos.write(fragBytes);
        bos.write(xml, end, xml.length - end);
      } else {
        int gt = indexOf(xml, ">", root);
        if (gt < 1 || xml[gt - 1] != '/') {
          log.error("merge: root element not closed");
          bos.write(xml, root, xml.length - root);
          return bos.toByteArray();
        }
        int nameEnd = root + 1;
        while (nameEnd < gt - 1 && !isSpace(xml[nameEnd]))
          nameEnd++;
        String name = new String(xml, root + 1, nameEnd - root - 1, encoding);
        bos.write(xml, root, gt - 1 - root);
        bos.write('>');
        bos.write(fragBytes);
        bos.write(("</" + name + ">").getBytes(encoding));
        bos.write(xml, gt + 1, xml.length - gt - 1);
      }
      return bos.toByteArray();
    } catch (UnsupportedEncodingException ex) {
      log.error("merge: " + ex);
      return xml;
    } catch (java.io.IOException ex) {
      log.error("merge: " + ex);
      return xml;
    }
  }

  static boolean isSpace(byte b) {
    return b == ' ' || b == '\t' || b == '\r' || b == '\n';
  }

  static int lastIndexOf(byte[] buf, String s) {
    for (int j = buf.length - s.length(); j >= 0; j--)
      if (startsWith(buf, j, s))
        return j;
    return -1;
  }
}
