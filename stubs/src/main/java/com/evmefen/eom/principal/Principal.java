/* Stand-in for the maker's library class com.evmefen.eom.principal.Principal (can't be had): only
 * the lookup of the products assigned to a user's teams. */
package com.evmefen.eom.principal;

import java.io.StringReader;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import EOM.PermissionDenied;
import EOM.RepositoryError;
import EOM.User;

import com.evmefen.wa.util.Dom;

/**
 * A user's teams and their products are read from the user's system attributes:
 * <pre>
 * &lt;principalInfo&gt;
 *   &lt;teams&gt;
 *     &lt;team name="sport"&gt;&lt;product&gt;web&lt;/product&gt;&lt;product&gt;print&lt;/product&gt;&lt;/team&gt;
 *   &lt;/teams&gt;
 * &lt;/principalInfo&gt;
 * </pre>
 * Every non-empty {@code product} inside a {@code team} element counts.
 */
public class Principal {

  static Logger log = Logger.getLogger(Principal.class);

  /**
   * The products (publication channels) of all teams the user belongs to, in document order. An
   * empty set means no team product is assigned. Unreadable attributes are logged and give an
   * empty set.
   */
  public static Set<String> getTeamProducts(User user) throws RepositoryError, PermissionDenied {
    Set<String> products = new LinkedHashSet<String>();
    if (user == null)
      return products;
    String xml = user.get_system_attributes();
    if (xml == null || xml.trim().length() == 0)
      return products;
    try {
      Document doc = Dom.getDocumentBuilderFactory().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
      NodeList nl = doc.getElementsByTagNameNS("*", "product");
      for (int j = 0; j < nl.getLength(); j++) {
        Element p = (Element)nl.item(j);
        if (!insideTeam(p))
          continue;
        String s = p.getTextContent().trim();
        if (s.length() > 0)
          products.add(s);
      }
    }
    catch (Exception ex) {
      log.error("getTeamProducts: " + ex);
    }
    return products;
  }

  private static boolean insideTeam(Node n) {
    for (Node p = n.getParentNode(); p != null; p = p.getParentNode()) {
      if (p.getNodeType() == Node.ELEMENT_NODE
          && "team".equals(p.getLocalName() != null ? p.getLocalName() : p.getNodeName()))
        return true;
    }
    return false;
  }
}
