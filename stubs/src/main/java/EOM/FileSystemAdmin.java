/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface FileSystemAdmin. */

package EOM;

public interface FileSystemAdmin extends org.omg.CORBA.Object
{
    Folder get_root()
        throws PermissionDenied, RepositoryError;

    Folder get_special_folder(String name)
        throws InvalidName, PermissionDenied, RepositoryError;

    FileSystemObject get_object_with_uri(String uri)
        throws InvalidURI, PermissionDenied, RepositoryError;

    FileSystemObject obtain_object_with_uri(String uri)
        throws InvalidURI, InvalidName, ObjectLocked, PermissionDenied, RepositoryError;

    FileSystemObject create_object_with_uri(String uri)
        throws InvalidURI, InvalidName, DuplicatedName, ObjectLocked, PermissionDenied, RepositoryError;

    ContentItem[] read_contents(FormatLinkRole[] roles)
        throws PermissionDenied, RepositoryError;
}
