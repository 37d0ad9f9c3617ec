package beans;

import EOM.Folder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import web.Davlog;
import web.EomObject;

/**
 * Parses an object's attribute XML and passes each child of the root element to a handler chosen
 * by that child's name.
 */
public class GetMetadata implements EntityResolver
{
	/**
	 * Throws if the object or its attributes cannot be read. Returns false for null or empty
	 * metadata, and true after a complete parse. The handlers map is keyed by element name, and
	 * its null key holds the default handler.
	 */
	public boolean get(Folder fs_root, String objpath, HashMap handlers, OutContext oc) throws Exception
	{
		EomObject o = new EomObject(fs_root, objpath, true); 
		if (o.fso == null)
		{
			String s = "Object not found or not available";
			Davlog.log.error(s);
			throw new Exception(s);
		}

		String metadata = null;
		try {
		     metadata = o.fso.get_attributes();
		} catch (Exception ex1)
		{
			String s = "metadata not available";
			Davlog.log.error(s);
			throw new Exception(s);
		}
		if (metadata == null || metadata.length() == 0)
			return false;

		

		try {
		XMLReader xr = XMLReaderFactory.createXMLReader();
		if (xr == null)
		{
			String s = "GetMetadata sax parse err: cannot find a SAX parser";
			Davlog.log.error(s);
			throw new Exception(s);
		}
		xr.setEntityResolver(this);
		Stack hstack = new Stack();
		hstack.push(xr.getContentHandler());
		Handler h = new Handler(xr, hstack,handlers, oc);
		xr.setContentHandler(h);
		// The string is parsed as characters, so no byte encoding is involved.
		xr.parse (new InputSource (new StringReader(metadata)));
		}
		catch (SAXException e1)
		{
			Davlog.log.error("GetMetadata sax parse err: " + e1 + "\n" + metadata);
			throw e1;
		}
		catch (IOException e2)
		{
			Davlog.log.error("GetMetadata  sax i/o err: " + e2);
			throw e2;
		}
		return true;
	}

	/**
	 * Example: in <r><a><b/></a></r>, r is at st 1 and ignored, a at st 2 selects
	 * handlers.get("a"), and b at st 3 goes to that same handler.
	 */
	class Handler extends DefaultHandler
	{
		XMLReader xr;
		Stack     hstack;
		MetadataCF handler = null;
		MetadataCF defaultHandler = null;
		HashMap    handlers;
		OutContext    oc;
		int           st = 0;
		boolean       eval = true;

		/* Ruolo stati:
		   variabile di stato "st": partenza 0
		   		st++ su start; st-- su end
		   st == 1 (elemento radice): eventi ignorati
		   st > 1 && eval: eventi inoltrati al metadata handler
		   st == 2:
			in start: scelta del metadata handler (per nome, altrimenti quello di default)
			in end: rilascio del metadata handler, eval = true

		 eval: true si puo' procedere
			false l'handler corrente ha segnalato di ignorare il sottoalbero corrente

		*/
		
		public Handler(XMLReader xr, Stack hstack, HashMap handlers, OutContext oc)
		{
			this.xr = xr;
			this.hstack = hstack;
			this.handlers = handlers;
			this.oc = oc;
			// HashMap accepts a null key, so the default handler is stored under null.
			this.defaultHandler = (MetadataCF)handlers.get(null);
		}

		public void characters(char[]ch, int start, int length)
		{
			if (Davlog.log.isDebugEnabled())
				Davlog.log.debug("chars ");
			// Text directly inside the root is dropped, and so is text in subtrees the handler has
			// chosen to skip.
			if (st > 1 && eval && handler != null)
				handler.characters(ch, start, length, oc);
		}

		public void startElement(String uri, String name, String qName, Attributes atts)
		{
			if (Davlog.log.isDebugEnabled())
				Davlog.log.debug("start: " + qName);
			st++;
			if (st > 1 && eval)
			{
				if (st == 2)
				{
					handler = (MetadataCF) handlers.get(qName);
					if (handler == null)
						handler = defaultHandler;
				}
				// A false return skips every later event up to the end of the current depth-2
				// element. That includes the endElement of the element that returned false.
				if (handler != null)
					eval = handler.startElement(uri, name, qName, atts, oc);
			}
		}

		public void endElement(String uri, String name, String qName)
		{
			if (Davlog.log.isDebugEnabled())
				Davlog.log.debug("end: " + qName);
			if (st > 1)
			{
				if (eval && handler != null)
					handler.endElement(uri, name, qName, oc);
				// Resetting at depth 2 means each sibling of the root's children gets a fresh
				// handler choice and starts with eval set to true.
				if (st == 2)
				{
					handler = null;
					eval = true;
				}
			}
			st--;
		} 
	}

	/**
		entity resolver per bloccare il download dei dtd
 	*/
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException 
	{
		if (Davlog.log.isDebugEnabled())
			Davlog.log.debug("resolve: " + systemId);
		// Any external entity reads as one space, and the returned system id keeps the one that
		// was asked for.
		byte buf[] = new byte[1];
		buf[0] = (byte)' ';
		InputSource is = new InputSource(new ByteArrayInputStream(buf));
		is.setSystemId(systemId);
		return is;
	
	}
}
