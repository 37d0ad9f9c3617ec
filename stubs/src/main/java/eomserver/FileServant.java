/*
 * Stand-in for the repository server: the servant of a file (EOM.File): its main content is
 * the File itself as a Format; named formats, versions, check-out and check-in.
 */
package eomserver;

import EOM.DuplicatedName;
import EOM.FileSystemObject;
import EOM.Folder;
import EOM.Format;
import EOM.FormatInfo;
import EOM.InvalidName;
import EOM.ObjectLocked;
import EOM.ObjectLockedByMe;
import EOM.ObjectNotFound;
import EOM.ObjectNotLocked;
import EOM.PermissionDenied;
import EOM.RepositoryError;
import EOM.Version;
import EOM.VersionItem;

class FileServant extends FsServant implements EOM.File
{
	/** The format type name of a file's main content. */
	static final String MAIN_FORMAT = "EOM::Main";

	FileServant(Store st, Store.Sess s, Store.Entity e)
	{
		super(st, s, e);
	}

	/** A file of a query type: also an EOM.Query (its content is the query XML). */
	static class QueryFile extends FileServant implements EOM.Query
	{
		QueryFile(Store st, Store.Sess s, Store.Entity e)
		{
			super(st, s, e);
		}
	}

	/**
	 * The main content of a file or version d. It has no format attributes: its media type comes
	 * from the object's name.
	 */
	static FormatInfo mainInfo(Store.Entity d)
	{
		return new FormatInfo(MAIN_FORMAT, d.size(), "", "");
	}

	public void check_out() throws ObjectLocked, ObjectLockedByMe, PermissionDenied, RepositoryError
	{
		st.checkOut(sess, live(), false);
	}

	public void check_out_clean() throws ObjectLocked, ObjectLockedByMe, PermissionDenied, RepositoryError
	{
		st.checkOut(sess, live(), true);
	}

	public void undo_check_out() throws ObjectLocked, ObjectNotLocked, PermissionDenied, RepositoryError
	{
		st.undoCheckOut(sess, live());
	}

	public Version get_last_version() throws PermissionDenied, RepositoryError
	{
		synchronized (st)
		{
			live();
			return ref(e.versions.isEmpty() ? st.currentView(e) : e.versions.get(e.versions.size() - 1));
		}
	}

	public FileSystemObject copy(Folder dest, String name)
			throws DuplicatedName, InvalidName, ObjectLocked, PermissionDenied, RepositoryError
	{
		return ref(st.copy(sess, live(), entityOf(dest), name));
	}

	public String get_object_path()
	{
		return st.pathString(live());
	}

	// Content

	public Format get_format(String format_type) throws PermissionDenied, RepositoryError
	{
		return format(this, live(), format_type, false);
	}

	public Format get_format_with_alias(String alias) throws PermissionDenied, RepositoryError
	{
		return format(this, live(), alias, true);
	}

	/** The named format of a file or version (by type or alias), or null. */
	static Format format(Servant sv, Store.Entity e, String name, boolean alias)
	{
		synchronized (sv.st)
		{
			for (Store.Fmt f : e.formats.values())
				if (alias ? f.alias.equals(name) : f.type.equals(name))
					return sv.ref("format/" + e.id + "/" + f.type);
			return null;
		}
	}

	// VersionableContent

	public VersionItem[] history() throws PermissionDenied, RepositoryError
	{
		synchronized (st)
		{
			VersionItem[] r = new VersionItem[live().versions.size()];
			for (int i = 0; i < r.length; i++)
				r[i] = new VersionItem(this.<Version> ref(e.versions.get(i)), info(e.versions.get(i)));
			return r;
		}
	}

	public void restore(int index) throws ObjectLocked, ObjectNotFound, PermissionDenied, RepositoryError
	{
		synchronized (st)
		{
			if (index < 0 || index >= live().versions.size())
				throw new ObjectNotFound();
			st.restore(sess, e, index);
		}
	}

	public Version get_version(int index) throws ObjectNotFound, PermissionDenied, RepositoryError
	{
		synchronized (st)
		{
			if (index < 0 || index >= live().versions.size())
				throw new ObjectNotFound();
			return ref(e.versions.get(index));
		}
	}

	// ReadFormat

	public byte[] read(int offset, int length) throws PermissionDenied, RepositoryError
	{
		return read(live().content, offset, length);
	}

	public byte[] read_all() throws PermissionDenied, RepositoryError
	{
		return live().content.clone();
	}

	public FormatInfo get_format_info() throws PermissionDenied, RepositoryError
	{
		return mainInfo(live());
	}

	public int get_format_size() throws PermissionDenied, RepositoryError
	{
		return live().size();
	}

	// WriteFormat

	public void set_size(int size) throws ObjectLocked, PermissionDenied, RepositoryError
	{
		synchronized (st)
		{
			st.modifyContent(sess, live());
			e.content = resize(e.content, size);
		}
	}

	public void write(int offset, byte[] data) throws ObjectLocked, PermissionDenied, RepositoryError
	{
		synchronized (st)
		{
			st.modifyContent(sess, live());
			e.content = write(e.content, offset, data);
		}
	}

	public void write_all(byte[] data) throws ObjectLocked, PermissionDenied, RepositoryError
	{
		synchronized (st)
		{
			st.modifyContent(sess, live());
			e.content = data.clone();
		}
	}
}
