/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface FormatTypeAdmin. */

package EOM;

public interface FormatTypeAdmin extends org.omg.CORBA.Object
{
    FormatType get_format_type(String name)
        throws TypeNotFound, PermissionDenied, RepositoryError;
}
