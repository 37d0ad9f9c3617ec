/*
 * Stand-in for the maker's com.evmefen.image.ImageMetadata (the maker's image-metadata library
 * is not available): an image's XMP packet and IPTC (IIM) records, updated from new XMP.
 * IPTC records are Apache Commons Imaging's IptcRecord.
 */
package com.evmefen.image;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.imaging.formats.jpeg.iptc.IptcRecord;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcTypes;
import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Holds the image's XMP (null when it has none) and IPTC records. {@link #updateIptcXmp} merges
 * or replaces the XMP and then brings the IPTC records that have an XMP counterpart (IPTC Core
 * and Photoshop mapping) into line with it.
 */
public class ImageMetadata {

    static final Logger log = Logger.getLogger("imagemeta");

    static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";
    static final String DC_NS = "http://purl.org/dc/elements/1.1/";
    static final String PS_NS = "http://ns.adobe.com/photoshop/1.0/";
    static final String IPTC_CORE_NS = "http://iptc.org/std/Iptc4xmpCore/1.0/xmlns/";

    /** XMP property (namespace + " " + local name) -> IPTC dataset */
    private static final Map<String, IptcTypes> XMP_TO_IPTC = new LinkedHashMap<String, IptcTypes>();
    static {
        XMP_TO_IPTC.put(DC_NS + " title", IptcTypes.OBJECT_NAME);
        XMP_TO_IPTC.put(DC_NS + " description", IptcTypes.CAPTION_ABSTRACT);
        XMP_TO_IPTC.put(DC_NS + " creator", IptcTypes.BYLINE);
        XMP_TO_IPTC.put(DC_NS + " subject", IptcTypes.KEYWORDS);
        XMP_TO_IPTC.put(DC_NS + " rights", IptcTypes.COPYRIGHT_NOTICE);
        XMP_TO_IPTC.put(PS_NS + " Headline", IptcTypes.HEADLINE);
        XMP_TO_IPTC.put(PS_NS + " AuthorsPosition", IptcTypes.BYLINE_TITLE);
        XMP_TO_IPTC.put(PS_NS + " CaptionWriter", IptcTypes.WRITER_EDITOR);
        XMP_TO_IPTC.put(PS_NS + " Category", IptcTypes.CATEGORY);
        XMP_TO_IPTC.put(PS_NS + " SupplementalCategories", IptcTypes.SUPPLEMENTAL_CATEGORY);
        XMP_TO_IPTC.put(PS_NS + " City", IptcTypes.CITY);
        XMP_TO_IPTC.put(PS_NS + " State", IptcTypes.PROVINCE_STATE);
        XMP_TO_IPTC.put(PS_NS + " Country", IptcTypes.COUNTRY_PRIMARY_LOCATION_NAME);
        XMP_TO_IPTC.put(PS_NS + " Credit", IptcTypes.CREDIT);
        XMP_TO_IPTC.put(PS_NS + " Source", IptcTypes.SOURCE);
        XMP_TO_IPTC.put(PS_NS + " Instructions", IptcTypes.SPECIAL_INSTRUCTIONS);
        XMP_TO_IPTC.put(PS_NS + " TransmissionReference", IptcTypes.ORIGINAL_TRANSMISSION_REFERENCE);
        XMP_TO_IPTC.put(PS_NS + " Urgency", IptcTypes.URGENCY);
        XMP_TO_IPTC.put(PS_NS + " DateCreated", IptcTypes.DATE_CREATED);
        XMP_TO_IPTC.put(IPTC_CORE_NS + " Location", IptcTypes.SUBLOCATION);
        XMP_TO_IPTC.put(IPTC_CORE_NS + " CountryCode", IptcTypes.COUNTRY_PRIMARY_LOCATION_CODE);
    }

    private String xmp;
    private List<IptcRecord> iptc;

    /**
     * @param xmp the XMP packet, or null
     * @param iptc the IPTC records (may be empty)
     */
    public ImageMetadata(String xmp, List<IptcRecord> iptc) {
        this.xmp = xmp;
        this.iptc = new ArrayList<IptcRecord>(iptc);
    }

    /**
     * The XMP packet, or null when the image has none.
     */
    public String getXmp() {
        return xmp;
    }

