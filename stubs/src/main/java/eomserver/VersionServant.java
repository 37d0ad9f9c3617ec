/*
 * Stand-in for the repository server: the servant of a file version (EOM.FileVersion): a
 * read-only snapshot of content, formats and info. The "current view" of a never checked-in
 * file reads the file's present content.
 */
package eomserver;

import EOM.Format;
import EOM.FormatInfo;
import EOM.FormatItem;
import EOM.PermissionDenied;
import EOM.RepositoryError;

class VersionServant extends EntityServant implements EOM.FileVersion
{
	VersionServant(Store st, Store.Sess s, Store.Entity e)
	{
		super(st, s, e);
	}

	/** The entity whose content this version shows. */
	private Store.Entity data()
	{
		synchronized (st)
		{
			live();
			return e.file != null && e.file.currentView == e ? e.file : e;
		}
	}

	public int get_size() throws PermissionDenied, RepositoryError
	{
		return data().size();
	}

	public EOM.ObjectInfo get_object_info() throws PermissionDenied, RepositoryError
	{
		EOM.ObjectInfo oi = info(live());
		oi.size = data().size();
		return oi;
	}

	public int get_creation_time() throws PermissionDenied, RepositoryError
	{
		return live().created;
	}

	public FormatItem[] list_formats() throws PermissionDenied, RepositoryError
	{
		synchronized (st)
		{
			Store.Entity d = data();
			FormatItem[] r = new FormatItem[d.formats.size()];
			int i = 0;
			for (Store.Fmt f : d.formats.values())
				r[i++] = new FormatItem(FormatServant.info(f), FileServant.format(this, d, f.type, false));
			return r;
		}
	}

	public Format get_format(String format_type) throws PermissionDenied, RepositoryError
	{
		return FileServant.format(this, data(), format_type, false);
	}

	public Format get_format_with_alias(String alias) throws PermissionDenied, RepositoryError
	{
		return FileServant.format(this, data(), alias, true);
	}

	public byte[] read(int offset, int length) throws PermissionDenied, RepositoryError
	{
		return read(data().content, offset, length);
	}

	public byte[] read_all() throws PermissionDenied, RepositoryError
	{
		return data().content.clone();
	}

	public FormatInfo get_format_info() throws PermissionDenied, RepositoryError
	{
		return FileServant.mainInfo(data());
	}

	public int get_format_size() throws PermissionDenied, RepositoryError
	{
		return data().size();
	}
}
