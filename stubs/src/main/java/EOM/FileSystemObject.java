/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface FileSystemObject. */

package EOM;

public interface FileSystemObject extends _Object
{
    Folder get_parent()
        throws PermissionDenied, RepositoryError;

    String[] get_path()
        throws PermissionDenied, RepositoryError;

    String get_name()
        throws PermissionDenied, RepositoryError;

    String get_locker()
        throws PermissionDenied, RepositoryError;

    int get_lock_time()
        throws PermissionDenied, RepositoryError;

    void move(Folder dest, String new_name)
        throws DuplicatedName, InvalidName, ObjectLocked, PermissionDenied, RepositoryError;
}
