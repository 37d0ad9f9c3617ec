/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface ObjectAdmin. */

package EOM;

public interface ObjectAdmin extends EntityAdmin
{
    void set_creation_time(_Object object, int seconds)
        throws ObjectLocked, PermissionDenied, RepositoryError;
}
