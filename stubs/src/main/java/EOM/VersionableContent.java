/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface VersionableContent. */

package EOM;

public interface VersionableContent extends Content
{
    VersionItem[] history()
        throws PermissionDenied, RepositoryError;

    void restore(int index)
        throws ObjectLocked, ObjectNotFound, PermissionDenied, RepositoryError;

    Version get_version(int index)
        throws ObjectNotFound, PermissionDenied, RepositoryError;
}
