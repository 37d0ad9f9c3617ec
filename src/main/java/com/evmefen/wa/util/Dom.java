package com.evmefen.wa.util;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

/**
 * DOM helpers.
 */
public class Dom {
  private static DocumentBuilderFactory dbf;

  private Dom() {
  }

  /**
   * A shared namespace-aware, non-validating factory.
   */
  public static synchronized DocumentBuilderFactory getDocumentBuilderFactory() {
    if (dbf == null) {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      f.setValidating(false);
      dbf = f;
    }
    return dbf;
  }

  /**
   * The child elements of parent whose local name (or node name) is name.
   */
  public static List<Node> getNodes(Node parent, String name) {
    List<Node> l = new ArrayList<Node>();
    if (parent == null)
      return l;
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(nameOf(n)))
        l.add(n);
    }
    return l;
  }

  static String nameOf(Node n) {
    String s = n.getLocalName();
    return s != null ? s : n.getNodeName();
  }

  /**
   * The concatenated text and CDATA children of n, trimmed; "" when there are none.
   */
  public static String getTrimmedChildText(Node n) {
    if (n == null)
      return "";
    StringBuilder sb = new StringBuilder();
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
      short t = c.getNodeType();
      if (t == Node.TEXT_NODE || t == Node.CDATA_SECTION_NODE)
        sb.append(c.getNodeValue());
    }
    return sb.toString().trim();
  }
}
