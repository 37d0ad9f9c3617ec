package com.evmefen.wa.util;

import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Rewrites the hyperlinks of XML content: each link attribute (see HyperlinkType) is handed to a
 * HyperlinkConverter as written, and a non-null answer replaces it. The document is then written
 * out again, its doctype kept.
 */
public class EmHyperlinksConverter {

	static final Logger log = Logger.getLogger("hyperlinks");

	private EmHyperlinksConverter() {
	}

	/**
	 * Parses xml (DTDs and entities through resolver), converts its hyperlinks and returns the
	 * document serialised in encoding (null: the document's own encoding, else UTF-8). The bytes
	 * are returned even when nothing changed.
	 */
	public static byte[] processHyperlinks(InputSource xml, EntityResolver resolver, String encoding, HyperlinkConverter converter) throws Exception {
		DocumentBuilder db = Dom.getDocumentBuilderFactory().newDocumentBuilder();
		if(resolver != null) {
			db.setEntityResolver(resolver);
		}
		Document doc = db.parse(xml);
		int n = 0;
		if(doc.getDocumentElement() != null && converter != null) {
			n = convert(doc.getDocumentElement(), converter);
		}
		if(log.isDebugEnabled()) {
			log.debug(xml.getSystemId() + ": " + n + " hyperlinks replaced");
		}
		if(encoding == null) {
			encoding = doc.getXmlEncoding() != null ? doc.getXmlEncoding() : "UTF-8";
		}
		return serialise(doc, encoding);
	}

	private static int convert(Element el, HyperlinkConverter converter) {
		int n = 0;
		for(Attr a : HyperlinkType.linkAttributes(el)) {
			String value = a.getValue().trim();
			if(value.isEmpty() || value.charAt(0) == '#') {
				continue;
			}
			URI nu = converter.convertHyperlink(new MethodeURL(value), HyperlinkType.forAttribute(el, a));
			if(nu != null) {
				a.setValue(nu.toString());
				n++;
			}
		}
		for(Node c = el.getFirstChild(); c != null; c = c.getNextSibling()) {
			if(c.getNodeType() == Node.ELEMENT_NODE) {
				n += convert((Element) c, converter);
			}
		}
		return n;
	}

	static byte[] serialise(Document doc, String encoding) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.METHOD, "xml");
		t.setOutputProperty(OutputKeys.ENCODING, encoding);
		t.setOutputProperty(OutputKeys.INDENT, "no");
		if(doc.getXmlStandalone()) {
			t.setOutputProperty(OutputKeys.STANDALONE, "yes");
		}
		DocumentType dt = doc.getDoctype();
		if(dt != null) {
			if(dt.getPublicId() != null) {
				t.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, dt.getPublicId());
			}
			if(dt.getSystemId() != null) {
				t.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dt.getSystemId());
			}
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		t.transform(new DOMSource(doc), new StreamResult(bos));
		return bos.toByteArray();
	}
}
