/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface ObjectRoleExItemIterator. */

package EOM;

public interface ObjectRoleExItemIterator extends org.omg.CORBA.Object
{
    void set_current(int index)
        throws IndexOutOfBounds, PermissionDenied, RepositoryError;

    boolean next_n(int how_many, ObjectRoleExItemsHolder items)
        throws IndexOutOfBounds, PermissionDenied, RepositoryError;

    void destroy();
}
