/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface ObjectTypeAdmin. */

package EOM;

public interface ObjectTypeAdmin extends org.omg.CORBA.Object
{
    ObjectType get_object_type(String name)
        throws TypeNotFound, PermissionDenied, RepositoryError;
}
