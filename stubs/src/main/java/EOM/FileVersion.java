/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface FileVersion. */

package EOM;

public interface FileVersion extends Version
{
    int get_creation_time()
        throws PermissionDenied, RepositoryError;
}
