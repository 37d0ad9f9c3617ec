/* Stand-in for the maker's library class com.evmefen.eom.tickets.UsageTicket (can't be had): one
 * usage ticket of a repository object (type, id and XML data). */
package com.evmefen.eom.tickets;

import org.apache.log4j.Logger;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.evmefen.wa.util.Dom;
import com.evmefen.wa.util.Xml;

/**
 * A ticket's data is a small DOM whose root element is {@code <data>}, holding one element per
 * value (e.g. {@code channel}, {@code last}, {@code time}, {@code user}). A new ticket has id 0
 * until the server assigns one.
 */
public class UsageTicket {

  static Logger log = Logger.getLogger(UsageTicket.class);

  static final String DATA_ELEMENT = "data";

  private int id;
  private final String type;
  private final Document doc;

  UsageTicket(String type, int id, Element data) {
    this.type = type == null ? "" : type;
    this.id = id;
    this.doc = newDocument();
    Element root;
    if (data != null)
      root = (Element)doc.importNode(data, true);
    else
      root = doc.createElement(DATA_ELEMENT);
    doc.appendChild(root);
  }

  static Document newDocument() {
    try {
      return Dom.getDocumentBuilderFactory().newDocumentBuilder().newDocument();
    }
    catch (Exception ex) {
      throw new IllegalStateException(ex);
    }
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getType() {
    return type;
  }

  Element getDataRoot() {
    return doc.getDocumentElement();
  }

  /**
   * The first child element named name under parent (the data root when null), created at the
   * end when there is none.
   */
  public Node obtainNode(Node parent, String name) {
    if (parent == null)
      parent = getDataRoot();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName()))
        return n;
    }
    Element e = doc.createElement(name);
    parent.appendChild(e);
    return e;
  }

  /**
   * Replaces the node's content with the text value (null means empty).
   */
  public void setNodeStringValue(Node node, String value) {
    while (node.getFirstChild() != null)
      node.removeChild(node.getFirstChild());
    if (value != null && value.length() > 0)
      node.appendChild(doc.createTextNode(value));
  }

  /**
   * The XPath string value evaluated from context (the data root when null), "" when nothing
   * matches or the expression fails.
   */
  public String stringValueOf(String xpath, Node context) {
    try {
      String s = new DOMXPath(xpath).stringValueOf(context != null ? context : getDataRoot());
      return s != null ? s : "";
    }
    catch (Exception ex) {
      log.error("stringValueOf: " + xpath + ": " + ex);
      return "";
    }
  }

  /**
   * True when the XPath, evaluated from the data root, selects something (or is true).
   */
  boolean matches(String xpath) {
    try {
      return new DOMXPath(xpath).booleanValueOf(getDataRoot());
    }
    catch (Exception ex) {
      log.error("matches: " + xpath + ": " + ex);
      return false;
    }
  }

  /**
   * The data as XML text without declaration, e.g. {@code <data><channel>web</channel></data>}:
   * what append_usage_ticket takes.
   */
  public String getDataXMLString() {
    return Xml.toString(getDataRoot(), false);
  }
}
