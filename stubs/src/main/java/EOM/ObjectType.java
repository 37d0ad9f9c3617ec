/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface ObjectType. */

package EOM;

public interface ObjectType extends org.omg.CORBA.Object
{
    boolean is_a(String type_name)
        throws PermissionDenied, RepositoryError;

    ObjectTypeItem[] list_derived_types(boolean direct_only, String pattern)
        throws PermissionDenied, RepositoryError;

    FormatTypeItem[] list_format_types()
        throws PermissionDenied, RepositoryError;
}
