/*
 * Keeps, for each named page zone, an ordered list of serialised object loids that were placed
 * automatically, and turns that list to and from a small XML form. The list comes from stored XML
 * read by the SAX Deserialiser, from add calls that push each loid to the front of its zone, or
 * from a Dwp's auto-placed links. The loadAndSortObjects overloads then resolve each zone's loids
 * to database objects and drop those whose metadata no longer places them in the page zone. They
 * sort the rest by the zone's sort keys or by modification time, and trim the result to the zone's
 * maximum. automaticZones is the shared state that every method reads or replaces.
 */
package elnetor;

import com.evmefen.wa.util.Dom;
import com.evmefen.wa.util.Dwp;
import com.evmefen.wa.util.DwpLink;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.StringUtil;
import com.evmefen.wa.util.Xml;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.jaxen.dom.DOMXPath;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

class AutomaticObjects {

	/**
	 * SAX handler that rebuilds automaticZones from the layout toString writes. It places itself
	 * by element depth, not by the root's name, and writes the enclosing instance's automaticZones
	 * only when the root element closes.
	 */
	private class Deserialiser extends DefaultHandler {
		ArrayList zones;
		ArrayList loids;
		AutomaticZone zone;
		/**
		 * Current element depth: 0 before the root, 1 inside the root, 2 inside a zone. It goes up
		 * on every start tag and down on every end tag.
		 */
		int st;
		/**
		 * Parsing runs inside the constructor and any exception is only logged. A document that
		 * fails before its root closes leaves automaticZones as the constructor set it.
		 */
		Deserialiser(byte[] buf) {
			zones = new ArrayList();
			loids = new ArrayList();
			zone = null;
			st = 0;

			try {
				XMLReader xr = XMLReaderFactory.createXMLReader ("org.apache.xerces.parsers.SAXParser");
				xr.setContentHandler (this);
				xr.setErrorHandler (this);
				xr.parse(
					new org.xml.sax.InputSource(
						new ByteArrayInputStream(buf)
					)
				);
			} catch (Exception ex) {
				Log.log.error("AutomaticObjects.Deserialiser:"+ex.toString());
			}
		}
		public void startElement (String uri, String name, String qName, org.xml.sax.Attributes atts)
		{
			String s;
			// Depth is tested before the increment, so st==2 means obj is a child of a depth-1
			// element and st==1 means zone sits directly under the root. A zone with no name
			// attribute leaves zone null, so its loids are gathered but dropped at its end tag.
			if (st==2 && qName.equals("obj")) {
				if (atts != null) {
					if ((s = atts.getValue("loid")) != null)
						loids.add(s);
				}
			} else if (st==1 && qName.equals("zone")) {
				if (atts != null) {
					if ((s = atts.getValue("name")) != null)
						zone = new AutomaticZone(s);
				}
			}
			st++;
		}
		public void endElement (String uri, String name, String qName) {
			// After the decrement, st equals the depth the closing element was opened at, so st==1
			// matches a zone's own end tag and st==0 the root's.
			st--;
			if (st==1 && qName.equals("zone")) {
				if (zone != null) {
					// zone.loids is still the zero-length array from the AutomaticZone
					// constructor, so toArray allocates a new array of the collected size.
					zone.loids = (String[])(loids.toArray(zone.loids));
					zones.add(zone);
					zone = null;
				}
				// Cleared even for an unnamed zone, so its loids do not carry into the next zone.
				loids.clear();
			} else if (st==0) {
				// automaticZones is the empty array set by the outer constructor, so toArray
				// returns a new array holding every named zone in document order.
				automaticZones = (AutomaticZone[])(zones.toArray(automaticZones));
			}
		}

	}

	/**
	 * One named zone. objects stays null until a loadAndSortObjects call fills it, index for index
	 * with loids.
	 */
	public static class AutomaticZone {
		public String name;
		public String[] loids;
		public EomDbObject[] objects;
		AutomaticZone(String name) {
			this.name = name;
			loids = new String[0];
		}
	}

	AutomaticZone[] automaticZones;

	AutomaticObjects() {
		automaticZones = new AutomaticZone[0];
	}

	/**
	 * A null dbobj leaves no zones. Null or empty content is logged and also leaves no zones.
	 */
	AutomaticObjects(EomDbObject dbobj) throws EOM.PermissionDenied, EOM.RepositoryError {
		automaticZones = new AutomaticZone[0];
		if (dbobj == null) return;
		byte[] buf = dbobj.readContent();
		if (buf == null || buf.length == 0)
			Log.log.error("null or void db content for file: " + dbobj.getPath());
		else
			new Deserialiser(buf);
	}

