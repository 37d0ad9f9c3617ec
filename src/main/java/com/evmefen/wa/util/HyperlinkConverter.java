package com.evmefen.wa.util;

/**
 * Called by EmHyperlinksConverter for each hyperlink of a document.
 */
public interface HyperlinkConverter {
	/**
	 * Returns the URI that replaces hyperlink, or null to keep the link as it is.
	 */
	URI convertHyperlink(URI hyperlink, HyperlinkType type);
}
