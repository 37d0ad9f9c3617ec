/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface Role. */

package EOM;

public interface Role extends org.omg.CORBA.Object
{
    void destroy()
        throws ObjectLocked, PermissionDenied, RepositoryError;
}
