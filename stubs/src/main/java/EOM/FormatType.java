/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface FormatType. */

package EOM;

public interface FormatType extends org.omg.CORBA.Object
{
    FormatTypeInfo get_format_type_info()
        throws PermissionDenied, RepositoryError;
}
