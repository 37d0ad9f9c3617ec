package com.evmefen.wa.util;

import EOM.FormatLinkRole;
import EOM.FormatLinkRoleHelper;
import EOM.ObjectInfo;
import EOM.ObjectRoleExItem;
import EOM.ObjectRoleExItemIteratorHolder;
import EOM.ObjectRoleExItemsHolder;
import EOM.RelationshipAdmin;
import EOM._Object;

import com.evmefen.eom.metadata.MetadataImpl;
import com.evmefen.wa.render.WebType;
import com.evmefen.wa.render.WebTypes;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.jaxen.XPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * A web page document (a repository file of type "dwp") and the links to the objects placed on
 * it. The content names the templates and the part pages (zones) with their number of elements:
 * <pre>
 * &lt;dwp outputTemplate="/templates/page.jsp" pageTemplate="home" outputPage="index"&gt;
 *   &lt;partPage name="main" elements="3"/&gt;
 *   &lt;partPage name="side"&gt;&lt;element/&gt;&lt;element/&gt;&lt;/partPage&gt;
 * &lt;/dwp&gt;
 * </pre>
 * outputTemplate may also be given as a processing instruction &lt;?outputTemplate x?&gt;. The
 * links (DwpLink) are the page's roles in the repository; a manually placed link sits in element
 * position (1..n) of a part page.
 */
public class Dwp {

	static final Logger log = Logger.getLogger("dwp");

	/** Called once per part-page element, with the manual links placed in it (null: none). */
	public interface PartPageElementVisitor {
		void next(String partPage, int pos, DwpLink[] links);
	}

	public EomDb db;
	/** The page's repository path, interned. */
	public String path;
	public String outputTemplate;
	public String pageTemplate;
	public String outputPage;

	final EomDbObject obj;
	final WebTypes webTypes;
	/** Part page name to its number of elements, in document order. */
	final Map<String, Integer> partPages = new LinkedHashMap<String, Integer>();
	/** All links of the page, as loaded or added. */
	List<DwpLink> allLinks;
	/** The links visitPartPageElements works on. */
	DwpLink[] links;

	boolean processEmbargoLinks;
	XPath metadataPubStartXPath;
	XPath metadataPubEndXPath;
	XPath metadataContextNodeXPath;

	/** The page o, read through db; webTypes may be null. */
	public Dwp(EomDb db, EomDbObject o, WebTypes webTypes) throws Exception {
		this.db = db;
		this.obj = o;
		this.webTypes = webTypes;
		String p = o.getPath();
		this.path = p != null ? p.intern() : null;
	}

	/**
	 * Parses the page content (null: read it from the repository). Returns false, after logging,
	 * when it cannot be read or parsed.
	 */
	public boolean load(byte[] content, boolean validate, EntityResolver resolver) {
		try {
			if(content == null) {
				content = obj.readContent();
			}
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setValidating(validate);
			DocumentBuilder b = dbf.newDocumentBuilder();
			if(resolver != null) {
				b.setEntityResolver(resolver);
			}
			InputSource is = new InputSource(new ByteArrayInputStream(content));
			if(path != null) {
				is.setSystemId("eom://" + URI.encodePathUtf8(path));
			}
			Document doc = b.parse(is);
			Element root = doc.getDocumentElement();
			outputTemplate = attr(root, "outputTemplate");
			pageTemplate = attr(root, "pageTemplate");
			outputPage = attr(root, "outputPage");
			if(outputTemplate == null) {
				for(Node n = doc.getFirstChild(); n != null; n = n.getNextSibling()) {
					if(n.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE && "outputTemplate".equals(n.getNodeName())) {
						String s = n.getNodeValue().trim();
						outputTemplate = s.length() > 0 ? s : null;
					}
				}
			}
			partPages.clear();
			NodeList nl = root.getElementsByTagNameNS("*", "partPage");
			for(int i = 0; i < nl.getLength(); i++) {
				Element pp = (Element) nl.item(i);
				String name = attr(pp, "name");
				if(name == null) {
					continue;
				}
				int n = 0;
				String s = attr(pp, "elements");
				if(s != null) {
					try {
						n = Integer.parseInt(s.trim());
					}
					catch(NumberFormatException ex) {
					}
				}
				else {
					n = pp.getElementsByTagNameNS("*", "element").getLength();
				}
				partPages.put(name, Math.max(n, 0));
			}
			return true;
		}
		catch(Exception ex) {
			log.error("load dwp " + path + ": " + EomDb.getError(ex));
			return false;
		}
	}