	/**
	 * Records o's loid as the most recent entry of zoneName, appending a new zone at the end when
	 * none has that name. After the call the loid appears exactly once in that zone, at index 0.
	 */
	public void add(CurrentObject o, String zoneName) throws EOM.PermissionDenied, EOM.RepositoryError {
		EOM.ObjectInfo info = o.eomDbObject.getInfo();
		String loid = EomDb.serialiseLoid(info.pstate.loid);

		AutomaticZone z = null;
		if (automaticZones != null) {	// already some automatic zones
			for (int j = 0; j < automaticZones.length; ++j) {
				if (automaticZones[j].name.equals(zoneName)) {
					z = automaticZones[j];
					break;
				}
			}
			if (z == null) {			// new automatic placement
				AutomaticZone[] dz = new AutomaticZone[automaticZones.length+1];
				System.arraycopy(automaticZones, 0, dz, 0, automaticZones.length);
				dz[automaticZones.length] = z = new AutomaticZone(zoneName);
				automaticZones = dz;
			}
		} else {
			// first automatic zone
			automaticZones = new AutomaticZone[1];
			automaticZones[0] = z = new AutomaticZone(zoneName);
		}

		// search this loid
		int j;
		// Linear search. j ends equal to the length when the loid is absent.
		for (j = 0; j < z.loids.length && !z.loids[j].equals(loid); ++j);
		if (j < z.loids.length) {	// reference found, put it in position 0
			// Example: with loids [a,b,c] and loid c, j is 2. The copy shifts a,b right to give
			// [a,a,b], and the final write gives [c,a,b].
			if (j > 0)
				System.arraycopy(z.loids, 0, z.loids, 1, j);
		} else {					// new reference, put it in position 0
			// Example: a new loid d with [a,b,c] grows the array to [null,a,b,c], and slot 0 then
			// receives d.
			String[] l = new String[z.loids.length + 1];
			System.arraycopy(z.loids, 0, l, 1, z.loids.length);
			z.loids = l;
		}
		z.loids[0] = loid;
	}

	/**
	 * Returns the first zone with exactly this name, or null.
	 */
	AutomaticZone getAutomaticZone(String name) {
		for (int j = 0; j < automaticZones.length; ++j) {
			if (automaticZones[j].name.equals(name))
				return automaticZones[j];
		}
		return null;
	}

	/**
	 * Links every loid of every zone through dwp.linkThruAutomatic. A failing loid is logged and
	 * the loops go on, so the result is false if any link failed and true otherwise, including
	 * when there are no zones.
	 */
	public boolean convertToDbLinks(Dwp dwp) {
		boolean good = true;
		if (automaticZones != null) {
			for (int j = 0; j < automaticZones.length; ++j) {
				AutomaticZone z = automaticZones[j];
				for (int k = 0; k < z.loids.length; ++k) {
					try {
						dwp.linkThruAutomatic(z.loids[k], z.name);
					} catch (Exception ex) {
						Log.log.error("convertToDbLinks - loid \""+z.loids[k]+"\": " + ex);
						good = false;
					}
				}
			}
		}
		return good;
	}

