/*
 * Stand-in for the repository server: the servant of a role of an object. One class serves every
 * role interface (bytes, modification time, symmetric links).
 */
package eomserver;

import org.omg.CORBA.OBJECT_NOT_EXIST;

import EOM.AlreadyLinked;
import EOM.FormatInfo;
import EOM.ObjectItemIteratorHolder;
import EOM.ObjectItemsHolder;
import EOM.ObjectLocked;
import EOM.PermissionDenied;
import EOM.RelationshipRole;
import EOM.RepositoryError;

class RoleServant extends Servant implements EOM.FormatRole, EOM.FormatLinkRole
{
	final Store.Role r;

	RoleServant(Store st, Store.Sess s, Store.Role r)
	{
		super(st, s);
		this.r = r;
	}

	Store.Role live()
	{
		check();
		if (r.destroyed || r.owner.destroyed)
			throw new OBJECT_NOT_EXIST("role " + r.id + " destroyed");
		return r;
	}

	/** Checks the owner's lock and records undo before a change. */
	private void change() throws ObjectLocked
	{
		st.checkWritable(sess, live().owner);
		st.touch(sess, r.owner);
	}

	public void destroy() throws ObjectLocked, PermissionDenied, RepositoryError
	{
		synchronized (st)
		{
			change();
			st.destroyRole(sess, r);
		}
	}

	public void link(RelationshipRole other) throws AlreadyLinked, ObjectLocked, PermissionDenied, RepositoryError
	{
		if (!(other instanceof RoleServant) || ((RoleServant) other).st != st)
			throw new RepositoryError("not a role of repository " + st.name, 7);
		synchronized (st)
		{
			change();
			st.link(sess, r, ((RoleServant) other).live());
		}
	}

	public void unlink_all() throws ObjectLocked, PermissionDenied, RepositoryError
	{
		synchronized (st)
		{
			change();
			st.unlinkAll(sess, r);
		}
	}

	public void list_related_objects(int how_many, ObjectItemsHolder items, ObjectItemIteratorHolder rest)
			throws PermissionDenied, RepositoryError
	{
		fill(items(st.linkedOwners(live())), how_many, items, rest);
	}

	public int get_modification_time() throws PermissionDenied, RepositoryError
	{
		return live().modified;
	}

	public byte[] read(int offset, int length) throws PermissionDenied, RepositoryError
	{
		return read(live().data, offset, length);
	}

	public byte[] read_all() throws PermissionDenied, RepositoryError
	{
		return live().data.clone();
	}

	public FormatInfo get_format_info() throws PermissionDenied, RepositoryError
	{
		return new FormatInfo(live().type, r.data.length, "", "");
	}

	public int get_format_size() throws PermissionDenied, RepositoryError
	{
		return live().data.length;
	}

	public void set_size(int size) throws ObjectLocked, PermissionDenied, RepositoryError
	{
		synchronized (st)
		{
			change();
			r.data = resize(r.data, size);
			r.modified = Store.now();
		}
	}

	public void write(int offset, byte[] data) throws ObjectLocked, PermissionDenied, RepositoryError
	{
		synchronized (st)
		{
			change();
			r.data = write(r.data, offset, data);
			r.modified = Store.now();
		}
	}

	public void write_all(byte[] data) throws ObjectLocked, PermissionDenied, RepositoryError
	{
		synchronized (st)
		{
			change();
			r.data = data.clone();
			r.modified = Store.now();
		}
	}
}
