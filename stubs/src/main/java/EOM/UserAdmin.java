/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface UserAdmin. */

package EOM;

public interface UserAdmin extends org.omg.CORBA.Object
{
    User get_user(String name)
        throws ObjectNotFound, PermissionDenied, RepositoryError;

    Group get_group(String name)
        throws ObjectNotFound, PermissionDenied, RepositoryError;
}
