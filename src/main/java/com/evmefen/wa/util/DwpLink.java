package com.evmefen.wa.util;

import EOM.AlreadyLinked;
import EOM.File;
import EOM.FileSystemObject;
import EOM.FileSystemObjectHelper;
import EOM.FormatLinkRole;
import EOM.FormatLinkRoleHelper;
import EOM.ObjectInfo;
import EOM.RelationshipRole;
import EOM.RelationshipRoleHelper;
import EOM.Utils;
import EOM._Object;

import java.io.ByteArrayInputStream;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * One link from a web page (dwp) to an object placed on it. In the repository a link is the
 * page's role of type "EOM::WebContainerLinks", named after the target's loid, linked to the
 * target's role "EOM::WebContainerLinked" (name ""). The role's content describes the link:
 * <pre>
 * &lt;?xml version="1.0" encoding="ISO-8859-1"?&gt;
 * &lt;dwpLink loid="1.2.3" autoPlaced="false" active="true"&gt;
 *   &lt;current partPage="main" position="1"/&gt;      (where the object is placed now; position 0 = not placed)
 *   &lt;published partPage="main" position="1"/&gt;    (where it was when the page was last published)
 * &lt;/dwpLink&gt;
 * </pre>
 * toString() gives that content; it is plain ASCII (other characters as character references).
 */
public class DwpLink {

	static final Logger log = Logger.getLogger("dwp");

	public static final String RT_WEB_CONTAINER_LINKS = "EOM::WebContainerLinks";
	public static final String RT_WEB_CONTAINER_LINKED = "EOM::WebContainerLinked";
	public static final String RN_WEB_CONTAINER_LINKED = "";

	/** A placement of the linked object on the page: a part page (zone) and a position in it. */
	public static class Placement {
		public String partPage;
		public int position;

		public Placement(String partPage, int position) {
			this.partPage = partPage;
			this.position = position;
		}

		public String toString() {
			return partPage + '/' + position;
		}
	}

	/** The loid of the linked object. */
	public String loid;
	/** The linked object, an EOM._Object. */
	public Object objRef;
	/** Its EOM.ObjectInfo, read when first needed. */
	public Object objInfo;
	public boolean autoPlaced;
	/** The repository path of the page. */
	public String dwpPath;
	/** Where the object is placed now, null when unplaced. */
	public Placement current;
	/** Where it was placed at the last publication, null when never published. */
	public Placement published;

	boolean active = true;
	Dwp dwp;
	/** The page's role holding this link; null until the link is written. */
	FormatLinkRole linkRef;
	/** The page object, needed to create the role. */
	_Object page;

	public DwpLink() {
	}

	/**
	 * A link read from the repository: the page's role flr and its content. page is the page file
	 * and pageInfo its info (the linked object is not known here unless dwp names it). The content
	 * is parsed with xr (a fresh parser when null).
	 */
	public DwpLink(Dwp dwp, FormatLinkRole flr, byte[] content, File page, ObjectInfo pageInfo, XMLReader xr) throws Exception {
		this.dwp = dwp;
		this.linkRef = flr;
		this.page = page;
		if(page != null) {
			try {
				dwpPath = Utils.pathToString(page.get_path()).intern();
			}
			catch(Exception ex) {
				log.debug("page path: " + ex);
			}
		}
		else if(dwp != null) {
			dwpPath = dwp.path;
		}
		parse(content, xr);
	}

	/** A link of dwp to target, as Dwp.loadLinks reads them. */
	DwpLink(Dwp dwp, FormatLinkRole flr, byte[] content, _Object target, ObjectInfo targetInfo, String roleName) throws Exception {
		this.dwp = dwp;
		this.linkRef = flr;
		this.dwpPath = dwp.path;
		this.page = dwp.obj.getEomObject();
		parse(content, null);
		objRef = target;
		objInfo = targetInfo;
		if(targetInfo != null && targetInfo.pstate != null && targetInfo.pstate.loid != null && targetInfo.pstate.loid.length > 0) {
			loid = EomDb.serialiseLoid(targetInfo.pstate.loid);
		}
		else if(roleName != null && roleName.length() > 0) {
			loid = roleName;
		}
	}

	private void parse(byte[] content, XMLReader xr) throws Exception {
		if(content == null || content.length == 0) {
			return;
		}
		if(xr == null) {
			xr = XMLReaderFactory.createXMLReader();
		}
		xr.setContentHandler(new DefaultHandler() {
			public void startElement(String uri, String localName, String qName, Attributes atts) {
				String name = localName != null && localName.length() > 0 ? localName : qName;
				if(name.equals("dwpLink")) {
					String s;
					if((s = atts.getValue("loid")) != null && s.length() > 0) {
						loid = s;
					}
					autoPlaced = "true".equals(atts.getValue("autoPlaced"));
					active = !"false".equals(atts.getValue("active"));
				}
				else if(name.equals("current")) {
					current = placement(atts);
				}
				else if(name.equals("published")) {
					published = placement(atts);
				}
			}
		});
		xr.parse(new InputSource(new ByteArrayInputStream(content)));
	}

	private static Placement placement(Attributes atts) {
		String pp = atts.getValue("partPage");
		int pos = 0;
		try {
			String s = atts.getValue("position");
			if(s != null) {
				pos = Integer.parseInt(s.trim());
			}
		}
		catch(NumberFormatException ex) {
		}
		return new Placement(pp == null ? "" : pp, pos);
	}

