package com.evmefen.wa.util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * The kind of a hyperlink found in content: where it sits decides what it points to.
 */
public enum HyperlinkType {
	/** a/@href, area/@href: a navigation link. */
	ANCHOR,
	/** img/@src, @fileref, @background: an image shown in place. */
	IMAGE,
	/** object/@data, embed/@src, iframe/@src ...: embedded content. */
	OBJECT,
	/** xlink:href and any other href: a generic link. */
	LINK;

	static final String XLINK_NS = "http://www.w3.org/1999/xlink";

	/** The attributes of el that hold a non-blank hyperlink, in attribute order. */
	static List<Attr> linkAttributes(Element el) {
		NamedNodeMap atts = el.getAttributes();
		List<Attr> links = new ArrayList<Attr>();
		for(int i = 0; i < atts.getLength(); i++) {
			Attr a = (Attr) atts.item(i);
			if(forAttribute(el, a) != null && a.getValue().trim().length() > 0) {
				links.add(a);
			}
		}
		return links;
	}

	/** The type of the attribute a of element el when it holds a hyperlink, null otherwise. */
	public static HyperlinkType forAttribute(Element el, Attr a) {
		String name = a.getLocalName();
		if(name == null) {
			name = a.getName();
			int i = name.indexOf(':');
			if(i >= 0) {
				if(!name.startsWith("xlink:")) {
					return null;
				}
				name = name.substring(i + 1);
				return "href".equals(name) ? LINK : null;
			}
		}
		else if(a.getNamespaceURI() != null) {
			return XLINK_NS.equals(a.getNamespaceURI()) && "href".equals(name) ? LINK : null;
		}
		String en = el.getLocalName();
		if(en == null) {
			en = el.getTagName();
			int i = en.indexOf(':');
			if(i >= 0) {
				en = en.substring(i + 1);
			}
		}
		en = en.toLowerCase();
		name = name.toLowerCase();
		if(name.equals("href")) {
			return en.equals("a") || en.equals("area") ? ANCHOR : LINK;
		}
		if(name.equals("src")) {
			return en.equals("img") || en.equals("image") || en.equals("input") ? IMAGE : OBJECT;
		}
		if(name.equals("fileref") || name.equals("background")) {
			return IMAGE;
		}
		if(name.equals("data") && en.equals("object")) {
			return OBJECT;
		}
		return null;
	}
}
