/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface File. */

package EOM;

public interface File extends FileSystemObject, VersionableContent, Format
{
    void check_out()
        throws ObjectLocked, ObjectLockedByMe, PermissionDenied, RepositoryError;

    void check_out_clean()
        throws ObjectLocked, ObjectLockedByMe, PermissionDenied, RepositoryError;

    void undo_check_out()
        throws ObjectLocked, ObjectNotLocked, PermissionDenied, RepositoryError;

    Version get_last_version()
        throws PermissionDenied, RepositoryError;

    FileSystemObject copy(Folder dest, String name)
        throws DuplicatedName, InvalidName, ObjectLocked, PermissionDenied, RepositoryError;

    String get_object_path();
}
