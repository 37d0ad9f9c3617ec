/*
 * Stand-in for the repository server: the data of one repository (folders, files, content and
 * formats, versions, metadata, locks, roles and links, correlations, tickets, permissions,
 * principals, sessions, mailboxes, tasks, transactions, queries), kept in memory. It starts from
 * stubs/repository/<name>/ (see stubs/repository/README.md). Every public method is synchronized
 * on the store.
 */
package eomserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import EOM.AlreadyLinked;
import EOM.DuplicatedName;
import EOM.InvalidName;
import EOM.InvalidTicketData;
import EOM.ObjectLocked;
import EOM.ObjectLockedByMe;
import EOM.ObjectNotLocked;
import EOM.Permission;
import EOM.PermissionDenied;
import EOM.RepositoryError;
import EOM.TicketNotFound;

public class Store
{
	public static final String FOLDER = "folder", FILE = "file", VERSION = "version", CORRELATION = "correlation",
			MAIL = "mail", USER = "user", GROUP = "group", TEAM = "team", TASK = "task";

	public static final int DELETE_MASK = 32;

	/** A named format of a file or version: bytes and their description. */
	public static class Fmt
	{
		public String type, alias = "", attributes = "";
		public byte[] data = new byte[0];

		Fmt copy()
		{
			Fmt f = new Fmt();
			f.type = type;
			f.alias = alias;
			f.attributes = attributes;
			f.data = data;
			return f;
		}
	}

	/** A role of an object, keyed by (type, name): bytes and symmetric links to other roles. */
	public static class Role
	{
		public int id;
		public Entity owner;
		public String type, name;
		public byte[] data = new byte[0];
		public int modified;
		public Set<Role> links = new LinkedHashSet<Role>();
		public boolean destroyed;

		Role copy()
		{
			Role r = new Role();
			r.id = id;
			r.owner = owner;
			r.type = type;
			r.name = name;
			r.data = data;
			r.modified = modified;
			r.links = new LinkedHashSet<Role>(links);
			r.destroyed = destroyed;
			return r;
		}
	}

	public static class Ticket
	{
		public int id;
		public String type, data;
	}

	/** Any repository entity with the data of an _Object. */
	public static class Entity
	{
		public int id;
		public String kind;
		public byte[] uuid;
		public String name = "", type = "", locker = "", attributes = "", sysattrs = "", description = "",
				creator = "", status = "";
		public int created, modified, locked;
		public boolean destroyed;
		public List<Ticket> tickets = new ArrayList<Ticket>();
		public int nextTicket = 1;
		public List<Permission> perms = new ArrayList<Permission>();
		public Map<String, Role> roles = new LinkedHashMap<String, Role>();
		// file system
		public Entity parent;
		public TreeMap<String, Entity> children;
		// content (files and versions)
		public byte[] content = new byte[0];
		public TreeMap<String, Fmt> formats = new TreeMap<String, Fmt>();
		public List<Entity> versions = new ArrayList<Entity>();
		public Entity file, currentView;
		public boolean checkedOut, changed;
		// principals
		public String password = "", team = "";
		public List<String> memberOf = new ArrayList<String>();
		// correlations
		public Entity from, to;
		public String fromName = "", toName = "";
		// mail
		public String body = "";
		// task: status value of EOM.TaskStatus
		public int taskStatus;
		// roles' state for a snapshot
		Map<Role, Role> roleStates;

		/** A copy of the mutable state, for the undo log. */
		Entity snapshot()
		{
			Entity s = new Entity();
			s.uuid = uuid;
			s.name = name;
			s.type = type;
			s.locker = locker;
			s.attributes = attributes;
			s.sysattrs = sysattrs;
			s.description = description;
			s.status = status;
			s.created = created;
			s.modified = modified;
			s.locked = locked;
			s.destroyed = destroyed;
			s.tickets = new ArrayList<Ticket>();
			for (Ticket t : tickets)
			{
				Ticket c = new Ticket();
				c.id = t.id;
				c.type = t.type;
				c.data = t.data;
				s.tickets.add(c);
			}
			s.nextTicket = nextTicket;
			s.perms = new ArrayList<Permission>(perms);
			s.roles = new LinkedHashMap<String, Role>(roles);
			s.roleStates = new HashMap<Role, Role>();
			for (Role r : roles.values())
				s.roleStates.put(r, r.copy());
			s.parent = parent;
			s.children = children == null ? null : new TreeMap<String, Entity>(children);
			s.content = content;
			s.formats = new TreeMap<String, Fmt>();
			for (Map.Entry<String, Fmt> e : formats.entrySet())
				s.formats.put(e.getKey(), e.getValue().copy());
			s.versions = new ArrayList<Entity>(versions);
			s.checkedOut = checkedOut;
			s.changed = changed;
			s.taskStatus = taskStatus;
			return s;
		}

		void restore(Entity s)
		{
			uuid = s.uuid;
			name = s.name;
			type = s.type;
			locker = s.locker;
			attributes = s.attributes;
			sysattrs = s.sysattrs;
			description = s.description;
			status = s.status;
			created = s.created;
			modified = s.modified;
			locked = s.locked;
			destroyed = s.destroyed;
			tickets = s.tickets;
			nextTicket = s.nextTicket;
			perms = s.perms;
			for (Role r : roles.values())
				if (!s.roleStates.containsKey(r))
					r.destroyed = true;
			roles = s.roles;
			for (Map.Entry<Role, Role> e : s.roleStates.entrySet())
			{
				Role r = e.getKey(), c = e.getValue();
				r.data = c.data;
				r.modified = c.modified;
				r.links = c.links;
				r.destroyed = c.destroyed;
			}
			parent = s.parent;
			children = s.children;
			content = s.content;
			formats = s.formats;
			versions = s.versions;
			checkedOut = s.checkedOut;
			changed = s.changed;
			taskStatus = s.taskStatus;
		}