	/**
	 * Writes the root, zone and obj layout the Deserialiser reads back. Names and loids are
	 * escaped for use in XML attributes.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("<automaticObjects>\n");
		for (int j = 0; j < automaticZones.length; ++j) {
			AutomaticZone z = automaticZones[j];
			sb.append("<zone name='");
			Xml.appendXmlAttributeValue(sb, String.valueOf(z.name), '\'');
			sb.append("'>\n");
			for (int k = 0; k < z.loids.length; ++k) {
				sb.append("<obj loid='");
				Xml.appendXmlAttributeValue(sb, String.valueOf(z.loids[k]), '\'');
				sb.append("'/>\n");
			}
			sb.append("</zone>\n");
		}
		sb.append("</automaticObjects>\n");
		return sb.toString();
	}

	/**
	 * Resolves stored loids with one batched eomDb.getObjects call per zone and keeps only objects
	 * whose metadata still places them in page dwp's zone. Null arguments return without change,
	 * and a zone whose fetch returns null keeps its loids.
	 */
	public void loadAndSortObjects(String dwp, EomDb eomDb, Destination dest) throws EOM.PermissionDenied, EOM.ObjectNotFound, EOM.RepositoryError, org.xml.sax.SAXException, java.io.IOException, StringUtil.Not_ISO_8859_1_String {
        if (dwp == null || eomDb == null || dest == null)
            return;
		for (int j0 = 0; j0 < automaticZones.length; ++j0) {
			AutomaticZone az = automaticZones[j0];
			if (az == null || az.loids == null)
				continue;
			byte[][] ids = new byte[az.loids.length][];
			for (int j = 0; j < ids.length; ++j)
				ids[j] = EomDb.deserialiseLoid(az.loids[j]);
			// oi is read by loid index below, so the result is taken to be parallel to ids.
			EOM.ObjectItem[] oi = eomDb.getObjects(ids);
			if (oi != null) {
				// ObjectItem[] --> EomObject[] + ComparableObject[]
	            ObjectComparator comparator = new ObjectComparator();
				PageZone pz = dest.getPageZone(dwp, az.name);
	            if (pz != null && pz.sortKeys != null && pz.sortKeys.length > 0) {
	                // setup comparator to sort as specified by the page zone sort keys
	                comparator.ascending = new int[pz.sortKeys.length];
	                // Each sort key maps to 1 for ascending or -1 for descending, at the same
	                // index as the object's comparables.
	                for (int j = 0; j < pz.sortKeys.length; ++j)
	                    if (pz.sortKeys[j].ascending)
	                        comparator.ascending[j] = 1;
	                    else
	                        comparator.ascending[j] = -1;
	            }
	            az.objects = new EomDbObject[az.loids.length];
	            ComparableObject[] comparableObjects = new ComparableObject[az.loids.length];
  	            int validIndex = 0;
	            for (int j = 0; j < az.loids.length; ++j) {
	                // Skipping leaves validIndex unchanged, so the next kept object reuses this
	                // slot.
	                if (oi[j] == null)	// object not found
	                    continue;
	
	                EomDbObject obj = new EomDbObject(eomDb, oi[j]);
					org.w3c.dom.Document doc = obj.buildDbMetadata();
	                if (doc == null)	// no metadata
	                    continue;
	
	                comparableObjects[validIndex] = new ComparableObject();
	                comparableObjects[validIndex].obj = obj;
					comparableObjects[validIndex].loid = az.loids[j];
	
					org.w3c.dom.Node contextNode = dest.getContextNode(doc);
					boolean validObject = false;
					try {
						// With a page metadataNode XPath, methodeDwp falls back to that node's
						// text. Example: text "/news" with no methodeDwp accepts the object only
						// when dwp is "/news" and the zone predicate is true.
						if (pz != null && pz.page.metadataNode != null) {
							org.w3c.dom.Node n = (org.w3c.dom.Node)(new org.jaxen.dom.DOMXPath(pz.page.metadataNode)).selectSingleNode(contextNode);
							if (n != null) {
								String wpval = Dom.getTrimmedChildText(n);
								String methodeDwp = pz.page.methodeDwp != null ? pz.page.methodeDwp : wpval;
								if (	pz.metadataPageZonePredicate != null &&
										pz.metadataPageZonePredicate.length() > 0 &&
										(new DOMXPath(pz.metadataPageZonePredicate)).booleanValueOf(contextNode)
										&&
										dwp.equals(methodeDwp) )
											validObject = true;
							}
						} else if (dest.metadataWebPagesNodeSet != null && dest.metadataWebPagesNodeSet.length() > 0) {
							List wpit = new DOMXPath(dest.metadataWebPagesNodeSet).selectNodes(contextNode);
							for (java.util.Iterator wp = wpit.iterator(); wp.hasNext() ; ) {
								org.w3c.dom.Node wpn = (org.w3c.dom.Node)(wp.next());
								String wpval = Dom.getTrimmedChildText(wpn);
								// The first web-page node whose text equals the page's value and
								// whose predicate holds decides the result. The object is valid
								// only if dwp equals page.methodeDwp.
								if (	pz != null &&
										wpval.equals(pz.page.metadataNodeValue) &&
										pz.metadataPageZonePredicate != null &&
										pz.metadataPageZonePredicate.length() > 0 &&
										(new DOMXPath(pz.metadataPageZonePredicate)).booleanValueOf(contextNode) )
									{ validObject = dwp.equals(pz.page.methodeDwp); break; }
								}
						}
						// continue skips the increment below, so this slot is overwritten or
						// trimmed away.
						if (!validObject) {
							if (Log.log.isDebugEnabled())
								Log.log.debug("automatic object no longer valid: " + comparableObjects[validIndex].obj.getPath());
							continue;
						}
	
						if (pz != null && pz.sortKeys != null && pz.sortKeys.length > 0) {
						 	// extract comparable values from metadata
							comparableObjects[validIndex].comparables = new Comparable[pz.sortKeys.length];
							for (int k = 0; k < pz.sortKeys.length; ++k)
					            comparableObjects[validIndex].comparables[k] =
					                pz.sortKeys[k].getComparable((new org.jaxen.dom.DOMXPath(pz.sortKeys[k].metadataNode)).stringValueOf(contextNode).trim());
						} else {	// sort by last modification time
							comparableObjects[validIndex].comparables = new Comparable[1];
							comparableObjects[validIndex].comparables[0] = new Integer(oi[j].info.modified);
						}
					} catch (Exception ex) {
						Log.log.error(ex.toString());
					}
   
	                validIndex++;
	            }
				// discard invalid objects
				if (validIndex < comparableObjects.length) {
	                ComparableObject[] co = new ComparableObject[validIndex];
	                System.arraycopy(comparableObjects, 0, co, 0, validIndex);
	                comparableObjects = co;
				}
				java.util.Arrays.sort(comparableObjects, comparator);
				// Example: 8 valid objects with maxObjects 5 keep the first 5 after sorting. A
				// maxObjects of 0 or less keeps all of them.
				if (pz != null && pz.maxObjects > 0 && pz.maxObjects < validIndex)
					validIndex = pz.maxObjects;
				// Both arrays are replaced together, so loids and objects stay parallel and in
				// sorted order.
				az.loids = new String[validIndex];
				az.objects = new EomDbObject[validIndex];
				for (int j = 0; j < validIndex; ++j) {
					az.loids[j] = comparableObjects[j].loid;
					az.objects[j] = comparableObjects[j].obj;
				}
			}
		}
	}

