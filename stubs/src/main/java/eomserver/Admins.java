/*
 * Stand-in for the repository server: the service objects of a session (RepositoryAdmin,
 * FileSystemAdmin, ObjectTypeAdmin, FormatTypeAdmin, LinkAdmin, RelationshipAdmin,
 * CollaborationAdmin, UserAdmin, ObjectAdmin) and the object and format types.
 */
package eomserver;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import EOM.AlreadyLinked;
import EOM.ContentItem;
import EOM.Correlation;
import EOM.CorrelationItem;
import EOM.CorrelationItemIteratorHolder;
import EOM.CorrelationItemsHolder;
import EOM.DuplicatedName;
import EOM.FileSystemObject;
import EOM.Folder;
import EOM.FormatLinkRole;
import EOM.FormatType;
import EOM.FormatTypeInfo;
import EOM.FormatTypeItem;
import EOM.InvalidName;
import EOM.InvalidURI;
import EOM.Mail;
import EOM.MessageHeader;
import EOM.ObjectInfo;
import EOM.ObjectItem;
import EOM.ObjectItemIteratorHolder;
import EOM.ObjectItemsHolder;
import EOM.ObjectLocked;
import EOM.ObjectNotFound;
import EOM.ObjectRoleExItem;
import EOM.ObjectRoleExItemIteratorHolder;
import EOM.ObjectRoleExItemsHolder;
import EOM.ObjectType;
import EOM.ObjectTypeInfo;
import EOM.ObjectTypeItem;
import EOM.PState;
import EOM.PermissionDenied;
import EOM.RepositoryError;
import EOM.ResultSetItem;
import EOM.ResultSetItemIteratorHolder;
import EOM.ResultSetItemsHolder;
import EOM.RoleItem;
import EOM.SessionInfo;
import EOM.SessionItem;
import EOM.TypeNotFound;
import EOM._Object;

final class Admins
{
	private Admins()
	{
	}

	static Servant create(Store st, Store.Sess s, String name)
	{
		switch (name)
		{
		case "RepositoryAdmin":
			return new RepositoryAdmin(st, s);
		case "FileSystemAdmin":
			return new FileSystemAdmin(st, s);
		case "ObjectTypeAdmin":
			return new ObjectTypeAdmin(st, s);
		case "FormatTypeAdmin":
			return new FormatTypeAdmin(st, s);
		case "LinkAdmin":
			return new LinkAdmin(st, s);
		case "RelationshipAdmin":
			return new RelationshipAdmin(st, s);
		case "CollaborationAdmin":
			return new CollaborationAdmin(st, s);
		case "UserAdmin":
			return new UserAdmin(st, s);
		case "ObjectAdmin":
			return new ObjectAdmin(st, s);
		default:
			return null;
		}
	}

	/** The path of an "eomfs:" URI or plain path, without its query; null if it is neither. */
	static String uriPath(String uri)
	{
		if (uri == null)
			return null;
		int q = uri.indexOf('?');
		String p = q < 0 ? uri : uri.substring(0, q);
		if (p.startsWith("eomfs:"))
			p = p.substring(6);
		else if (p.startsWith("eom://"))
			p = p.substring(5);
		while (p.startsWith("//"))
			p = p.substring(1);
		return p.startsWith("/") ? p : null;
	}

	static class RepositoryAdmin extends Servant implements EOM.RepositoryAdmin
	{
		RepositoryAdmin(Store st, Store.Sess s)
		{
			super(st, s);
		}

		public String get_property(String name) throws RepositoryError
		{
			check();
			return RepositoryServant.property(st, name);
		}

		public SessionItem[] list_sessions() throws PermissionDenied, RepositoryError
		{
			check();
			synchronized (st)
			{
				List<SessionItem> l = new ArrayList<SessionItem>();
				for (Store.Sess x : st.sessions.values())
				{
					String user = x.user == null ? "" : x.user.name;
					ObjectInfo oi = new ObjectInfo(new PState(Store.loidBytes(st.dbId, 2, x.id), new byte[16]),
							Integer.toHexString(x.id), "EOM::Session", 0, x.created, x.modified, user, "", 0, x.message,
							"", "", "", "");
					l.add(new SessionItem(oi, new SessionInfo(x.app, x.host, x.inTransaction())));
				}
				return l.toArray(new SessionItem[0]);
			}
		}

