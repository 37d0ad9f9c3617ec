package beans;

import org.xml.sax.Attributes;

/**
 * Handler of one child of the metadata root (see GetMetadata). startElement returns false to skip
 * the rest of that child.
 */
public interface MetadataCF
{
	boolean startElement(String uri, String name, String qName, Attributes atts, OutContext oc);

	void characters(char[] ch, int start, int length, OutContext oc);

	void endElement(String uri, String name, String qName, OutContext oc);
}
