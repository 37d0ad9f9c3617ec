/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface Content. */

package EOM;

public interface Content extends org.omg.CORBA.Object
{
    Format get_format(String format_type)
        throws PermissionDenied, RepositoryError;

    Format get_format_with_alias(String alias)
        throws PermissionDenied, RepositoryError;
}
