/*
 * Stand-in for the repository server: the one JVM-wide registry behind LocalOrb. It holds the
 * repositories (loaded from the folder in system property "eom.repository"), the name bindings,
 * and one canonical servant per reference key "repo/sessionId/kind/entityId[/sub]".
 */
package eomserver;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.portable.ObjectImpl;

public final class Registry
{
	/** Binding path -> repository name. */
	private static final Map<String, String> bindings = new LinkedHashMap<String, String>();
	static
	{
		bindings.put("EOM/Repositories/Repository", "Repository");
		bindings.put("EOM/Repositories/WebRepository", "WebRepository");
	}

	private static Map<String, Store> stores;
	private static final Map<String, Servant> servants = new HashMap<String, Servant>();
	private static int lastSessionId, lastIterator;

	private Registry()
	{
	}

	/** The repository of that name; the repositories are loaded on first use. */
	public static synchronized Store store(String name)
	{
		if (stores == null)
		{
			Map<String, Store> m = new HashMap<String, Store>();
			Path base = Paths.get(System.getProperty("eom.repository", "stubs/repository"));
			int dbId = 1;
			try
			{
				for (String n : bindings.values())
					m.put(n, Store.load(n, dbId++, base.resolve(n)));
			}
			catch (Exception ex)
			{
				throw new INTERNAL("cannot load the repositories from " + base + ": " + ex);
			}
			stores = m;
		}
		return stores.get(name);
	}

	static synchronized int nextSessionId()
	{
		return ++lastSessionId;
	}

	/** "corbaname::addr#path" -> the bound repository; "corbaname::addr" -> a naming context. */
	static org.omg.CORBA.Object resolveName(String s)
	{
		int i = s.indexOf('#');
		String addr = s.substring(s.indexOf(':') + 1, i < 0 ? s.length() : i);
		while (addr.startsWith(":"))
			addr = addr.substring(1);
		if (i < 0)
			return new Naming(addr);
		String path = s.substring(i + 1);
		while (path.startsWith("/"))
			path = path.substring(1);
		String repo = bindings.get(path);
		if (repo == null)
			throw new OBJECT_NOT_EXIST("nothing bound at " + path);
		return get(store(repo), null, "repository/" + repo);
	}

	static org.omg.CORBA.Object resolveKey(String key)
	{
		String[] p = key.split("/", 4);
		if (p.length < 4)
			throw new BAD_PARAM("bad reference key: " + key);
		if (p[0].equals("-") && p[2].equals("naming"))
			return new Naming(p[3]);
		Store st = store(p[0]);
		if (st == null)
			throw new BAD_PARAM("unknown repository: " + p[0]);
		int sid;
		try
		{
			sid = Integer.parseInt(p[1]);
		}
		catch (NumberFormatException ex)
		{
			throw new BAD_PARAM("bad reference key: " + key);
		}
		Store.Sess s = null;
		if (sid != 0)
		{
			synchronized (st)
			{
				s = st.sessions.get(Integer.valueOf(sid));
			}
			if (s == null)
			{
				// an unknown or released session: the reference exists, every call fails
				s = new Store.Sess();
				s.id = sid;
				s.alive = false;
			}
		}
		return get(st, s, p[2] + "/" + p[3]);
	}

	/**
	 * The canonical servant of (session, kind/id[/sub]). It is made without holding the registry's
	 * lock (making one reads the store), so the only lock order is store, then registry.
	 */
	static Servant get(Store st, Store.Sess s, String rest)
	{
		String key = st.name + "/" + (s == null ? 0 : s.id) + "/" + rest;
		synchronized (Registry.class)
		{
			Servant sv = servants.get(key);
			if (sv != null)
				return sv;
		}
		int i = rest.indexOf('/');
		Servant sv = create(st, s, rest.substring(0, i), rest.substring(i + 1));
		sv.key = key;
		synchronized (Registry.class)
		{
			if (s != null && !s.alive)
				return sv;
			Servant old = servants.putIfAbsent(key, sv);
			return old != null ? old : sv;
		}
	}

	/** Registers a servant made by its creator (iterators) under a fresh key. */
	static synchronized <T extends Servant> T register(Store st, Store.Sess s, T sv)
	{
		sv.key = st.name + "/" + (s == null ? 0 : s.id) + "/iter/" + (++lastIterator);
		servants.put(sv.key, sv);
		return sv;
	}

	static synchronized void unregister(Servant sv)
	{
		servants.remove(sv.key);
	}

	/** Drops the servants of a released session. */
	static synchronized void dropSession(Store st, Store.Sess s)
	{
		String prefix = st.name + "/" + s.id + "/";
		for (String k : new ArrayList<String>(servants.keySet()))
			if (k.startsWith(prefix))
				servants.remove(k);
	}

	private static Servant create(Store st, Store.Sess s, String kind, String id)
	{
		switch (kind)
		{
		case "repository":
			return new RepositoryServant(st);
		case "session":
			return new SessionServant(st, s);
		case "admin":
			Servant a = Admins.create(st, s, id);
			if (a == null)
				throw new OBJECT_NOT_EXIST("no service " + id);
			return a;
		case "obj":
			Store.Entity e = st.entity(parseId(id));
			if (e == null)
				throw new OBJECT_NOT_EXIST("no object " + id);
			return EntityServant.create(st, s, e);
		case "role":
			Store.Role r;
			synchronized (st)
			{
				r = st.roles.get(Integer.valueOf(parseId(id)));
			}
			if (r == null)
				throw new OBJECT_NOT_EXIST("no role " + id);
			return new RoleServant(st, s, r);
		case "format":
			int i = id.indexOf('/');
			Store.Entity f = i < 0 ? null : st.entity(parseId(id.substring(0, i)));
			if (f == null)
				throw new OBJECT_NOT_EXIST("no format " + id);
			return new FormatServant(st, s, f, id.substring(i + 1));
		case "otype":
			return new Admins.ObjectTypeServant(st, s, id);
		case "ftype":
			return new Admins.FormatTypeServant(st, s, id);
		default:
			throw new OBJECT_NOT_EXIST("no " + kind + " " + id);
		}
	}

	private static int parseId(String s)
	{
		try
		{
			return Integer.parseInt(s);
		}
		catch (NumberFormatException ex)
		{
			throw new BAD_PARAM("bad id: " + s);
		}
	}

	/** The reference of the naming service at an address. */
	static final class Naming extends ObjectImpl implements Keyed
	{
		private final String addr;

		Naming(String addr)
		{
			this.addr = addr;
		}

		public String key()
		{
			return "-/0/naming/" + addr;
		}

		public String[] _ids()
		{
			return new String[] { "IDL:omg.org/CosNaming/NamingContext:1.0", "IDL:omg.org/CORBA/Object:1.0" };
		}
	}
}
