package com.evmefen.wa.util;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * One hyperlink of a content document, as handed to templates: the link attribute of an element,
 * the repository object it names and the crop that goes with it.
 */
public class Hyperlink {

	static final Logger log = Logger.getLogger("hyperlinks");

	final EomDb db;
	final Element element;
	final String attribute;
	final MethodeURL base;
	EomDbObject target;
	boolean resolved;

	/**
	 * The link held by attribute of element; relative links are resolved against base (the
	 * document's "eom://" URL, may be null), and objects are looked up through db.
	 */
	public Hyperlink(EomDb db, Element element, String attribute, MethodeURL base) {
		this.db = db;
		this.element = element;
		this.attribute = attribute;
		this.base = base;
	}

	public Element getElement() {
		return element;
	}

	/** The link as written in the document. */
	public String getUrl() {
		return element.getAttribute(attribute);
	}

	/**
	 * The repository object the link names, null when it names none (outside link, broken link,
	 * folder).
	 */
	public EomDbObject getEomDbObject() {
		if(resolved) {
			return target;
		}
		resolved = true;
		String url = getUrl().trim();
		if(url.length() == 0 || url.charAt(0) == '#') {
			return null;
		}
		MethodeURL u = new MethodeURL(url);
		if(u.hasScheme() && !u.isEomScheme() || u.hasAuthority()) {
			return null;
		}
		try {
			MethodeURL link = new MethodeURL(DocumentHyperlinksVisitor.toRepositoryLink(url, base));
			EomDbObject o = new EomDbObject(db, link);
			if(o.isValidFile()) {
				target = o;
			}
		}
		catch(Exception ex) {
			log.error("hyperlink " + url + ": " + EomDb.getError(ex));
		}
		return target;
	}

	/** The crop carried by the link element, null when none. */
	public HyperlinkCropData getCropData() {
		return HyperlinkCropData.fromElement(element);
	}

	/** Replaces the link with url, the published location of its object. */
	public void setResolvedUrl(String url) {
		element.setAttribute(attribute, url);
	}

	/** Removes the crop attributes from the link element. */
	public void removeCropData() {
		HyperlinkCropData.removeFrom(element);
	}

	public String toString() {
		return getUrl();
	}
}
