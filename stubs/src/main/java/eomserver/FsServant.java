/* Stand-in for the repository server: the servant part common to folders and files (EOM.FileSystemObject). */
package eomserver;

import EOM.DuplicatedName;
import EOM.Folder;
import EOM.InvalidName;
import EOM.ObjectLocked;
import EOM.PermissionDenied;
import EOM.RepositoryError;

abstract class FsServant extends EntityServant implements EOM.FileSystemObject
{
	FsServant(Store st, Store.Sess s, Store.Entity e)
	{
		super(st, s, e);
	}

	public Folder get_parent() throws PermissionDenied, RepositoryError
	{
		Store.Entity p = live().parent;
		return p == null ? null : ref(p);
	}

	public String[] get_path() throws PermissionDenied, RepositoryError
	{
		return st.path(live());
	}

	public String get_name() throws PermissionDenied, RepositoryError
	{
		return live().name;
	}

	public String get_locker() throws PermissionDenied, RepositoryError
	{
		return live().locker;
	}

	public int get_lock_time() throws PermissionDenied, RepositoryError
	{
		return live().locked;
	}

	public void move(Folder dest, String new_name)
			throws DuplicatedName, InvalidName, ObjectLocked, PermissionDenied, RepositoryError
	{
		st.move(sess, live(), entityOf(dest), new_name);
	}
}
