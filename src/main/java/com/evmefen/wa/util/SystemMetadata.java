package com.evmefen.wa.util;

import java.io.StringReader;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A parsed view of an object's system attributes (an XML text), with property-style access to
 * the child elements of the root element.
 */
public class SystemMetadata {
  private static final Logger log = Logger.getLogger(SystemMetadata.class);

  /**
   * Name of the root element of system attributes that start empty.
   */
  public static final String ROOT = "props";

  private Document doc;

  /**
   * Parses xml; null, "" or text that does not parse give an empty document.
   */
  public SystemMetadata(String xml) {
    if (xml != null && xml.trim().length() > 0) {
      try {
        doc = Dom.getDocumentBuilderFactory().newDocumentBuilder()
            .parse(new InputSource(new StringReader(xml)));
      } catch (Exception ex) {
        log.error("parse system attributes: " + ex);
        doc = null;
      }
    }
    if (doc == null) {
      try {
        doc = Dom.getDocumentBuilderFactory().newDocumentBuilder().newDocument();
      } catch (Exception ex) {
        throw new IllegalStateException(ex.toString(), ex);
      }
      doc.appendChild(doc.createElement(ROOT));
    }
  }

  public Document getDocument() {
    return doc;
  }

  private Node base(Node parent) {
    return parent != null ? parent : doc.getDocumentElement();
  }

  /**
   * The first child element of parent (null = the root element) named name, or null.
   */
  public Node getNode(Node parent, String name) {
    return getNode(parent, name, false);
  }

  /**
   * The first child element of parent (null = the root element) named name; with create, an
   * empty one is appended when there is none.
   */
  public Node getNode(Node parent, String name, boolean create) {
    Node p = base(parent);
    if (p == null)
      return null;
    for (Node n = p.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(Dom.nameOf(n)))
        return n;
    }
    if (!create)
      return null;
    Element e = doc.createElement(name);
    p.appendChild(e);
    return e;
  }

  /**
   * The text of the child element name of parent (null = root), or null when there is none.
   */
  public String getProp(Node parent, String name) {
    if (parent == null && doc.getDocumentElement() == null)
      return null;
    Node n = getNode(parent, name, false);
    return n == null ? null : n.getTextContent();
  }

  /**
   * Sets the text of the child element name of parent (null = root), creating it if needed.
   */
  public void setProp(Node parent, String name, String value) {
    Node n = getNode(parent, name, true);
    n.setTextContent(value == null ? "" : value);
  }

  /**
   * Appends one more child element name with the text value.
   */
  public void addProp(Node parent, String name, String value) {
    Element e = doc.createElement(name);
    e.setTextContent(value == null ? "" : value);
    base(parent).appendChild(e);
  }

  /**
   * Removes every child element name of parent (null = root).
   */
  public void removeProp(Node parent, String name) {
    Node p = base(parent);
    if (p == null)
      return;
    Node n = p.getFirstChild();
    while (n != null) {
      Node next = n.getNextSibling();
      if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(Dom.nameOf(n)))
        p.removeChild(n);
      n = next;
    }
  }

  public String getWorkFolder() {
    return getProp(null, "workFolder");
  }

  public String getTemplateName() {
    return getProp(null, "templateName");
  }

  /**
   * The document as ISO-8859-1 bytes with an XML declaration.
   */
  public byte[] toByteArray() {
    return Xml.toByteArray(doc, "ISO-8859-1", false);
  }

  /**
   * The document as XML text without declaration.
   */
  @Override
  public String toString() {
    return Xml.toString(doc, false);
  }
}
