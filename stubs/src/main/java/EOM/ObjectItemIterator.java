/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface ObjectItemIterator. */

package EOM;

public interface ObjectItemIterator extends org.omg.CORBA.Object
{
    int get_size()
        throws PermissionDenied, RepositoryError;

    void set_current(int index)
        throws IndexOutOfBounds, PermissionDenied, RepositoryError;

    boolean next_n(int how_many, ObjectItemsHolder items)
        throws IndexOutOfBounds, PermissionDenied, RepositoryError;

    void destroy();
}
