/* Stand-in for the maker's site-configuration library: Property, a read-only view of one element
 * of a configuration XML file read from the repository. */
package com.evmefen.siteconfig;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * One element of a configuration file: its attributes, its child elements by name and its text.
 */
public class Property
{
    private final Element element;

    private Property(Element element)
    {
        this.element = element;
    }

    /**
     * Parses a configuration file and returns its root element. Entities and DTDs are not read,
     * so parsing never leaves the given bytes. The tree is only read afterwards, so one parsed file
     * may be shared by threads (the configuration caches do).
     */
    public static Property parse(byte[] xml) throws Exception
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setExpandEntityReferences(false);
        try
        {
            // cached trees are read by many threads: no lazily expanded nodes
            dbf.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
        }
        catch (Exception ex)
        {
            // a parser without deferred expansion
        }
        DocumentBuilder db = dbf.newDocumentBuilder();
        db.setEntityResolver((publicId, systemId) -> new InputSource(new ByteArrayInputStream(new byte[0])));
        return new Property(db.parse(new ByteArrayInputStream(xml)).getDocumentElement());
    }

    public Element getElement()
    {
        return element;
    }

    /** The attribute's value, or null when the element has no such attribute. */
    public String getAttribute(String name)
    {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /** The first child element with that name, or null. */
    public Property getProperty(String name)
    {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && name.equals(localName(n)))
                return new Property((Element)n);
        return null;
    }

    /** All child elements with that name, in document order; an empty array when there are none. */
    public Property[] getProperties(String name)
    {
        List<Property> l = new ArrayList<Property>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && name.equals(localName(n)))
                l.add(new Property((Element)n));
        return l.toArray(new Property[l.size()]);
    }

    private static String localName(Node n)
    {
        String s = n.getLocalName();
        return s != null ? s : n.getNodeName();
    }
}
