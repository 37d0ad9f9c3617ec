/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface User. */

package EOM;

public interface User extends _Object
{
    String get_name()
        throws PermissionDenied, RepositoryError;

    String get_default_team()
        throws PermissionDenied, RepositoryError;
}