		public boolean isFolder()
		{
			return FOLDER.equals(kind);
		}

		public boolean isFile()
		{
			return FILE.equals(kind);
		}

		public int size()
		{
			return content.length;
		}
	}

	/** A session: the user, client info, message and the undo log of an open transaction. */
	public static class Sess
	{
		public int id;
		public Entity user;
		public String host = "", app = "", message = "";
		public int created, modified;
		public volatile boolean alive = true;
		LinkedHashMap<Entity, Entity> undo;
		List<Entity> born;

		public boolean inTransaction()
		{
			return undo != null;
		}
	}

	public static class ObjType
	{
		public String name, parent;
		public List<String> formats = new ArrayList<String>();
	}

	public static class FmtType
	{
		public String name, alias, mime;
	}

	public final String name;
	public final int dbId;
	private int nextId = 1, nextRoleId = 1;
	public final Map<Integer, Entity> entities = new LinkedHashMap<Integer, Entity>();
	public final Map<Integer, Role> roles = new HashMap<Integer, Role>();
	public final Map<String, Entity> principals = new TreeMap<String, Entity>();
	public final Map<Integer, Sess> sessions = new LinkedHashMap<Integer, Sess>();
	public final Map<String, ObjType> objTypes = new LinkedHashMap<String, ObjType>();
	public final Map<String, FmtType> fmtTypes = new LinkedHashMap<String, FmtType>();
	public final Map<String, String> specialFolders = new HashMap<String, String>();
	/** Mail entities by recipient name. */
	public final Map<String, List<Entity>> mailboxes = new TreeMap<String, List<Entity>>();
	public Entity root;

	public Store(String name, int dbId)
	{
		this.name = name;
		this.dbId = dbId;
		root = newEntity(null, FOLDER, "", "EOM::Folder", "system");
		root.children = new TreeMap<String, Entity>();
		for (String t : new String[] { "EOM::Folder", "EOM::File", "EOM::Version", "EOM::Correlation", "EOM::Mail",
				"EOM::User", "EOM::Group", "EOM::Team", "EOM::Task", "EOM::Query|EOM::File" })
		{
			ObjType ot = new ObjType();
			String[] p = t.split("\\|");
			ot.name = p[0];
			ot.parent = p.length > 1 ? p[1] : "";
			objTypes.put(ot.name, ot);
		}
		FmtType main = new FmtType();
		main.name = "EOM::Main";
		main.alias = "main";
		main.mime = "";
		fmtTypes.put(main.name, main);
	}

	public static int now()
	{
		return (int) (System.currentTimeMillis() / 1000);
	}

	// ---------------------------------------------------------------- identity

	public static byte[] loidBytes(int a, int b, int c)
	{
		return new byte[] { (byte) (a >> 24), (byte) (a >> 16), (byte) (a >> 8), (byte) a, (byte) (b >> 24),
				(byte) (b >> 16), (byte) (b >> 8), (byte) b, (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8),
				(byte) c };
	}

	public byte[] loid(Entity e)
	{
		return loidBytes(dbId, 1, e.id);
	}