		public ObjectItem[] get_objects_with_loids(byte[][] loids) throws PermissionDenied, RepositoryError
		{
			check();
			List<Store.Entity> l = new ArrayList<Store.Entity>();
			for (byte[] b : loids)
			{
				Store.Entity e = b == null || b.length != 12 ? null : st.byLoid(Store.loidString(b));
				if (e != null)
					l.add(e);
			}
			return items(l);
		}

		public _Object get_entity_with_uri(String uri) throws InvalidURI, PermissionDenied, RepositoryError
		{
			check();
			Store.Entity e = null;
			String p = uriPath(uri);
			if (uri != null && uri.startsWith("eom:/loids/"))
				e = st.byLoid(uri.substring(11));
			else if (uri != null && uri.startsWith("eom:/uuids/"))
				e = st.byUuid(uri.substring(11));
			else if (p != null)
				e = st.lookup(p);
			if (e == null)
				throw new InvalidURI();
			return ref(e);
		}

		public void get_objects_with_uri(String uri, int how_many, ObjectItemsHolder items,
				ObjectItemIteratorHolder rest) throws InvalidURI, PermissionDenied, RepositoryError
		{
			check();
			String p = uriPath(uri);
			Store.Entity f = p == null ? null : st.lookup(p);
			if (f == null || !f.isFolder())
				throw new InvalidURI();
			FolderServant.list(this, f, uri, how_many, items, rest);
		}

		public void execute_query(String xml, int how_many, ResultSetItemsHolder items,
				ResultSetItemIteratorHolder rest) throws RepositoryError, PermissionDenied
		{
			check();
			List<Store.Entity> l = st.query(xml);
			ResultSetItem[] r = new ResultSetItem[l.size()];
			for (int i = 0; i < r.length; i++)
				r[i] = new ResultSetItem(this.<_Object> ref(l.get(i)), info(l.get(i)), st.path(l.get(i)));
			fill(r, how_many, items, rest);
		}
	}

	static class FileSystemAdmin extends Servant implements EOM.FileSystemAdmin
	{
		FileSystemAdmin(Store st, Store.Sess s)
		{
			super(st, s);
		}

		public Folder get_root() throws PermissionDenied, RepositoryError
		{
			check();
			return ref(st.root);
		}

		public Folder get_special_folder(String name) throws InvalidName, PermissionDenied, RepositoryError
		{
			check();
			String p = st.specialFolders.get(name);
			Store.Entity e = p == null ? null : st.lookup(p);
			if (e == null || !e.isFolder())
				throw new InvalidName();
			return ref(e);
		}

		public FileSystemObject get_object_with_uri(String uri) throws InvalidURI, PermissionDenied, RepositoryError
		{
			check();
			String p = uriPath(uri);
			Store.Entity e = p == null ? null : st.lookup(p);
			if (e == null || !(e.isFile() || e.isFolder()))
				throw new InvalidURI();
			return ref(e);
		}

		private FileSystemObject obtain(String uri, boolean mustBeNew)
				throws InvalidURI, InvalidName, DuplicatedName, ObjectLocked, RepositoryError
		{
			check();
			String p = uriPath(uri), type = null;
			if (p == null || p.replace("/", "").length() == 0)
				throw new InvalidURI();
			int q = uri.indexOf('?');
			if (q >= 0)
				for (String a : uri.substring(q + 1).split("&"))
					if (a.startsWith("type="))
						type = a.substring(5);
			boolean folder = type != null && st.isA(type, "EOM::Folder");
			return ref(st.obtain(sess, p, folder, type, mustBeNew));
		}

		public FileSystemObject obtain_object_with_uri(String uri)
				throws InvalidURI, InvalidName, ObjectLocked, PermissionDenied, RepositoryError
		{
			try
			{
				return obtain(uri, false);
			}
			catch (DuplicatedName ex)
			{
				throw new RepositoryError("a name along " + uri + " is taken", 10);
			}
		}

