/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface ReadFormat. */

package EOM;

public interface ReadFormat extends org.omg.CORBA.Object
{
    byte[] read(int offset, int length)
        throws PermissionDenied, RepositoryError;

    byte[] read_all()
        throws PermissionDenied, RepositoryError;

    FormatInfo get_format_info()
        throws PermissionDenied, RepositoryError;

    int get_format_size()
        throws PermissionDenied, RepositoryError;
}