	public static String loidString(byte[] l)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 12; i += 4)
		{
			if (i > 0)
				sb.append('.');
			sb.append((l[i] & 255) << 24 | (l[i + 1] & 255) << 16 | (l[i + 2] & 255) << 8 | (l[i + 3] & 255));
		}
		return sb.toString();
	}

	public static String uuidString(byte[] u)
	{
		return HexFormat.of().formatHex(u);
	}

	public static byte[] uuidBytes(String s)
	{
		return s == null || !s.matches("[0-9a-fA-F]{32}") ? null : HexFormat.of().parseHex(s);
	}

	private static byte[] newUuid()
	{
		UUID u = UUID.randomUUID();
		byte[] b = new byte[16];
		long hi = u.getMostSignificantBits(), lo = u.getLeastSignificantBits();
		for (int i = 0; i < 8; i++)
		{
			b[i] = (byte) (hi >>> (56 - 8 * i));
			b[8 + i] = (byte) (lo >>> (56 - 8 * i));
		}
		return b;
	}

	public synchronized Entity byLoid(String loid)
	{
		String[] p = loid == null ? new String[0] : loid.split("\\.");
		if (p.length != 3)
			return null;
		try
		{
			if (Integer.parseInt(p[0]) != dbId || Integer.parseInt(p[1]) != 1)
				return null;
			return live(entities.get(Integer.valueOf(p[2])));
		}
		catch (NumberFormatException ex)
		{
			return null;
		}
	}

	public synchronized Entity byUuid(String uuid)
	{
		byte[] u = uuidBytes(uuid);
		if (u == null)
			return null;
		for (Entity e : entities.values())
			if (!e.destroyed && Arrays.equals(e.uuid, u))
				return e;
		return null;
	}

	private static Entity live(Entity e)
	{
		return e == null || e.destroyed ? null : e;
	}

	public synchronized Entity entity(int id)
	{
		return entities.get(Integer.valueOf(id));
	}

	private Entity newEntity(Sess s, String kind, String name, String type, String creator)
	{
		Entity e = new Entity();
		e.id = nextId++;
		e.kind = kind;
		e.name = name;
		e.type = type;
		e.creator = creator;
		e.uuid = newUuid();
		e.created = e.modified = now();
		entities.put(Integer.valueOf(e.id), e);
		if (s != null && s.born != null)
			s.born.add(e);
		return e;
	}

	private static String userName(Sess s)
	{
		return s == null || s.user == null ? "system" : s.user.name;
	}

	// ---------------------------------------------------------------- sessions

	public synchronized Sess login(String user, String password) throws PermissionDenied
	{
		Entity u = principals.get(user);
		if (u == null || !USER.equals(u.kind) || !u.password.equals(password == null ? "" : password))
			throw new PermissionDenied();
		return newSession(u);
	}

	public synchronized Sess loginAs(String user) throws PermissionDenied
	{
		Entity u = principals.get(user);
		if (u == null || !USER.equals(u.kind))
			throw new PermissionDenied();
		return newSession(u);
	}

	public synchronized Sess newSession(Entity user)
	{
		Sess s = new Sess();
		s.id = Registry.nextSessionId();
		s.user = user;
		s.created = s.modified = now();
		sessions.put(Integer.valueOf(s.id), s);
		return s;
	}

	public synchronized void destroySession(Sess s)
	{
		if (s.inTransaction())
			rollback(s);
		s.alive = false;
		sessions.remove(Integer.valueOf(s.id));
	}

	// ---------------------------------------------------------------- transactions

	/** Records the state of e before a change made by s inside a transaction. */
	public synchronized void touch(Sess s, Entity e)
	{
		if (s != null && s.undo != null && e != null && !s.undo.containsKey(e))
			s.undo.put(e, e.snapshot());
	}

	public synchronized void begin(Sess s) throws RepositoryError
	{
		if (s.undo != null)
			throw new RepositoryError("transaction already active", 1);
		s.undo = new LinkedHashMap<Entity, Entity>();
		s.born = new ArrayList<Entity>();
	}

	public synchronized void commit(Sess s) throws RepositoryError
	{
		if (s.undo == null)
			throw new RepositoryError("no active transaction", 1);
		s.undo = null;
		s.born = null;
	}

	public synchronized void rollback(Sess s)
	{
		if (s.undo == null)
			return;
		List<Map.Entry<Entity, Entity>> l = new ArrayList<Map.Entry<Entity, Entity>>(s.undo.entrySet());
		for (int i = l.size() - 1; i >= 0; i--)
			l.get(i).getKey().restore(l.get(i).getValue());
		for (Entity e : s.born)
			e.destroyed = true;
		s.undo = null;
		s.born = null;
	}

	// ---------------------------------------------------------------- paths

	public synchronized String[] path(Entity e)
	{
		List<String> l = new ArrayList<String>();
		for (Entity x = e; x != null && x.parent != null; x = x.parent)
			l.add(0, x.name);
		return l.toArray(new String[0]);
	}

	public String pathString(Entity e)
	{
		return EOM.Utils.pathToString(path(e));
	}

	/** The object at an absolute path, or null. */
	public synchronized Entity lookup(String path)
	{
		Entity e = root;
		for (String n : path.split("/"))
		{
			if (n.length() == 0)
				continue;
			if (e.children == null || (e = e.children.get(n)) == null)
				return null;
		}
		return e;
	}

	public synchronized Entity lookup(Entity folder, String[] rel)
	{
		Entity e = folder;
		for (String n : rel)
		{
			if (n == null || n.length() == 0 || n.equals("."))
				continue;
			if (e.children == null || (e = e.children.get(n)) == null)
				return null;
		}
		return e;
	}

	// ---------------------------------------------------------------- locks and writes

	/** Throws ObjectLocked when another user holds the lock of e. */
	public synchronized void checkWritable(Sess s, Entity e) throws ObjectLocked
	{
		if (e.locker.length() > 0 && !e.locker.equals(userName(s)))
			throw new ObjectLocked(e.locker);
	}

	/** Call before changing e: checks the lock, records undo, updates the modification time. */
	public synchronized void modify(Sess s, Entity e) throws ObjectLocked
	{
		checkWritable(s, e);
		touch(s, e);
		e.modified = now();
	}

	/** A content or format change of e (a file): marks it for a new version at check-in. */
	public synchronized void modifyContent(Sess s, Entity e) throws ObjectLocked
	{
		modify(s, e);
		e.changed = true;
	}

	public synchronized void lock(Sess s, Entity e) throws ObjectLocked, ObjectLockedByMe
	{
		if (e.locker.equals(userName(s)))
			throw new ObjectLockedByMe();
		checkWritable(s, e);
		touch(s, e);
		e.locker = userName(s);
		e.locked = now();
	}

	public synchronized void unlock(Sess s, Entity e) throws ObjectLocked, ObjectNotLocked
	{
		if (e.locker.length() == 0)
			throw new ObjectNotLocked();
		checkWritable(s, e);
		touch(s, e);
		if (e.isFile() && (e.checkedOut || e.changed))
			addVersion(s, e);
		e.checkedOut = false;
		e.changed = false;
		e.locker = "";
		e.locked = 0;
	}

	public synchronized void checkOut(Sess s, Entity e, boolean clean) throws ObjectLocked, ObjectLockedByMe
	{
		boolean mine = e.locker.equals(userName(s));
		if (!mine)
			lock(s, e);
		touch(s, e);
		e.checkedOut = true;
		if (clean && e.content.length > 0)
		{
			e.content = new byte[0];
			e.modified = now();
			e.changed = true;
		}
		if (mine)
			throw new ObjectLockedByMe();
	}

	public synchronized void undoCheckOut(Sess s, Entity e) throws ObjectLocked, ObjectNotLocked
	{
		if (e.locker.length() == 0)
			throw new ObjectNotLocked();
		checkWritable(s, e);
		touch(s, e);
		if (!e.versions.isEmpty())
		{
			Entity v = e.versions.get(e.versions.size() - 1);
			e.content = v.content;
			e.formats = copyFormats(v.formats);
			e.modified = now();
		}
		e.checkedOut = false;
		e.changed = false;
		e.locker = "";
		e.locked = 0;
	}

	/** Locks (or unlocks) a folder and its descendants down to depth (-1: all). */
	public synchronized void recursiveLock(Sess s, Entity e, boolean lock, int depth, boolean ignoreErrors)
			throws ObjectLocked, ObjectNotLocked
	{
		try
		{
			if (lock)
				lock(s, e);
			else
				unlock(s, e);
		}
		catch (ObjectLockedByMe ex)
		{
		}
		catch (ObjectLocked | ObjectNotLocked ex)
		{
			if (!ignoreErrors)
				throw ex;
		}
		if (e.children != null && depth != 0)
			for (Entity c : new ArrayList<Entity>(e.children.values()))
				recursiveLock(s, c, lock, depth - 1, ignoreErrors);
	}

	private static TreeMap<String, Fmt> copyFormats(Map<String, Fmt> m)
	{
		TreeMap<String, Fmt> r = new TreeMap<String, Fmt>();
		for (Map.Entry<String, Fmt> e : m.entrySet())
			r.put(e.getKey(), e.getValue().copy());
		return r;
	}

	/** Appends a version holding the current state of file e. */
	public synchronized Entity addVersion(Sess s, Entity e)
	{
		touch(s, e);
		Entity v = newEntity(s, VERSION, e.name, e.type, userName(s));
		v.file = e;
		v.uuid = e.uuid;
		v.content = e.content;
		v.formats = copyFormats(e.formats);
		v.attributes = e.attributes;
		v.sysattrs = e.sysattrs;
		v.description = e.description;
		v.status = e.status;
		e.versions.add(v);
		return v;
	}

	/** A version that shows the present state of a file never checked in (not in its history). */
	public synchronized Entity currentView(Entity e)
	{
		if (e.currentView == null)
		{
			Entity v = newEntity(null, VERSION, e.name, e.type, e.creator);
			v.file = e;
			v.uuid = e.uuid;
			v.created = v.modified = e.created;
			e.currentView = v;
		}
		return e.currentView;
	}

	public synchronized void destroyVersion(Sess s, Entity v) throws ObjectLocked
	{
		Entity f = v.file;
		checkWritable(s, f);
		touch(s, f);
		touch(s, v);
		f.versions.remove(v);
		v.destroyed = true;
	}

	public synchronized void restore(Sess s, Entity e, int i) throws ObjectLocked, RepositoryError
	{
		if (i < 0 || i >= e.versions.size())
			throw new RepositoryError("no version " + i, 2);
		modify(s, e);
		Entity v = e.versions.get(i);
		e.content = v.content;
		e.formats = copyFormats(v.formats);
		e.attributes = v.attributes;
		e.changed = true;
		if (e.locker.length() == 0)
		{
			addVersion(s, e);
			e.changed = false;
		}
	}

	// ---------------------------------------------------------------- creation, destruction, moves

	private static void checkName(String name) throws InvalidName
	{
		if (name == null || name.length() == 0 || name.indexOf('/') >= 0 || name.equals(".") || name.equals(".."))
			throw new InvalidName();
	}

	public synchronized Entity create(Sess s, Entity parent, String name, boolean folder, String type, boolean lock)
			throws InvalidName, DuplicatedName, ObjectLocked, RepositoryError
	{
		checkName(name);
		if (parent == null || parent.children == null)
			throw new RepositoryError("not a folder", 3);
		if (parent.children.containsKey(name))
			throw new DuplicatedName();
		checkWritable(s, parent);
		touch(s, parent);
		Entity e = newEntity(s, folder ? FOLDER : FILE, name, type != null && type.length() > 0 ? type
				: folder ? "EOM::Folder" : "EOM::File", userName(s));
		if (folder)
			e.children = new TreeMap<String, Entity>();
		e.parent = parent;
		parent.children.put(name, e);
		parent.modified = now();
		if (lock)
		{
			e.locker = userName(s);
			e.locked = now();
		}
		return e;
	}

	/** Gets or creates the object at path; missing parent folders are created (unlocked). */
	public synchronized Entity obtain(Sess s, String path, boolean folder, String type, boolean mustBeNew)
			throws InvalidName, DuplicatedName, ObjectLocked, RepositoryError
	{
		Entity e = lookup(path);
		if (e != null)
		{
			if (mustBeNew)
				throw new DuplicatedName();
			return e;
		}
		Entity p = root;
		String[] parts = path.replaceAll("^/+|/+$", "").split("/+");
		for (int i = 0; i < parts.length - 1; i++)
		{
			Entity c = p.children == null ? null : p.children.get(parts[i]);
			if (c == null)
				c = create(s, p, parts[i], true, null, false);
			p = c;
		}
		return create(s, p, parts[parts.length - 1], folder, type, !folder);
	}

	private boolean denied(Entity e, Entity user, int mask)
	{
		for (Permission p : e.perms)
			if (!p.allow && (p.mask & mask) != 0 && p.principal != null
					&& ("Everyone".equals(p.principal.name) || user == null || p.principal.name.equals(user.name)
							|| user.memberOf.contains(p.principal.name)))
				return true;
		return false;
	}

	public synchronized void destroy(Sess s, Entity e) throws ObjectLocked, PermissionDenied, RepositoryError
	{
		if (e == root)
			throw new PermissionDenied();
		checkTree(s, e);
		if (e.parent != null)
		{
			touch(s, e.parent);
			e.parent.children.remove(e.name);
			e.parent.modified = now();
		}
		if (e.kind.equals(VERSION))
		{
			destroyVersion(s, e);
			return;
		}
		kill(s, e);
		if (e.kind.equals(MAIL))
			for (List<Entity> l : mailboxes.values())
				l.remove(e);
	}

	private void checkTree(Sess s, Entity e) throws ObjectLocked, PermissionDenied
	{
		checkWritable(s, e);
		if (denied(e, s == null ? null : s.user, DELETE_MASK))
			throw new PermissionDenied();
		if (e.children != null)
			for (Entity c : e.children.values())
				checkTree(s, c);
	}

	private void kill(Sess s, Entity e)
	{
		touch(s, e);
		e.destroyed = true;
		for (Role r : e.roles.values())
		{
			for (Role o : r.links)
			{
				touch(s, o.owner);
				o.links.remove(r);
			}
			r.destroyed = true;
		}
		for (Entity c : entities.values())
			if (CORRELATION.equals(c.kind) && !c.destroyed && (c.from == e || c.to == e))
				kill(s, c);
		if (e.children != null)
			for (Entity c : e.children.values())
				kill(s, c);
	}

	public synchronized void move(Sess s, Entity e, Entity dest, String name)
			throws DuplicatedName, InvalidName, ObjectLocked, RepositoryError
	{
		if (name == null || name.length() == 0)
			name = e.name;
		checkName(name);
		if (dest == null || dest.children == null)
			throw new RepositoryError("not a folder", 3);
		for (Entity x = dest; x != null; x = x.parent)
			if (x == e)
				throw new RepositoryError("cannot move a folder into itself", 4);
		if (dest.children.get(name) != null && dest.children.get(name) != e)
			throw new DuplicatedName();
		checkWritable(s, e);
		checkWritable(s, dest);
		touch(s, e);
		touch(s, e.parent);
		touch(s, dest);
		e.parent.children.remove(e.name);
		e.parent.modified = now();
		e.name = name;
		e.parent = dest;
		dest.children.put(name, e);
		dest.modified = e.modified = now();
	}

	/** Copies file e (content, formats, metadata), unlocked, to dest/name. */
	public synchronized Entity copy(Sess s, Entity e, Entity dest, String name)
			throws DuplicatedName, InvalidName, ObjectLocked, RepositoryError
	{
		if (name == null || name.length() == 0)
			name = e.name;
		Entity c = create(s, dest, name, false, e.type, false);
		c.content = e.content;
		c.formats = copyFormats(e.formats);
		c.attributes = e.attributes;
		c.sysattrs = e.sysattrs;
		c.description = e.description;
		c.status = e.status;
		addVersion(s, c);
		return c;
	}

	// ---------------------------------------------------------------- tickets

	public synchronized String tickets(Entity e)
	{
		StringBuilder sb = new StringBuilder("<usageTickets>");
		for (Ticket t : e.tickets)
		{
			sb.append("<ticket id=\"").append(t.id).append("\" type=\"");
			escape(sb, t.type);
			sb.append("\">").append(t.data).append("</ticket>");
		}
		return sb.append("</usageTickets>").toString();
	}

	private static void escape(StringBuilder sb, String s)
	{
		for (char c : s.toCharArray())
			switch (c)
			{
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(c);
			}
	}

	public synchronized int appendTicket(Sess s, Entity e, String type, String data, int id)
			throws TicketNotFound, InvalidTicketData
	{
		if (data == null)
			throw new InvalidTicketData();
		data = data.replaceFirst("^\\s*<\\?xml[^>]*\\?>\\s*", "");
		if (data.length() > 0)
			try
			{
				parse(data);
			}
			catch (Exception ex)
			{
				throw new InvalidTicketData();
			}
		touch(s, e);
		if (id == 0)
		{
			if (data.length() == 0)
				throw new InvalidTicketData();
			Ticket t = new Ticket();
			t.id = e.nextTicket++;
			t.type = type == null ? "" : type;
			t.data = data;
			e.tickets.add(t);
			e.modified = now();
			return t.id;
		}
		for (int i = 0; i < e.tickets.size(); i++)
		{
			Ticket t = e.tickets.get(i);
			if (t.id == id)
			{
				if (data.length() == 0)
					e.tickets.remove(i);
				else
				{
					t.data = data;
					if (type != null && type.length() > 0)
						t.type = type;
				}
				e.modified = now();
				return id;
			}
		}
		throw new TicketNotFound();
	}

	// ---------------------------------------------------------------- roles and correlations

	private static String roleKey(String type, String name)
	{
		return type + "\n" + name;
	}

	public synchronized Role getRole(Entity e, String type, String name)
	{
		return e.roles.get(roleKey(type, name == null ? "" : name));
	}

	public synchronized Role obtainRole(Sess s, Entity e, String type, String name)
	{
		if (name == null)
			name = "";
		Role r = e.roles.get(roleKey(type, name));
		if (r == null)
		{
			touch(s, e);
			r = new Role();
			r.id = nextRoleId++;
			r.owner = e;
			r.type = type;
			r.name = name;
			r.modified = now();
			roles.put(Integer.valueOf(r.id), r);
			e.roles.put(roleKey(type, name), r);
		}
		return r;
	}

	public synchronized void link(Sess s, Role a, Role b) throws AlreadyLinked
	{
		if (a.links.contains(b))
			throw new AlreadyLinked();
		touch(s, a.owner);
		touch(s, b.owner);
		a.links.add(b);
		b.links.add(a);
	}

	public synchronized void unlink(Sess s, Role a, Role b)
	{
		touch(s, a.owner);
		touch(s, b.owner);
		a.links.remove(b);
		b.links.remove(a);
	}

	public synchronized void unlinkAll(Sess s, Role r)
	{
		for (Role o : new ArrayList<Role>(r.links))
			unlink(s, r, o);
	}

	public synchronized void destroyRole(Sess s, Role r)
	{
		unlinkAll(s, r);
		touch(s, r.owner);
		r.owner.roles.remove(roleKey(r.type, r.name));
		r.destroyed = true;
	}

	/** The live owners of the roles linked to r, each once. */
	public synchronized List<Entity> linkedOwners(Role r)
	{
		List<Entity> l = new ArrayList<Entity>();
		for (Role o : r.links)
			if (!o.owner.destroyed && !l.contains(o.owner))
				l.add(o.owner);
		return l;
	}

	/** Roles of e of the given type whose name matches a glob ("*" = any). */
	public synchronized List<Role> roles(Entity e, String type, String namePattern)
	{
		Pattern p = glob(namePattern == null || namePattern.length() == 0 ? "*" : namePattern);
		List<Role> l = new ArrayList<Role>();
		for (Role r : e.roles.values())
			if ((type == null || type.length() == 0 || r.type.equals(type)) && p.matcher(r.name).matches())
				l.add(r);
		return l;
	}

	public synchronized Entity correlate(Sess s, Entity from, String fromName, Entity to, String toName)
	{
		Entity c = newEntity(s, CORRELATION, fromName + "->" + toName, "EOM::Correlation", userName(s));
		c.from = from;
		c.to = to;
		c.fromName = fromName == null ? "" : fromName;
		c.toName = toName == null ? "" : toName;
		return c;
	}

	/** Correlations with e at the "from" end (or the "to" end) whose other end's link name matches. */
	public synchronized List<Entity> correlations(Entity e, boolean from, String pattern)
	{
		Pattern p = glob(pattern == null || pattern.length() == 0 ? "*" : pattern);
		List<Entity> l = new ArrayList<Entity>();
		for (Entity c : entities.values())
			if (CORRELATION.equals(c.kind) && !c.destroyed && (from ? c.from : c.to) == e
					&& (p.matcher(c.fromName).matches() || p.matcher(c.toName).matches()))
				l.add(c);
		return l;
	}

	// ---------------------------------------------------------------- principals, mail, tasks

	public synchronized Entity addPrincipal(String kind, String name, String password, String team,
			List<String> memberOf, String sysattrs)
	{
		Entity u = newEntity(null, kind, name, "EOM::" + Character.toUpperCase(kind.charAt(0)) + kind.substring(1),
				"system");
		u.password = password;
		u.team = team;
		u.memberOf.addAll(memberOf);
		u.sysattrs = sysattrs;
		principals.put(name, u);
		return u;
	}

	/** A mail, locked by the sender, put in the mailbox of each recipient. */
	public synchronized Entity sendMail(Sess s, String[] to, String[] cc, String[] bcc, String subject, String body)
	{
		Entity m = newEntity(s, MAIL, subject == null ? "" : subject, "EOM::Mail", userName(s));
		m.description = m.name;
		m.body = body == null ? "" : body;
		m.locker = userName(s);
		m.locked = now();
		Set<String> rcpt = new LinkedHashSet<String>();
		for (String[] a : new String[][] { to, cc, bcc })
			if (a != null)
				rcpt.addAll(Arrays.asList(a));
		for (String r : rcpt)
			mailboxes.computeIfAbsent(r, k -> new ArrayList<Entity>()).add(m);
		return m;
	}

	public synchronized Entity createTask(Sess s, String name, int status)
	{
		Entity t = newEntity(s, TASK, name, "EOM::Task", userName(s));
		t.taskStatus = status;
		return t;
	}

	// ---------------------------------------------------------------- object types

	public synchronized boolean isA(String type, String ancestor)
	{
		for (String t = type; t != null && t.length() > 0;)
		{
			if (t.equals(ancestor))
				return true;
			ObjType ot = objTypes.get(t);
			t = ot == null ? null : ot.parent;
		}
		return false;
	}

	public synchronized List<String> derivedTypes(String type)
	{
		List<String> l = new ArrayList<String>();
		for (ObjType ot : objTypes.values())
			if (!ot.name.equals(type) && isA(ot.name, type))
				l.add(ot.name);
		return l;
	}

	/** Format types of an object type, with those inherited from its ancestors. */
	public synchronized List<String> formatTypes(String type)
	{
		List<String> l = new ArrayList<String>();
		for (ObjType ot = objTypes.get(type); ot != null; ot = objTypes.get(ot.parent))
			for (String f : ot.formats)
				if (!l.contains(f))
					l.add(f);
		return l;
	}

	// ---------------------------------------------------------------- listing and queries

	public static Pattern glob(String g)
	{
		StringBuilder sb = new StringBuilder();
		for (char c : g.toCharArray())
			if (c == '*')
				sb.append(".*");
			else if (c == '?')
				sb.append('.');
			else
				sb.append(Pattern.quote(String.valueOf(c)));
		return Pattern.compile(sb.toString(), Pattern.DOTALL);
	}

	/** Children of a folder sorted by the keys created|modified|name|type ('+'-joined). */
	public synchronized List<Entity> children(Entity folder, String sort, boolean descending)
	{
		List<Entity> l = new ArrayList<Entity>(folder.children == null ? new ArrayList<Entity>()
				: folder.children.values());
		Comparator<Entity> cmp = null;
		for (String k : (sort == null || sort.length() == 0 ? "name" : sort).split("[+ ]"))
		{
			Comparator<Entity> c = k.equals("created") ? Comparator.comparingInt((Entity e) -> e.created)
					: k.equals("modified") ? Comparator.comparingInt((Entity e) -> e.modified)
							: k.equals("type") ? Comparator.comparing((Entity e) -> e.type)
									: k.equals("name") ? Comparator.comparing((Entity e) -> e.name) : null;
			if (c != null)
				cmp = cmp == null ? c : cmp.thenComparing(c);
		}
		if (cmp != null)
			l.sort(descending ? cmp.reversed() : cmp);
		return l;
	}

	public static Document parse(String xml) throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/** Runs a query; the result is sorted by path. */
	public synchronized List<Entity> query(String xml) throws RepositoryError
	{
		Element q;
		try
		{
			q = parse(xml).getDocumentElement();
		}
		catch (Exception ex)
		{
			throw new RepositoryError("bad query: " + ex.getMessage(), 5);
		}
		Entity start = root;
		String type = null;
		Pattern name = null;
		int max = Integer.MAX_VALUE;
		List<String[]> conds = new ArrayList<String[]>();
		NodeList nl = q.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			if (!(nl.item(i) instanceof Element))
				continue;
			Element c = (Element) nl.item(i);
			String n = c.getLocalName() != null ? c.getLocalName() : c.getTagName(), v = c.getTextContent().trim();
			if (n.equals("folder"))
			{
				start = lookup(v);
				if (start == null)
					return new ArrayList<Entity>();
			}
			else if (n.equals("type"))
				type = v;
			else if (n.equals("name"))
				name = glob(v);
			else if (n.equals("maxResults"))
				max = Integer.parseInt(v);
			else if (n.equals("condition"))
				conds.add(new String[] { c.getAttribute("source"), c.getAttribute("xpath"), v });
		}
		List<Entity> all = new ArrayList<Entity>();
		collect(start, all);
		all.remove(start);
		List<Entity> res = new ArrayList<Entity>();
		for (Entity e : all)
			if ((type == null || isA(e.type, type)) && (name == null || name.matcher(e.name).matches())
					&& matches(e, conds))
				res.add(e);
		res.sort(Comparator.comparing(this::pathString));
		return res.size() > max ? new ArrayList<Entity>(res.subList(0, max)) : res;
	}

	private void collect(Entity e, List<Entity> l)
	{
		l.add(e);
		if (e.children != null)
			for (Entity c : e.children.values())
				collect(c, l);
	}

	private static boolean matches(Entity e, List<String[]> conds) throws RepositoryError
	{
		for (String[] c : conds)
		{
			String xml = "system_attributes".equals(c[0]) ? e.sysattrs : e.attributes;
			if (xml.length() == 0)
				return false;
			try
			{
				NodeList nl = (NodeList) XPathFactory.newInstance().newXPath().evaluate(c[1], parse(xml),
						XPathConstants.NODESET);
				if (nl.getLength() == 0)
					return false;
				Node n = nl.item(0);
				if (c[2].length() > 0 && !c[2].equals(n.getTextContent().trim()))
					return false;
			}
			catch (javax.xml.xpath.XPathExpressionException ex)
			{
				throw new RepositoryError("bad xpath: " + c[1], 5);
			}
			catch (Exception ex)
			{
				return false;
			}
		}
		return true;
	}

	// ---------------------------------------------------------------- loading

	private static String read(Path p) throws IOException
	{
		return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
	}

	/** Builds a store from dir (stubs/repository/<name>); a missing dir gives an empty repository. */
	public static Store load(String name, int dbId, Path dir) throws IOException
	{
		Store st = new Store(name, dbId);
		Path cfg = dir.resolve("config.txt");
		if (Files.isRegularFile(cfg))
			for (String line : Files.readAllLines(cfg, StandardCharsets.UTF_8))
			{
				String[] f = line.split("\\|", -1);
				if (line.trim().length() == 0 || line.startsWith("#"))
					continue;
				if (f[0].equals("objecttype"))
				{
					ObjType ot = new ObjType();
					ot.name = f[1];
					ot.parent = f.length > 2 ? f[2] : "";
					if (f.length > 3 && f[3].length() > 0)
						ot.formats.addAll(Arrays.asList(f[3].split(",")));
					st.objTypes.put(ot.name, ot);
				}
				else if (f[0].equals("formattype"))
				{
					FmtType ft = new FmtType();
					ft.name = f[1];
					ft.alias = f.length > 2 ? f[2] : "";
					ft.mime = f.length > 3 ? f[3] : "";
					st.fmtTypes.put(ft.name, ft);
				}
				else if (f[0].equals("special"))
					st.specialFolders.put(f[1], f[2]);
			}
		Path users = dir.resolve("users.txt");
		if (Files.isRegularFile(users))
			for (String line : Files.readAllLines(users, StandardCharsets.UTF_8))
			{
				if (line.trim().length() == 0 || line.startsWith("#"))
					continue;
				String[] f = line.split("\\|", 6);
				List<String> member = new ArrayList<String>();
				if (f.length > 4 && f[4].trim().length() > 0)
					member.addAll(Arrays.asList(f[4].trim().split("\\s*,\\s*")));
				st.addPrincipal(f[0].trim(), f[1].trim(), f.length > 2 ? f[2] : "", f.length > 3 ? f[3].trim() : "",
						member, f.length > 5 ? f[5].trim() : "");
			}
		Path tree = dir.resolve("tree");
		if (Files.isDirectory(tree))
			st.loadTree(tree, dir.resolve("meta"), tree, st.root);
		st.loadRelations();
		return st;
	}

	/** "link" and "correlation" lines of the data files, made once every object is loaded. */
	private final List<Object[]> pendingRelations = new ArrayList<Object[]>();

	/**
	 * A link line "link ZONE POSITION PATH" places the object at PATH on the web page or container
	 * in part page ZONE at POSITION (its "EOM::WebContainerLinks" role, named after the target's
	 * loid, holding the dwpLink content, linked to the target's "EOM::WebContainerLinked" role);
	 * a line "correlation NAME OTHERNAME PATH" correlates the object (end NAME) to PATH (end
	 * OTHERNAME).
	 */
	private void loadRelations() throws IOException
	{
		for (Object[] r : pendingRelations)
		{
			Entity e = (Entity) r[0];
			String[] f = (String[]) r[1];
			Entity to = lookup(f[3]);
			if (to == null)
				throw new IOException("no object at " + f[3] + " for " + String.join(" ", f));
			if (f[0].equals("correlation"))
			{
				correlate(null, e, f[1], to, f[2]);
				continue;
			}
			String loid = loidString(loid(to));
			Role a = obtainRole(null, e, "EOM::WebContainerLinks", loid);
			a.data = ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<dwpLink loid=\"" + loid
					+ "\" autoPlaced=\"false\" active=\"true\"><current partPage=\"" + f[1] + "\" position=\"" + f[2]
					+ "\"/></dwpLink>\n").getBytes(StandardCharsets.ISO_8859_1);
			try
			{
				link(null, a, obtainRole(null, to, "EOM::WebContainerLinked", ""));
			}
			catch (AlreadyLinked ex)
			{
			}
		}
		pendingRelations.clear();
	}

	private void loadTree(Path tree, Path meta, Path d, Entity folder) throws IOException
	{
		List<Path> l;
		try (Stream<Path> s = Files.list(d))
		{
			l = new ArrayList<Path>(s.sorted().toList());
		}
		for (Path p : l)
		{
			boolean dirp = Files.isDirectory(p);
			String n = p.getFileName().toString();
			Entity e = newEntity(null, dirp ? FOLDER : FILE, n, dirp ? "EOM::Folder" : "EOM::File", "system");
			e.parent = folder;
			folder.children.put(n, e);
			int t = (int) (Files.getLastModifiedTime(p).toMillis() / 1000);
			e.created = e.modified = t;
			Path m = meta.resolve(tree.relativize(p).toString() + ".meta");
			if (Files.isRegularFile(m))
				loadMeta(e, m);
			if (dirp)
			{
				e.children = new TreeMap<String, Entity>();
				loadTree(tree, meta, p, e);
			}
			else
			{
				e.content = Files.readAllBytes(p);
				Entity v = addVersion(null, e);
				v.created = v.modified = t;
			}
		}
	}

	/**
	 * Reads a per-object data file: lines "type T", "description D", "status S", "creator C",
	 * "format F FILE" (format type F with the bytes of FILE, a path relative to the data file),
	 * "task STATUS NAME" (a task linked by "EOM::Linked"/"EOM::ObjTskRel" roles), "link ..." and
	 * "correlation ..." (made by loadRelations once the tree is loaded), and the
	 * blocks "attributes" and "system_attributes" (the line alone), each taking the lines up to the
	 * next block line or the end as verbatim XML text.
	 */
	private void loadMeta(Entity e, Path m) throws IOException
	{
		String block = null;
		StringBuilder sb = new StringBuilder();
		for (String line : (read(m) + "\nend").split("\r?\n"))
		{
			String t = line.trim();
			if (t.equals("attributes") || t.equals("system_attributes") || t.equals("end"))
			{
				if ("attributes".equals(block))
					e.attributes = sb.toString().trim();
				else if ("system_attributes".equals(block))
					e.sysattrs = sb.toString().trim();
				block = t;
				sb.setLength(0);
			}
			else if (block != null)
				sb.append(line).append('\n');
			else if (t.startsWith("type "))
				e.type = t.substring(5).trim();
			else if (t.startsWith("description "))
				e.description = t.substring(12).trim();
			else if (t.startsWith("status "))
				e.status = t.substring(7).trim();
			else if (t.startsWith("creator "))
				e.creator = t.substring(8).trim();
			else if (t.startsWith("task "))
			{
				// task STATUS NAME: a task (status 0 in progress, 1 completed) linked to e
				String[] f = t.split("\\s+", 3);
				Entity task = createTask(null, f.length > 2 ? f[2] : "task", Integer.parseInt(f[1]));
				try
				{
					link(null, obtainRole(null, e, "EOM::Linked", "EOM::ObjTskRel"),
							obtainRole(null, task, "EOM::Linked", "EOM::ObjTskRel"));
				}
				catch (AlreadyLinked ex)
				{
				}
			}
			else if (t.startsWith("link ") || t.startsWith("correlation "))
				pendingRelations.add(new Object[] { e, t.split("\\s+", 4) });
			else if (t.startsWith("format "))
			{
				String[] f = t.split("\\s+", 3);
				Fmt fmt = new Fmt();
				fmt.type = f[1];
				FmtType ft = fmtTypes.get(f[1]);
				fmt.alias = ft == null ? "" : ft.alias;
				Path data = m.resolveSibling(f[2]);
				fmt.data = Files.readAllBytes(data);
				String mime = java.net.URLConnection.guessContentTypeFromName(f[2]);
				fmt.attributes = mime == null ? "" : "<props><contentType>" + mime + "</contentType></props>";
				e.formats.put(fmt.type, fmt);
			}
		}
	}
}