    /**
     * The IPTC records as an IIM block (record version 4, UTF-8 declared by dataset 1:90), or
     * null when there are none.
     */
    public byte[] getIptcBlock() throws IOException {
        if (iptc.isEmpty()) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeDataset(out, 1, 90, new byte[] {0x1b, '%', 'G'});
        writeDataset(out, 2, 0, new byte[] {0, 4});
        for (IptcRecord r : iptc) {
            byte[] v = r.getValue().getBytes(StandardCharsets.UTF_8);
            if (v.length > 0x7fff) {
                v = Arrays.copyOf(v, 0x7fff);
            }
            writeDataset(out, 2, r.iptcType.getType(), v);
        }
        return out.toByteArray();
    }

    private static void writeDataset(ByteArrayOutputStream out, int record, int dataset, byte[] v)
            throws IOException {
        out.write(0x1c);
        out.write(record);
        out.write(dataset);
        out.write(v.length >> 8);
        out.write(v.length);
        out.write(v);
    }

    /**
     * Updates the XMP and the IPTC records from a new XMP document.
     *
     * @param newXmp the new XMP (an x:xmpmeta or rdf:RDF document, UTF-8 unless it declares
     *        another encoding)
     * @param replace true: the new XMP replaces the old one, and the IPTC records that have an
     *        XMP counterpart are taken from it alone; false: the new properties replace the
     *        same properties of the old XMP and are added to it, and IPTC records are updated
     *        only for the properties the merged XMP has
     * @param unused its meaning in the original library is not known (callers pass false); it
     *        is not used
     */
    public void updateIptcXmp(byte[] newXmp, boolean replace, boolean unused) throws Exception {
        Document doc = parse(new InputSource(new ByteArrayInputStream(newXmp)));
        Element newRdf = findRdf(doc.getDocumentElement());
        if (newRdf == null) {
            throw new IOException("new XMP has no rdf:RDF element");
        }
        if (!replace && xmp != null) {
            Document old = null;
            try {
                old = parse(new InputSource(new StringReader(xmp)));
            } catch (Exception ex) {
                log.warn("image's XMP not readable, replaced: " + ex);
            }
            Element oldRdf = old == null ? null : findRdf(old.getDocumentElement());
            if (oldRdf != null) {
                merge(oldRdf, newRdf);
                doc = old;
                newRdf = oldRdf;
            }
        }
        xmp = serialise(doc);
        syncIptc(newRdf, replace);
    }

