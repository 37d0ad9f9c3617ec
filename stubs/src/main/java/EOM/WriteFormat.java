/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface WriteFormat. */

package EOM;

public interface WriteFormat extends org.omg.CORBA.Object
{
    void set_size(int size)
        throws ObjectLocked, PermissionDenied, RepositoryError;

    void write(int offset, byte[] data)
        throws ObjectLocked, PermissionDenied, RepositoryError;

    void write_all(byte[] data)
        throws ObjectLocked, PermissionDenied, RepositoryError;
}