		public FileSystemObject create_object_with_uri(String uri)
				throws InvalidURI, InvalidName, DuplicatedName, ObjectLocked, PermissionDenied, RepositoryError
		{
			return obtain(uri, true);
		}

		public ContentItem[] read_contents(FormatLinkRole[] roles) throws PermissionDenied, RepositoryError
		{
			check();
			ContentItem[] r = new ContentItem[roles.length];
			for (int i = 0; i < r.length; i++)
				r[i] = new ContentItem(roles[i] == null ? new byte[0] : roles[i].read_all());
			return r;
		}
	}

	static class ObjectTypeAdmin extends Servant implements EOM.ObjectTypeAdmin
	{
		ObjectTypeAdmin(Store st, Store.Sess s)
		{
			super(st, s);
		}

		public ObjectType get_object_type(String name) throws TypeNotFound, PermissionDenied, RepositoryError
		{
			check();
			synchronized (st)
			{
				if (!st.objTypes.containsKey(name))
					throw new TypeNotFound();
			}
			return ref("otype/" + name);
		}
	}

	static class ObjectTypeServant extends Servant implements EOM.ObjectType
	{
		final String name;

		ObjectTypeServant(Store st, Store.Sess s, String name)
		{
			super(st, s);
			this.name = name;
		}

		public boolean is_a(String type_name) throws PermissionDenied, RepositoryError
		{
			check();
			return st.isA(name, type_name);
		}

		public ObjectTypeItem[] list_derived_types(boolean direct_only, String pattern)
				throws PermissionDenied, RepositoryError
		{
			check();
			java.util.regex.Pattern p = Store.glob(pattern == null || pattern.length() == 0 ? "*" : pattern);
			List<ObjectTypeItem> l = new ArrayList<ObjectTypeItem>();
			synchronized (st)
			{
				for (String t : st.derivedTypes(name))
					if (p.matcher(t).matches() && (!direct_only || name.equals(st.objTypes.get(t).parent)))
						l.add(new ObjectTypeItem(new ObjectTypeInfo(t)));
			}
			return l.toArray(new ObjectTypeItem[0]);
		}

		public FormatTypeItem[] list_format_types() throws PermissionDenied, RepositoryError
		{
			check();
			synchronized (st)
			{
				List<String> l = st.formatTypes(name);
				FormatTypeItem[] r = new FormatTypeItem[l.size()];
				for (int i = 0; i < r.length; i++)
					r[i] = new FormatTypeItem(FormatTypeServant.info(st, l.get(i)));
				return r;
			}
		}
	}

	static class FormatTypeAdmin extends Servant implements EOM.FormatTypeAdmin
	{
		FormatTypeAdmin(Store st, Store.Sess s)
		{
			super(st, s);
		}

		public FormatType get_format_type(String name) throws TypeNotFound, PermissionDenied, RepositoryError
		{
			check();
			synchronized (st)
			{
				if (!st.fmtTypes.containsKey(name))
					throw new TypeNotFound();
			}
			return ref("ftype/" + name);
		}
	}

	static class FormatTypeServant extends Servant implements EOM.FormatType
	{
		final String name;

		FormatTypeServant(Store st, Store.Sess s, String name)
		{
			super(st, s);
			this.name = name;
		}

		static FormatTypeInfo info(Store st, String name)
		{
			Store.FmtType ft = st.fmtTypes.get(name);
			return ft == null ? new FormatTypeInfo(name, "", "") : new FormatTypeInfo(ft.name, ft.alias, ft.mime);
		}

		public FormatTypeInfo get_format_type_info() throws PermissionDenied, RepositoryError
		{
			check();
			synchronized (st)
			{
				return info(st, name);
			}
		}
	}

	static class LinkAdmin extends Servant implements EOM.LinkAdmin
	{
		static final String LINKED = "EOM::Linked";

		LinkAdmin(Store st, Store.Sess s)
		{
			super(st, s);
		}

