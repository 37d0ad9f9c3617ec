/* Stand-in for the repository server: the servant of a folder (EOM.Folder). */
package eomserver;

import EOM.DuplicatedName;
import EOM.FileSystemObject;
import EOM.InvalidName;
import EOM.InvalidPath;
import EOM.InvalidURI;
import EOM.ObjectItemIteratorHolder;
import EOM.ObjectItemsHolder;
import EOM.ObjectLocked;
import EOM.ObjectLockedByMe;
import EOM.ObjectNotLocked;
import EOM.ObjectType;
import EOM.PermissionDenied;
import EOM.RepositoryError;

class FolderServant extends FsServant implements EOM.Folder
{
	FolderServant(Store st, Store.Sess s, Store.Entity e)
	{
		super(st, s, e);
	}

	public void list(int how_many, ObjectItemsHolder items, ObjectItemIteratorHolder rest)
			throws PermissionDenied, RepositoryError
	{
		fill(items(st.children(live(), "name", false)), how_many, items, rest);
	}

	public void list_with_uri(String uri, int how_many, ObjectItemsHolder items, ObjectItemIteratorHolder rest)
			throws InvalidURI, PermissionDenied, RepositoryError
	{
		list(this, live(), uri, how_many, items, rest);
	}

	/** Lists the children of folder sorted as the query of uri says ("?sort=k1+k2[&descending]"). */
	static void list(Servant sv, Store.Entity folder, String uri, int how_many, ObjectItemsHolder items,
			ObjectItemIteratorHolder rest)
	{
		String sort = "name";
		boolean descending = false;
		int q = uri == null ? -1 : uri.indexOf('?');
		if (q >= 0)
			for (String p : uri.substring(q + 1).split("&"))
				if (p.startsWith("sort="))
					sort = p.substring(5);
				else if (p.equals("descending"))
					descending = true;
		sv.fill(sv.items(sv.st.children(folder, sort, descending)), how_many, items, rest);
	}

	public FileSystemObject get_object_with_path(String[] rel_path) throws InvalidPath, PermissionDenied, RepositoryError
	{
		Store.Entity c = st.lookup(live(), rel_path == null ? new String[0] : rel_path);
		if (c == null)
			throw new InvalidPath();
		return ref(c);
	}

	public EOM.Folder create_folder(String name)
			throws InvalidName, DuplicatedName, ObjectLocked, PermissionDenied, RepositoryError
	{
		return ref(st.create(sess, live(), name, true, null, true));
	}

	/** Every caller passes no type: the file gets the default one. */
	public EOM.File create_file(String name, ObjectType type)
			throws InvalidName, DuplicatedName, ObjectLocked, PermissionDenied, RepositoryError
	{
		return ref(st.create(sess, live(), name, false, null, true));
	}

	public void recursive_lock(boolean lock, int depth, boolean ignore_errors)
			throws ObjectLocked, ObjectLockedByMe, ObjectNotLocked, PermissionDenied, RepositoryError
	{
		st.recursiveLock(sess, live(), lock, depth, ignore_errors);
	}
}
