package com.evmefen.wa.util;

import org.w3c.dom.Element;

/**
 * Called by DocumentHyperlinksVisitor for each hyperlink of a DOM document.
 */
public interface DocumentHyperlinkProcessor {
	/**
	 * Returns the new value of the link attribute, or null to keep it. el is the element holding
	 * the link. Unchecked exceptions pass through the visitor.
	 */
	String processHyperlink(String hyperlink, HyperlinkType type, Element el);
}