		public void list_linked_objects(_Object object, String role_name, int how_many, ObjectItemsHolder items,
				ObjectItemIteratorHolder rest) throws PermissionDenied, RepositoryError
		{
			check();
			fill(items(RelationshipAdmin.linked(st, entityOf(object), LINKED, role_name)), how_many, items, rest);
		}

		public void link_direct_ex(_Object source, String source_name, _Object target, String target_name)
				throws AlreadyLinked, ObjectLocked, PermissionDenied, RepositoryError
		{
			check();
			synchronized (st)
			{
				Store.Entity a = entityOf(source), b = entityOf(target);
				st.checkWritable(sess, a);
				st.link(sess, st.obtainRole(sess, a, LINKED, source_name), st.obtainRole(sess, b, LINKED, target_name));
			}
		}

		public void unlink_direct(_Object source, String source_name, _Object target, String target_name)
				throws ObjectLocked, PermissionDenied, RepositoryError
		{
			check();
			synchronized (st)
			{
				Store.Entity a = entityOf(source), b = entityOf(target);
				st.checkWritable(sess, a);
				Store.Role ra = st.getRole(a, LINKED, source_name), rb = st.getRole(b, LINKED, target_name);
				if (ra != null && rb != null)
					st.unlink(sess, ra, rb);
			}
		}

		public Correlation correlate(_Object from, String from_name, _Object to, String to_name)
				throws ObjectLocked, PermissionDenied, RepositoryError
		{
			check();
			return ref(st.correlate(sess, entityOf(from), from_name, entityOf(to), to_name));
		}

		private void list(_Object object, boolean from, String pattern, CorrelationItemsHolder items,
				CorrelationItemIteratorHolder rest)
		{
			check();
			Store.Entity e = entityOf(object);
			List<Store.Entity> l = st.correlations(e, from, pattern);
			CorrelationItem[] r = new CorrelationItem[l.size()];
			for (int i = 0; i < r.length; i++)
			{
				Store.Entity c = l.get(i);
				ObjectRoleExItem x = new ObjectRoleExItem(new RoleItem(null, from ? c.fromName : c.toName),
						new RoleItem(null, from ? c.toName : c.fromName), item(from ? c.to : c.from));
				r[i] = new CorrelationItem(x, this.<Correlation> ref(c), info(c));
			}
			// every caller asks for the whole list (how_many 0): no iterator
			items.value = r;
			if (rest != null)
				rest.value = null;
		}

		public void list_correlated_objects(_Object object, String pattern, int how_many,
				CorrelationItemsHolder items, CorrelationItemIteratorHolder rest)
				throws PermissionDenied, RepositoryError
		{
			list(object, true, pattern, items, rest);
		}

		public void list_correlating_objects(_Object object, String pattern, int how_many,
				CorrelationItemsHolder items, CorrelationItemIteratorHolder rest)
				throws PermissionDenied, RepositoryError
		{
			list(object, false, pattern, items, rest);
		}
	}

	static class RelationshipAdmin extends Servant implements EOM.RelationshipAdmin
	{
		RelationshipAdmin(Store st, Store.Sess s)
		{
			super(st, s);
		}

		/** Owners of the roles linked to e's role (type, name). */
		static List<Store.Entity> linked(Store st, Store.Entity e, String type, String name)
		{
			synchronized (st)
			{
				Store.Role r = st.getRole(e, type, name);
				return r == null ? new ArrayList<Store.Entity>() : st.linkedOwners(r);
			}
		}

		public void list_ex(_Object object, String role_type, String role_name_pattern, int how_many,
				ObjectRoleExItemsHolder items, ObjectRoleExItemIteratorHolder rest)
				throws PermissionDenied, RepositoryError
		{
			check();
			List<ObjectRoleExItem> l = new ArrayList<ObjectRoleExItem>();
			synchronized (st)
			{
				for (Store.Role r : st.roles(entityOf(object), role_type, role_name_pattern))
					for (Store.Role o : r.links)
						if (!o.owner.destroyed)
							l.add(new ObjectRoleExItem(new RoleItem(this.<EOM.Role> ref("role/" + r.id), r.name),
									new RoleItem(this.<EOM.Role> ref("role/" + o.id), o.name), item(o.owner)));
			}
			fill(l.toArray(new ObjectRoleExItem[0]), how_many, items, rest);
		}

