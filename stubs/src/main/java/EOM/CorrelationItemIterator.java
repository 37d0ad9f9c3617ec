/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface CorrelationItemIterator. */

package EOM;

public interface CorrelationItemIterator extends org.omg.CORBA.Object
{
    int get_size()
        throws PermissionDenied, RepositoryError;

    void set_current(int index)
        throws IndexOutOfBounds, PermissionDenied, RepositoryError;

    boolean next_n(int how_many, CorrelationItemsHolder items)
        throws IndexOutOfBounds, PermissionDenied, RepositoryError;

    void destroy();
}
