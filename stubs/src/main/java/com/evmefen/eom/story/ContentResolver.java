/* Stand-in for the maker's library class com.evmefen.eom.story.ContentResolver (can't be had):
 * keeps the content of a story document that belongs to the chosen publication channels. */
package com.evmefen.eom.story;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.evmefen.css.InternalStyles;
import com.evmefen.wa.util.PubChannel;

/**
 * Channel resolution on one document. Content for particular channels is marked with a
 * {@value #CHANNEL_ATTRIBUTE} attribute on any element below the root: a list, separated by
 * commas or blanks, of {@code product[/edition[*]]} entries; an entry starting with '!' excludes
 * that channel. Such elements are the alternate content items. An element is kept when one of
 * the requested channels matches one of its entries (a requested channel without a product
 * matches everything) and none matches an excluded entry; otherwise it is removed, or, with a
 * strikeout prefix, kept and marked by a {@code class} attribute of prefix + its former class (or
 * its name). With no requested channels, or when alternate content items are ignored, the
 * document is left as it is. The document is changed in place.
 */
public class ContentResolver {

  public static final String CHANNEL_ATTRIBUTE = "channel";

  private final PubChannel[] channels;
  private final boolean ignoreAlternateContentItems;
  private final String strikeoutPrefix;
  private boolean acceptMoreSpecificChannels;
  private Document document;
  private InternalStyles internalStyles;

  /**
   * @param channels the requested channels, null for all
   * @param ignoreAlternateContentItems true keeps every alternate content item
   * @param strikeoutPrefix null removes the content of other channels; otherwise it is kept and
   *          marked with this class prefix
   */
  public ContentResolver(PubChannel[] channels, boolean ignoreAlternateContentItems,
      String strikeoutPrefix) {
    this.channels = channels;
    this.ignoreAlternateContentItems = ignoreAlternateContentItems;
    this.strikeoutPrefix = strikeoutPrefix;
  }

  public void setAcceptMoreSpecificChannels(boolean acceptMoreSpecificChannels) {
    this.acceptMoreSpecificChannels = acceptMoreSpecificChannels;
  }

  /**
   * Resolves the channel content of doc; styles are the internal styles collected from it, kept
   * for {@link #getInternalStyles()}. root is the story the document belongs to.
   */
  public void resolve(Document doc, InternalStyles styles, Story root) {
    this.document = doc;
    this.internalStyles = styles;
    if (doc == null || doc.getDocumentElement() == null)
      return;
    if (channels == null || ignoreAlternateContentItems)
      return;
    List<Element> drop = new ArrayList<Element>();
    collect(doc.getDocumentElement(), drop);
    for (Element e : drop) {
      if (strikeoutPrefix != null) {
        String cls = e.getAttribute("class");
        String base = cls.length() > 0 ? cls
            : (e.getLocalName() != null ? e.getLocalName() : e.getNodeName());
        e.setAttribute("class", strikeoutPrefix + base);
      }
      else if (e.getParentNode() != null) {
        e.getParentNode().removeChild(e);
      }
    }
  }

  /**
   * Gathers the elements below parent whose channels do not match; their subtrees are not
   * searched further.
   */
  private void collect(Element parent, List<Element> drop) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() != Node.ELEMENT_NODE)
        continue;
      Element e = (Element)n;
      if (e.hasAttribute(CHANNEL_ATTRIBUTE) && !accepts(e.getAttribute(CHANNEL_ATTRIBUTE)))
        drop.add(e);
      else
        collect(e, drop);
    }
  }

  /**
   * Whether a channel attribute value lets its element through for the requested channels.
   */
  boolean accepts(String value) {
    boolean any = false, hit = false;
    for (String entry : value.trim().split("[,\\s]+")) {
      if (entry.length() == 0)
        continue;
      boolean exclude = entry.charAt(0) == '!';
      if (exclude)
        entry = entry.substring(1);
      PubChannel c = parse(entry);
      if (c == null)
        continue;
      if (exclude) {
        if (matchesRequested(c))
          return false;
      }
      else {
        any = true;
        if (!hit && matchesRequested(c))
          hit = true;
      }
    }
    return !any || hit;
  }

  private boolean matchesRequested(PubChannel c) {
    for (PubChannel r : channels) {
      if (r == null || r.getProduct() == null || r.matches(c, acceptMoreSpecificChannels)
          || c.matches(r, false))
        return true;
    }
    return false;
  }

  /**
   * "product[/edition[*]][#zone]" as a channel, null when there is no product.
   */
  static PubChannel parse(String s) {
    String zone = null;
    int h = s.indexOf('#');
    if (h >= 0) {
      zone = s.substring(h + 1);
      s = s.substring(0, h);
    }
    String edition = null;
    int sl = s.indexOf('/');
    if (sl >= 0) {
      edition = s.substring(sl + 1);
      s = s.substring(0, sl);
    }
    PubChannel pc = new PubChannel(s, edition, zone);
    return pc.getProduct() != null ? pc : null;
  }

  public Document getDocument() {
    return document;
  }

  public InternalStyles getInternalStyles() {
    return internalStyles;
  }
}
