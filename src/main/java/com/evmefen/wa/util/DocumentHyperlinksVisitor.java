package com.evmefen.wa.util;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Walks a DOM document and hands each hyperlink to a DocumentHyperlinkProcessor. Links into the
 * repository (no scheme, no authority, not a bare fragment) are first resolved against the base
 * URL of the document and handed on as an absolute repository path (with query and fragment);
 * other links are handed on as written. A non-null answer replaces the attribute value.
 */
public class DocumentHyperlinksVisitor {

	/** profile names the use ("web"); all profiles know the same link attributes. */
	public DocumentHyperlinksVisitor(String profile) {
	}

	/**
	 * Visits every link attribute of doc in document order. base is the document's own URL
	 * ("eom://" + path); db is the session the links belong to.
	 */
	public void visit(Document doc, MethodeURL base, EomDb db, DocumentHyperlinkProcessor p) {
		if(doc == null || p == null) {
			return;
		}
		Element root = doc.getDocumentElement();
		if(root != null) {
			visit(root, base, p);
		}
	}

	private void visit(Element el, MethodeURL base, DocumentHyperlinkProcessor p) {
		for(Attr a : HyperlinkType.linkAttributes(el)) {
			HyperlinkType type = HyperlinkType.forAttribute(el, a);
			String value = a.getValue().trim();
			String link = toRepositoryLink(value, base);
			String nv = p.processHyperlink(link, type, el);
			if(nv != null) {
				a.setValue(nv);
			}
		}
		for(Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
			if(n.getNodeType() == Node.ELEMENT_NODE) {
				visit((Element) n, base, p);
			}
		}
	}

	/** value resolved against base when it is a repository link; value itself otherwise. */
	static String toRepositoryLink(String value, MethodeURL base) {
		if(value.isEmpty() || value.charAt(0) == '#') {
			return value;
		}
		MethodeURL u = new MethodeURL(value);
		if(u.hasScheme() || u.getAuthority() != null || u.hasDrive() || base == null) {
			return value;
		}
		URI r = u.resolve(base);
		r.setScheme(null);
		r.setAuthority(null);
		return r.toString();
	}
}
