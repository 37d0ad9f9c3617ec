/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface EntityAdmin. */

package EOM;

public interface EntityAdmin extends org.omg.CORBA.Object
{
    void set_uuid_string(_Object object, String uuid)
        throws ObjectLocked, PermissionDenied, RepositoryError;

    void set_suid_string(_Object object, String suid)
        throws ObjectLocked, PermissionDenied, RepositoryError;
}