	private static String attr(Element el, String name) {
		String s = el.getAttribute(name).trim();
		return s.length() > 0 ? s : null;
	}

	/** The part page names declared by the content, in document order. */
	public String[] getPartPageNames() {
		return partPages.keySet().toArray(new String[partPages.size()]);
	}

	/** The web type of the page's object type, null when unknown or without web types. */
	public WebType getWebType() {
		if(webTypes == null) {
			return null;
		}
		try {
			ObjectInfo info = obj.getInfo();
			return info != null ? webTypes.getWebType(info.type) : null;
		}
		catch(Exception ex) {
			log.error("web type of " + path + ": " + EomDb.getError(ex));
			return null;
		}
	}

	/**
	 * Reads the page's links from the repository (its "EOM::WebContainerLinks" roles and the
	 * objects they are linked to) and makes them the current links.
	 */
	public DwpLink[] loadLinks() throws Exception {
		RelationshipAdmin ra = db.getRelationshipAdmin();
		ObjectRoleExItemsHolder h = new ObjectRoleExItemsHolder();
		ObjectRoleExItemIteratorHolder it = new ObjectRoleExItemIteratorHolder();
		ra.list_ex(obj.getEomObject(), DwpLink.RT_WEB_CONTAINER_LINKS, "*", 0, h, it);
		if(it.value != null) {
			it.value.destroy();
		}
		List<DwpLink> l = new ArrayList<DwpLink>();
		ObjectRoleExItem[] items = h.value != null ? h.value : new ObjectRoleExItem[0];
		for(ObjectRoleExItem item : items) {
			try {
				FormatLinkRole flr = FormatLinkRoleHelper.narrow(item.source_role_item.reference);
				byte[] content = flr.read_all();
				DwpLink link = new DwpLink(this, flr, content, item.object_item.reference,
					item.object_item.info, item.source_role_item.name);
				l.add(link);
			}
			catch(Exception ex) {
				log.error("dwp " + path + " link: " + EomDb.getError(ex));
			}
		}
		allLinks = l;
		links = l.toArray(new DwpLink[l.size()]);
		return links.clone();
	}

	private List<DwpLink> all() throws Exception {
		if(allLinks == null) {
			loadLinks();
		}
		return allLinks;
	}

	/** Sets the links visitPartPageElements works on. */
	public void setLinks(DwpLink[] links) {
		this.links = links;
	}

	void removeLink(DwpLink link) {
		if(allLinks != null) {
			allLinks.remove(link);
		}
		if(links != null) {
			List<DwpLink> l = new ArrayList<DwpLink>();
			for(DwpLink x : links) {
				if(x != link) {
					l.add(x);
				}
			}
			links = l.toArray(new DwpLink[l.size()]);
		}
	}

	public boolean getProcessEmbargoLinks() {
		return processEmbargoLinks;
	}

	/** With true, links whose object is outside its publication window are left out. */
	public void setProcessEmbargoLinks(boolean b) {
		processEmbargoLinks = b;
	}

	public XPath getMetadataPubStartXPath() {
		return metadataPubStartXPath;
	}

	public void setMetadataPubStartXPath(XPath x) {
		metadataPubStartXPath = x;
	}

	public XPath getMetadataPubEndXPath() {
		return metadataPubEndXPath;
	}

	public void setMetadataPubEndXPath(XPath x) {
		metadataPubEndXPath = x;
	}

	public XPath getMetadataContextNodeXPath() {
		return metadataContextNodeXPath;
	}

	public void setMetadataContextNodeXPath(XPath x) {
		metadataContextNodeXPath = x;
	}

	/**
	 * Calls v.next once per part-page element: first the elements the content declares, in order,
	 * then any other (part page, position) that a link is placed in. Only active, manually placed
	 * links (position &gt; 0) count, and with embargo processing only those inside their
	 * publication window; links of one element come in the order of the link list.
	 */
	public void visitPartPageElements(PartPageElementVisitor v) {
		Map<String, TreeMap<Integer, List<DwpLink>>> placed = new LinkedHashMap<String, TreeMap<Integer, List<DwpLink>>>();
		for(Map.Entry<String, Integer> e : partPages.entrySet()) {
			TreeMap<Integer, List<DwpLink>> m = new TreeMap<Integer, List<DwpLink>>();
			for(int i = 1; i <= e.getValue(); i++) {
				m.put(i, null);
			}
			placed.put(e.getKey(), m);
		}
		long now = System.currentTimeMillis();
		if(links != null) {
			for(DwpLink link : links) {
				if(link == null || !link.isActive() || link.autoPlaced || link.current == null || link.current.position <= 0) {
					continue;
				}
				if(processEmbargoLinks && !inPublicationWindow(link, now)) {
					continue;
				}
				String pp = link.current.partPage != null ? link.current.partPage : "";
				TreeMap<Integer, List<DwpLink>> m = placed.get(pp);
				if(m == null) {
					placed.put(pp, m = new TreeMap<Integer, List<DwpLink>>());
				}
				List<DwpLink> l = m.get(link.current.position);
				if(l == null) {
					m.put(link.current.position, l = new ArrayList<DwpLink>());
				}
				l.add(link);
			}
		}
		for(Map.Entry<String, TreeMap<Integer, List<DwpLink>>> e : placed.entrySet()) {
			for(Map.Entry<Integer, List<DwpLink>> pe : e.getValue().entrySet()) {
				List<DwpLink> l = pe.getValue();
				v.next(e.getKey(), pe.getKey(), l == null ? null : l.toArray(new DwpLink[l.size()]));
			}
		}
	}