		public void list_objects(_Object object, String role_type, String role_name, int how_many,
				ObjectItemsHolder items, ObjectItemIteratorHolder rest) throws PermissionDenied, RepositoryError
		{
			check();
			fill(items(linked(st, entityOf(object), role_type, role_name)), how_many, items, rest);
		}

		public void link(_Object source, String source_role_type, String source_role_name, boolean create_source_role,
				_Object target, String target_role_type, String target_role_name, boolean create_target_role)
				throws AlreadyLinked, ObjectLocked, PermissionDenied, RepositoryError
		{
			check();
			synchronized (st)
			{
				Store.Entity a = entityOf(source), b = entityOf(target);
				st.checkWritable(sess, a);
				st.link(sess, st.obtainRole(sess, a, source_role_type, source_role_name),
						st.obtainRole(sess, b, target_role_type, target_role_name));
			}
		}
	}

	static class CollaborationAdmin extends Servant implements EOM.CollaborationAdmin
	{
		CollaborationAdmin(Store st, Store.Sess s)
		{
			super(st, s);
		}

		/** Every caller sends no attachments. */
		public Mail send_mail(MessageHeader header, String body, _Object[] attachments)
				throws PermissionDenied, RepositoryError
		{
			check();
			return ref(st.sendMail(sess, header.to, header.cc, header.bcc, header.subject, body));
		}
	}

	static class UserAdmin extends Servant implements EOM.UserAdmin
	{
		UserAdmin(Store st, Store.Sess s)
		{
			super(st, s);
		}

		private Store.Entity principal(String name, boolean user) throws ObjectNotFound
		{
			check();
			synchronized (st)
			{
				Store.Entity e = st.principals.get(name);
				if (e == null || Store.USER.equals(e.kind) != user)
					throw new ObjectNotFound();
				return e;
			}
		}

		public EOM.User get_user(String name) throws ObjectNotFound, PermissionDenied, RepositoryError
		{
			return ref(principal(name, true));
		}

		public EOM.Group get_group(String name) throws ObjectNotFound, PermissionDenied, RepositoryError
		{
			return ref(principal(name, false));
		}
	}

	static class ObjectAdmin extends Servant implements EOM.ObjectAdmin
	{
		ObjectAdmin(Store st, Store.Sess s)
		{
			super(st, s);
		}

		public void set_uuid_string(_Object object, String uuid) throws ObjectLocked, PermissionDenied, RepositoryError
		{
			check();
			byte[] u = Store.uuidBytes(uuid);
			if (u == null)
				throw new RepositoryError("bad uuid " + uuid, 11);
			synchronized (st)
			{
				Store.Entity e = entityOf(object);
				st.modify(sess, e);
				e.uuid = u;
			}
		}

		public void set_suid_string(_Object object, String suid) throws ObjectLocked, PermissionDenied, RepositoryError
		{
			check();
			synchronized (st)
			{
				// the family uuid: the text of props/suid in the system attributes
				Store.Entity e = entityOf(object);
				st.modify(sess, e);
				try
				{
					Document d = Store.parse(e.sysattrs.length() > 0 ? e.sysattrs : "<props/>");
					Element root = d.getDocumentElement();
					Node n = root.getFirstChild();
					while (n != null && !"suid".equals(n.getNodeName()))
						n = n.getNextSibling();
					(n != null ? n : root.appendChild(d.createElement("suid"))).setTextContent(suid);
					Transformer t = TransformerFactory.newInstance().newTransformer();
					t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
					StringWriter w = new StringWriter();
					t.transform(new DOMSource(d), new StreamResult(w));
					e.sysattrs = w.toString();
				}
				catch (Exception ex)
				{
					throw new RepositoryError("bad system attributes: " + ex, 5);
				}
			}
		}

		public void set_creation_time(_Object object, int seconds) throws ObjectLocked, PermissionDenied, RepositoryError
		{
			check();
			synchronized (st)
			{
				Store.Entity e = entityOf(object);
				st.touch(sess, e);
				e.created = seconds;
			}
		}
	}
}