    private static Document parse(InputSource is) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setExpandEntityReferences(false);
        try {
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Exception ex) {
            // parser without that feature
        }
        DocumentBuilder db = dbf.newDocumentBuilder();
        return db.parse(is);
    }

    private static Element findRdf(Element e) {
        if (e == null) {
            return null;
        }
        if (RDF_NS.equals(e.getNamespaceURI()) && "RDF".equals(e.getLocalName())) {
            return e;
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element r = findRdf((Element) n);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    private static boolean isDescription(Node n) {
        return n instanceof Element && RDF_NS.equals(n.getNamespaceURI())
                && "Description".equals(n.getLocalName());
    }

    /** property attributes of a description: not rdf:*, xmlns, xml:* */
    private static boolean isPropertyAttr(Attr a) {
        String ns = a.getNamespaceURI();
        return ns != null && !ns.equals(RDF_NS) && !ns.equals(XMLNS_NS)
                && !ns.equals("http://www.w3.org/XML/1998/namespace");
    }

    /**
     * Removes from the old descriptions every property the new descriptions set, then adds the
     * new descriptions to the old rdf:RDF.
     */
    private static void merge(Element oldRdf, Element newRdf) {
        Document od = oldRdf.getOwnerDocument();
        for (Node n = newRdf.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!isDescription(n)) {
                continue;
            }
            Element nd = (Element) n;
            NamedNodeMap atts = nd.getAttributes();
            for (int i = 0; i < atts.getLength(); i++) {
                Attr a = (Attr) atts.item(i);
                if (isPropertyAttr(a)) {
                    removeProperty(oldRdf, a.getNamespaceURI(), a.getLocalName());
                }
            }
            for (Node c = nd.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c instanceof Element) {
                    removeProperty(oldRdf, c.getNamespaceURI(), c.getLocalName());
                }
            }
        }
        for (Node n = newRdf.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (isDescription(n)) {
                oldRdf.appendChild(od.importNode(n, true));
            }
        }
    }

    private static void removeProperty(Element rdf, String ns, String local) {
        for (Node n = rdf.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!isDescription(n)) {
                continue;
            }
            Element d = (Element) n;
            if (d.hasAttributeNS(ns, local)) {
                d.removeAttributeNS(ns, local);
            }
            Node c = d.getFirstChild();
            while (c != null) {
                Node next = c.getNextSibling();
                if (c instanceof Element && local.equals(c.getLocalName())
                        && (ns == null ? c.getNamespaceURI() == null : ns.equals(c.getNamespaceURI()))) {
                    d.removeChild(c);
                }
                c = next;
            }
        }
    }

    /**
     * The document element as an XMP packet (xpacket wrapper, no XML declaration).
     */
    private static String serialise(Document doc) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter w = new StringWriter();
        w.write("<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n");
        t.transform(new DOMSource(doc.getDocumentElement()), new StreamResult(w));
        w.write("\n<?xpacket end=\"w\"?>");
        return w.toString();
    }

    /**
     * The values of a property in all descriptions: a simple value, the x-default (or first)
     * item of an rdf:Alt, or every item of an rdf:Bag or rdf:Seq.
     */
    private static List<String> values(Element rdf, String ns, String local) {
        List<String> vals = new ArrayList<String>();
        for (Node n = rdf.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!isDescription(n)) {
                continue;
            }
            Element d = (Element) n;
            if (d.hasAttributeNS(ns, local)) {
                vals.add(d.getAttributeNS(ns, local).trim());
            }
            for (Node c = d.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (!(c instanceof Element) || !local.equals(c.getLocalName()) || !ns.equals(c.getNamespaceURI())) {
                    continue;
                }
                Element container = null;
                for (Node cc = c.getFirstChild(); cc != null; cc = cc.getNextSibling()) {
                    if (cc instanceof Element && RDF_NS.equals(cc.getNamespaceURI())) {
                        container = (Element) cc;
                        break;
                    }
                }
                if (container == null) {
                    String v = c.getTextContent().trim();
                    if (v.length() > 0) {
                        vals.add(v);
                    }
                    continue;
                }
                boolean alt = "Alt".equals(container.getLocalName());
                String first = null;
                String def = null;
                for (Node li = container.getFirstChild(); li != null; li = li.getNextSibling()) {
                    if (!(li instanceof Element) || !"li".equals(li.getLocalName())) {
                        continue;
                    }
                    String v = li.getTextContent().trim();
                    if (alt) {
                        if (first == null) {
                            first = v;
                        }
                        if ("x-default".equals(((Element) li).getAttributeNS(
                                "http://www.w3.org/XML/1998/namespace", "lang"))) {
                            def = v;
                        }
                    } else if (v.length() > 0) {
                        vals.add(v);
                    }
                }
                if (alt && (def != null || first != null)) {
                    vals.add(def != null ? def : first);
                }
            }
        }
        return vals;
    }

    /**
     * Sets the IPTC datasets that have an XMP counterpart from the XMP. With replace, datasets
     * the XMP does not set are dropped; without, they are kept. Other datasets are kept.
     */
    private void syncIptc(Element rdf, boolean replace) {
        Map<Integer, List<IptcRecord>> fromXmp = new LinkedHashMap<Integer, List<IptcRecord>>();
        for (Map.Entry<String, IptcTypes> e : XMP_TO_IPTC.entrySet()) {
            int sp = e.getKey().indexOf(' ');
            List<String> vals = values(rdf, e.getKey().substring(0, sp), e.getKey().substring(sp + 1));
            if (e.getValue() == IptcTypes.DATE_CREATED) {
                List<String> dates = new ArrayList<String>();
                for (String v : vals) {
                    String digits = v.replaceAll("T.*", "").replaceAll("[^0-9]", "");
                    if (digits.length() >= 4) {
                        dates.add((digits + "0000").substring(0, 8));
                    }
                }
                vals = dates;
            }
            if (!vals.isEmpty()) {
                List<IptcRecord> records = new ArrayList<IptcRecord>();
                for (String v : vals) {
                    records.add(new IptcRecord(e.getValue(), v));
                }
                fromXmp.put(e.getValue().getType(), records);
            }
        }
        List<IptcRecord> out = new ArrayList<IptcRecord>();
        for (IptcRecord r : iptc) {
            int type = r.iptcType.getType();
            if (fromXmp.containsKey(type)) {
                continue;
            }
            if (replace && isMapped(type)) {
                continue;
            }
            out.add(r);
        }
        for (List<IptcRecord> records : fromXmp.values()) {
            out.addAll(records);
        }
        iptc = out;
    }

    private static boolean isMapped(int type) {
        for (IptcTypes t : XMP_TO_IPTC.values()) {
            if (t.getType() == type) {
                return true;
            }
        }
        return false;
    }
}