	/** False for a link marked inactive (kept in the page but not shown). */
	public boolean isActive() {
		return active;
	}

	public _Object getLinkedObject() {
		return (_Object) objRef;
	}

	/** Sets the linked object (also a File); its loid is taken from it. */
	public void setLinkedObject(_Object o) {
		if(o != objRef) {
			objInfo = null;
		}
		objRef = o;
		if(o != null) {
			try {
				loid = o.get_loid_string();
			}
			catch(Exception ex) {
				log.debug("get_loid_string: " + ex);
			}
		}
	}

	/** The linked object's info, read once; null when there is no object or it cannot be read. */
	public ObjectInfo getLinkedObjectInfo() {
		if(objInfo == null && objRef != null) {
			try {
				objInfo = ((_Object) objRef).get_object_info();
			}
			catch(Exception ex) {
				log.error("linked object info: " + EomDb.getError(ex));
			}
		}
		return (ObjectInfo) objInfo;
	}

	public void setLinkedObjectInfo(ObjectInfo info) {
		objInfo = info;
		if(info != null && info.pstate != null && info.pstate.loid != null && info.pstate.loid.length > 0) {
			loid = EomDb.serialiseLoid(info.pstate.loid);
		}
	}

	/** The page's role holding this link, null when not written yet. */
	public FormatLinkRole getLinkRef() {
		return linkRef;
	}

	public void setLinkRef(FormatLinkRole linkRef) {
		this.linkRef = linkRef;
	}

	/**
	 * The page's role holding this link. When there is none yet it is obtained on the page,
	 * named after the linked object's loid.
	 */
	public FormatLinkRole getFormatLinkRole() throws Exception {
		if(linkRef == null) {
			if(page == null || loid == null) {
				throw new Exception("link has no page or no linked object");
			}
			linkRef = FormatLinkRoleHelper.narrow(page.obtain_role(RT_WEB_CONTAINER_LINKS, loid));
		}
		return linkRef;
	}

	public String getLoid() {
		return loid;
	}

	/** The current part page (zone), null when unplaced. */
	public String getPartPage() {
		return current != null ? current.partPage : null;
	}

	/** Places the object in partPage, keeping its position. */
	public void setPartPage(String partPage) {
		if(current == null) {
			current = new Placement(partPage, 0);
		}
		else {
			current.partPage = partPage;
		}
	}

	/** The linked object's repository path; its loid when the path cannot be read. */
	public String getPath() {
		if(objRef != null) {
			try {
				FileSystemObject fso = FileSystemObjectHelper.narrow((_Object) objRef);
				return Utils.pathToString(fso.get_path());
			}
			catch(Exception ex) {
				log.debug("linked object path: " + ex);
			}
		}
		return loid;
	}

	/**
	 * Writes the link to the repository: the content into the page's role, which is created and
	 * linked to the target's role when needed.
	 */
	public void updateDb() throws Exception {
		boolean create = linkRef == null;
		FormatLinkRole flr = getFormatLinkRole();
		flr.write_all(toString().getBytes("ISO-8859-1"));
		if(create && objRef != null) {
			RelationshipRole related = RelationshipRoleHelper.narrow(
				((_Object) objRef).obtain_role(RT_WEB_CONTAINER_LINKED, RN_WEB_CONTAINER_LINKED));
			try {
				flr.link(related);
			}
			catch(AlreadyLinked ex) {
				log.debug("link already there: " + dwpPath + " -> " + loid);
			}
		}
	}

	/** Removes the link from the repository. */
	public void destroy() throws Exception {
		if(linkRef == null && page != null && loid != null) {
			linkRef = FormatLinkRoleHelper.narrow(page.get_role(RT_WEB_CONTAINER_LINKS, loid));
		}
		if(linkRef != null) {
			linkRef.unlink_all();
			linkRef.destroy();
			linkRef = null;
		}
		if(dwp != null) {
			dwp.removeLink(this);
		}
	}

	/** The link's content (see the class comment). */
	public String toString() {
		StringBuilder sb = new StringBuilder(200);
		sb.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<dwpLink");
		if(loid != null) {
			sb.append(" loid=\"");
			escape(sb, loid);
			sb.append('"');
		}
		sb.append(" autoPlaced=\"").append(autoPlaced).append('"');
		sb.append(" active=\"").append(active).append("\">");
		appendPlacement(sb, "current", current);
		appendPlacement(sb, "published", published);
		sb.append("</dwpLink>\n");
		return sb.toString();
	}

	private static void appendPlacement(StringBuilder sb, String name, Placement p) {
		if(p == null) {
			return;
		}
		sb.append('<').append(name).append(" partPage=\"");
		escape(sb, p.partPage == null ? "" : p.partPage);
		sb.append("\" position=\"").append(p.position).append("\"/>");
	}

	private static void escape(StringBuilder sb, String s) {
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				default:
					if(c >= 0x20 && c < 0x7f) {
						sb.append(c);
					}
					else {
						int cp = s.codePointAt(i);
						if(Character.charCount(cp) == 2) {
							i++;
						}
						sb.append("&#").append(cp).append(';');
					}
			}
		}
	}
}