	/**
	 * Whether now lies within the publication window that the start and end XPaths read from the
	 * linked object's metadata. A missing or unreadable bound does not limit the window.
	 */
	boolean inPublicationWindow(DwpLink link, long now) {
		if(metadataPubStartXPath == null && metadataPubEndXPath == null) {
			return true;
		}
		try {
			ObjectInfo info = link.getLinkedObjectInfo();
			if(info == null || info.attributes == null || info.attributes.trim().length() == 0) {
				return true;
			}
			Document md = Dom.getDocumentBuilderFactory().newDocumentBuilder().parse(new InputSource(new java.io.StringReader(info.attributes)));
			Object ctx = md;
			if(metadataContextNodeXPath != null) {
				Object n = metadataContextNodeXPath.selectSingleNode(md);
				if(n != null) {
					ctx = n;
				}
			}
			long start = bound(metadataPubStartXPath, ctx);
			long end = bound(metadataPubEndXPath, ctx);
			return (start == 0 || now >= start) && (end == 0 || now < end);
		}
		catch(Exception ex) {
			log.error("embargo of " + link.getLoid() + ": " + EomDb.getError(ex));
			return true;
		}
	}

	private static long bound(XPath x, Object ctx) {
		if(x == null) {
			return 0;
		}
		try {
			return MetadataImpl.getMetadataDateTimeMillis(x.stringValueOf(ctx).trim());
		}
		catch(Exception ex) {
			return 0;
		}
	}

	/**
	 * The links placed automatically, in link order. Links not read yet are read first; when
	 * they cannot be, the failure is logged and the list is empty.
	 */
	public ArrayList getAutoPlaced() {
		ArrayList<DwpLink> al = new ArrayList<DwpLink>();
		List<DwpLink> l;
		try {
			l = all();
		}
		catch(Exception ex) {
			log.error("links of " + path + ": " + EomDb.getError(ex));
			return al;
		}
		for(DwpLink link : l) {
			if(link.autoPlaced) {
				al.add(link);
			}
		}
		return al;
	}

	/** The linked objects, in link order. */
	public _Object[] loadObjRefs() throws Exception {
		List<_Object> l = new ArrayList<_Object>();
		for(DwpLink link : all()) {
			if(link.getLinkedObject() != null) {
				l.add(link.getLinkedObject());
			}
		}
		return l.toArray(new _Object[l.size()]);
	}

	/**
	 * A new link from this page to o, unplaced and not yet written: set its fields, then call
	 * updateDb.
	 */
	public DwpLink link(_Object o) throws Exception {
		DwpLink link = new DwpLink();
		link.dwp = this;
		link.page = obj.getEomObject();
		link.dwpPath = path;
		link.setLinkedObject(o);
		all().add(link);
		if(links != null) {
			DwpLink[] a = new DwpLink[links.length + 1];
			System.arraycopy(links, 0, a, 0, links.length);
			a[links.length] = link;
			links = a;
		}
		return link;
	}

	/**
	 * Places the object with that loid automatically in zone, and writes the link: an existing
	 * link to it is moved, otherwise a new one is made.
	 */
	public void linkThruAutomatic(String loid, String zone) throws Exception {
		DwpLink link = null;
		for(DwpLink l : all()) {
			if(loid.equals(l.loid)) {
				link = l;
				break;
			}
		}
		if(link == null) {
			_Object o = db.getObjectByLoid(loid);
			if(o == null) {
				throw new Exception("object not found: " + loid);
			}
			link = link(o);
		}
		link.autoPlaced = true;
		link.setPartPage(zone);
		link.updateDb();
	}
}
