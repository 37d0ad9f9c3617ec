/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface Folder. */

package EOM;

public interface Folder extends FileSystemObject
{
    void list(int how_many, ObjectItemsHolder items, ObjectItemIteratorHolder rest)
        throws PermissionDenied, RepositoryError;

    void list_with_uri(String uri, int how_many, ObjectItemsHolder items, ObjectItemIteratorHolder rest)
        throws InvalidURI, PermissionDenied, RepositoryError;

    FileSystemObject get_object_with_path(String[] rel_path)
        throws InvalidPath, PermissionDenied, RepositoryError;

    Folder create_folder(String name)
        throws InvalidName, DuplicatedName, ObjectLocked, PermissionDenied, RepositoryError;

    File create_file(String name, ObjectType type)
        throws InvalidName, DuplicatedName, ObjectLocked, PermissionDenied, RepositoryError;

    void recursive_lock(boolean lock, int depth, boolean ignore_errors)
        throws ObjectLocked, ObjectLockedByMe, ObjectNotLocked, PermissionDenied, RepositoryError;
}
