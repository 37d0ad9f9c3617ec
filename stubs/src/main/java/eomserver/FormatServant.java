/* Stand-in for the repository server: the servant of a named format of a file or version (EOM.Format). */
package eomserver;

import org.omg.CORBA.OBJECT_NOT_EXIST;

import EOM.FormatInfo;
import EOM.ObjectLocked;
import EOM.PermissionDenied;
import EOM.RepositoryError;

class FormatServant extends Servant implements EOM.Format
{
	final Store.Entity owner;
	final String type;

	FormatServant(Store st, Store.Sess s, Store.Entity owner, String type)
	{
		super(st, s);
		this.owner = owner;
		this.type = type;
	}

	static FormatInfo info(Store.Fmt f)
	{
		return new FormatInfo(f.type, f.data.length, f.attributes, "");
	}

	private Store.Fmt fmt()
	{
		check();
		Store.Fmt f;
		synchronized (st)
		{
			f = owner.destroyed ? null : owner.formats.get(type);
		}
		if (f == null)
			throw new OBJECT_NOT_EXIST("no format " + type);
		return f;
	}

	/** The format, for a change: only formats of files are writable. */
	private Store.Fmt writable() throws ObjectLocked, PermissionDenied
	{
		fmt();
		if (!owner.isFile())
			throw new PermissionDenied();
		st.modifyContent(sess, owner);
		// the undo log holds copies of the formats: change the one now in place
		return owner.formats.get(type);
	}

	public byte[] read(int offset, int length) throws PermissionDenied, RepositoryError
	{
		return read(fmt().data, offset, length);
	}

	public byte[] read_all() throws PermissionDenied, RepositoryError
	{
		return fmt().data.clone();
	}

	public FormatInfo get_format_info() throws PermissionDenied, RepositoryError
	{
		return info(fmt());
	}

	public int get_format_size() throws PermissionDenied, RepositoryError
	{
		return fmt().data.length;
	}

	public void set_size(int size) throws ObjectLocked, PermissionDenied, RepositoryError
	{
		synchronized (st)
		{
			Store.Fmt f = writable();
			f.data = resize(f.data, size);
		}
	}

	public void write(int offset, byte[] data) throws ObjectLocked, PermissionDenied, RepositoryError
	{
		synchronized (st)
		{
			Store.Fmt f = writable();
			f.data = write(f.data, offset, data);
		}
	}

	public void write_all(byte[] data) throws ObjectLocked, PermissionDenied, RepositoryError
	{
		synchronized (st)
		{
			writable().data = data.clone();
		}
	}
}