	/**
	 * Rebuilds automaticZones from dwp's auto-placed links, replacing any zones already held.
	 * Objects come from each link's reference and info rather than a batch fetch. The same
	 * validity check, sort and cap then apply, with dwp.path as the page.
	 */
	public void loadAndSortObjects(Dwp dwp, Destination dest) throws EOM.PermissionDenied, EOM.RepositoryError, org.xml.sax.SAXException, java.io.IOException, StringUtil.Not_ISO_8859_1_String {
		if (dwp == null || dest == null)
			return;
		EomDb eomDb = dwp.db;
		ArrayList zones = new ArrayList();
		ArrayList zlinksArray = new ArrayList();
		AutomaticZone zone = null;
		ArrayList zlinks = null;
		ArrayList links = dwp.getAutoPlaced();
		for (int j = 0, count = links.size(); j < count; ++j) {
			DwpLink link = (DwpLink)links.get(j);
			// Links with no current are ignored. Zones are grouped by current.partPage in
			// first-seen order, and zlinksArray holds each zone's links at the same index.
			if (link.current != null) {
				// Consecutive links for the same zone reuse zone and zlinks without searching.
				if (zone == null || !zone.name.equals(link.current.partPage)) {
					zone = null;
					for (int k = 0, n = zones.size(); k < n; ++k) {
						AutomaticZone az = (AutomaticZone)zones.get(k);
						if (az.name.equals(link.current.partPage)) {
							zone = az;
							zlinks = (ArrayList)zlinksArray.get(k);
							break;
						}
					}
					if (zone == null) {
						zone = new AutomaticZone(link.current.partPage);
						zlinks = new ArrayList();
						zones.add(zone);
						zlinksArray.add(zlinks);
					}
				}
				zlinks.add(link);
			}
		}
		// Index j of automaticZones matches index j of zlinksArray, which the loop below relies
		// on.
		zones.toArray(automaticZones = new AutomaticZone[zones.size()]);
		for (int j = 0; j < automaticZones.length; ++j) {
			AutomaticZone az = automaticZones[j];
			ArrayList al = (ArrayList)zlinksArray.get(j);
			int n = al.size();
			az.loids = new String[n];
			az.objects = new EomDbObject[n];
			for (int k = 0; k < n; ++k) {
				DwpLink link = (DwpLink)al.get(k);
				az.loids[k] = link.loid;
				az.objects[k] = new EomDbObject(eomDb, (EOM._Object)link.objRef, (EOM.ObjectInfo)link.objInfo);
			}
		}
		for (int j0 = 0; j0 < automaticZones.length; ++j0) {
			AutomaticZone az = automaticZones[j0];
			if (az == null || az.loids == null)
				continue;
			ObjectComparator comparator = new ObjectComparator();
			PageZone pz = dest.getPageZone(dwp.path, az.name);
			if (pz != null && pz.sortKeys != null && pz.sortKeys.length > 0) {
				// setup comparator to sort as specified by the page zone sort keys
				comparator.ascending = new int[pz.sortKeys.length];
				for (int j = 0; j < pz.sortKeys.length; ++j)
				if (pz.sortKeys[j].ascending)
					comparator.ascending[j] = 1;
				else
					comparator.ascending[j] = -1;
			}
			ComparableObject[] comparableObjects = new ComparableObject[az.loids.length];
			int validIndex = 0;
			for (int j = 0; j < az.loids.length; ++j) {
				// Every az.objects entry was built above, so unlike the other overload there is no
				// not-found check.
				org.w3c.dom.Document doc = az.objects[j].buildDbMetadata();
				if (doc == null)	// no metadata
					continue;

				comparableObjects[validIndex] = new ComparableObject();
				comparableObjects[validIndex].obj = az.objects[j];
				comparableObjects[validIndex].loid = az.loids[j];

				org.w3c.dom.Node contextNode = dest.getContextNode(doc);
				boolean validObject = false;
				try {
					if (pz != null && pz.page.metadataNode != null) {
						org.w3c.dom.Node n = (org.w3c.dom.Node)(new org.jaxen.dom.DOMXPath(pz.page.metadataNode)).selectSingleNode(contextNode);
						if (n != null) {
							String wpval = Dom.getTrimmedChildText(n);
							String methodeDwp = pz.page.methodeDwp != null ? pz.page.methodeDwp : wpval;
							if (	pz.metadataPageZonePredicate != null &&
									pz.metadataPageZonePredicate.length() > 0 &&
									(new DOMXPath(pz.metadataPageZonePredicate)).booleanValueOf(contextNode)
									&&
									dwp.path.equals(methodeDwp) )
								validObject = true;
						}
					} else if (dest.metadataWebPagesNodeSet != null && dest.metadataWebPagesNodeSet.length() > 0) {
						List wpit = new DOMXPath(dest.metadataWebPagesNodeSet).selectNodes(contextNode);
						for (java.util.Iterator wp = wpit.iterator(); wp.hasNext() ; ) {
							org.w3c.dom.Node wpn = (org.w3c.dom.Node)(wp.next());
							String wpval = Dom.getTrimmedChildText(wpn);
							if (	pz != null &&
									wpval.equals(pz.page.metadataNodeValue) &&
									pz.metadataPageZonePredicate != null &&
									pz.metadataPageZonePredicate.length() > 0 &&
									(new DOMXPath(pz.metadataPageZonePredicate)).booleanValueOf(contextNode) )
								{ validObject = dwp.path.equals(pz.page.methodeDwp); break; }
							}
					}
					if (!validObject) {
						if (Log.log.isDebugEnabled())
							Log.log.debug("automatic object no longer valid: " + comparableObjects[validIndex].obj.getPath());
						continue;
					}

					if (pz != null && pz.sortKeys != null && pz.sortKeys.length > 0) {
						// extract comparable values from metadata
						comparableObjects[validIndex].comparables = new Comparable[pz.sortKeys.length];
						for (int k = 0; k < pz.sortKeys.length; ++k)
							comparableObjects[validIndex].comparables[k] =
								pz.sortKeys[k].getComparable((new org.jaxen.dom.DOMXPath(pz.sortKeys[k].metadataNode)).stringValueOf(contextNode).trim());
					} else {	// sort by last modification time
						comparableObjects[validIndex].comparables = new Comparable[1];
						// The modification time comes from the object's own info rather than a
						// fetched ObjectItem.
						comparableObjects[validIndex].comparables[0] = new Integer(az.objects[j].getInfo().modified);
					}
				} catch (Exception ex) {
					Log.log.error(ex.toString());
				}
   
				validIndex++;
			}
			// discard invalid objects
			if (validIndex < comparableObjects.length) {
				ComparableObject[] co = new ComparableObject[validIndex];
				System.arraycopy(comparableObjects, 0, co, 0, validIndex);
				comparableObjects = co;
			}
			java.util.Arrays.sort(comparableObjects, comparator);
			if (pz != null && pz.maxObjects > 0 && pz.maxObjects < validIndex)
				validIndex = pz.maxObjects;
			az.loids = new String[validIndex];
			az.objects = new EomDbObject[validIndex];
			for (int j = 0; j < validIndex; ++j) {
				az.loids[j] = comparableObjects[j].loid;
				az.objects[j] = comparableObjects[j].obj;
			}
		}
	}

}
