/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface Repository. */

package EOM;

public interface Repository extends org.omg.CORBA.Object
{
    String get_property(String name)
        throws RepositoryError;

    Session login(String user, String password)
        throws PermissionDenied, RepositoryError;

    Session login_as(String user)
        throws PermissionDenied, RepositoryError;
}
