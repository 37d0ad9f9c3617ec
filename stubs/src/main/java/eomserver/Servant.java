/*
 * Stand-in for the repository server: base of every servant. A servant is the in-process object
 * behind one reference (one per session and entity); its repository ids are those of the EOM
 * interfaces its class implements. Calls through a released session throw OBJECT_NOT_EXIST.
 */
package eomserver;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.Request;
import org.omg.CORBA.portable.ObjectImpl;

import EOM.ObjectInfo;
import EOM.ObjectItem;
import EOM.PState;

public abstract class Servant extends ObjectImpl implements Keyed
{
	private static final ConcurrentHashMap<Class<?>, String[]> idsByClass = new ConcurrentHashMap<Class<?>, String[]>();

	final Store st;
	final Store.Sess sess;
	String key;

	Servant(Store st, Store.Sess sess)
	{
		this.st = st;
		this.sess = sess;
	}

	public String key()
	{
		return key;
	}

	/** Throws OBJECT_NOT_EXIST when the session of this reference is released. */
	void check()
	{
		if (sess != null && !sess.alive)
			throw new OBJECT_NOT_EXIST("session " + sess.id + " released");
	}

	/** A dynamic invocation (only "here_i_am" is offered). */
	void invoke(String operation)
	{
		throw new BAD_OPERATION(operation);
	}

	public String[] _ids()
	{
		return idsByClass.computeIfAbsent(getClass(), c -> {
			Set<String> s = new LinkedHashSet<String>();
			addIds(c, s);
			s.add("IDL:omg.org/CORBA/Object:1.0");
			return s.toArray(new String[0]);
		});
	}

	private static void addIds(Class<?> c, Set<String> s)
	{
		for (; c != null; c = c.getSuperclass())
			for (Class<?> i : c.getInterfaces())
			{
				if (i.getPackage() != null && i.getPackage().getName().equals("EOM"))
					s.add("IDL:EOM/" + i.getSimpleName() + ":1.0");
				addIds(i, s);
			}
	}

	public boolean _is_a(String id)
	{
		return Arrays.asList(_ids()).contains(id);
	}

	public Request _request(String operation)
	{
		return new LocalRequest(this, operation);
	}

	public String toString()
	{
		return getClass().getSimpleName() + "[" + key + "]";
	}

	// ------------------------------------------------------------ shared helpers

	<T> T ref(String rest)
	{
		@SuppressWarnings("unchecked")
		T t = (T) Registry.get(st, sess, rest);
		return t;
	}

	/** The servant of an entity, as seen through this session. */
	<T> T ref(Store.Entity e)
	{
		return ref("obj/" + e.id);
	}

	/** The entity behind a reference handed in by a caller. */
	Store.Entity entityOf(org.omg.CORBA.Object o)
	{
		if (!(o instanceof EntityServant) || ((EntityServant) o).st != st)
			throw new org.omg.CORBA.BAD_PARAM("not an object of repository " + st.name);
		return ((EntityServant) o).live();
	}

	ObjectInfo info(Store.Entity e)
	{
		synchronized (st)
		{
			return new ObjectInfo(new PState(st.loid(e), e.uuid.clone()), e.name, e.type, e.size(), e.created,
					e.modified, e.creator, e.locker, e.locked, e.description, e.attributes, e.sysattrs, st.tickets(e),
					e.status);
		}
	}

	ObjectItem item(Store.Entity e)
	{
		return new ObjectItem(this.<EOM._Object> ref(e), info(e));
	}

	ObjectItem[] items(List<Store.Entity> l)
	{
		ObjectItem[] r = new ObjectItem[l.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = item(l.get(i));
		return r;
	}

	/** True when a listing of all is cut at how_many (0 = all): the rest is reached by an iterator. */
	static boolean cut(Object[] all, int how_many)
	{
		return how_many > 0 && how_many < all.length;
	}

	/** The first how_many (0 = all) of all. */
	static <T> T[] first(T[] all, int how_many)
	{
		return cut(all, how_many) ? Arrays.copyOf(all, how_many) : all;
	}

	void fill(EOM.ObjectItem[] all, int how_many, EOM.ObjectItemsHolder h, EOM.ObjectItemIteratorHolder rest)
	{
		h.value = first(all, how_many);
		if (rest != null)
			rest.value = cut(all, how_many) ? Registry.register(st, sess, new Iterators.Objects(st, sess, all, how_many))
					: null;
	}

	void fill(EOM.ObjectRoleExItem[] all, int how_many, EOM.ObjectRoleExItemsHolder h,
			EOM.ObjectRoleExItemIteratorHolder rest)
	{
		h.value = first(all, how_many);
		if (rest != null)
			rest.value = cut(all, how_many) ? Registry.register(st, sess, new Iterators.RoleEx(st, sess, all, how_many))
					: null;
	}

	void fill(EOM.ResultSetItem[] all, int how_many, EOM.ResultSetItemsHolder h, EOM.ResultSetItemIteratorHolder rest)
	{
		h.value = first(all, how_many);
		if (rest != null)
			rest.value = cut(all, how_many) ? Registry.register(st, sess, new Iterators.Results(st, sess, all, how_many))
					: null;
	}

	static byte[] read(byte[] d, int off, int len)
	{
		if (off < 0)
			off = 0;
		if (off >= d.length || len <= 0)
			return new byte[0];
		return Arrays.copyOfRange(d, off, off + Math.min(len, d.length - off));
	}

	static byte[] resize(byte[] d, int size)
	{
		return Arrays.copyOf(d, Math.max(0, size));
	}

	static byte[] write(byte[] d, int off, byte[] x)
	{
		byte[] r = Arrays.copyOf(d, Math.max(d.length, off + x.length));
		System.arraycopy(x, 0, r, off, x.length);
		return r;
	}
}
