/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface RepositoryAdmin. */

package EOM;

public interface RepositoryAdmin extends org.omg.CORBA.Object
{
    String get_property(String name)
        throws RepositoryError;

    SessionItem[] list_sessions()
        throws PermissionDenied, RepositoryError;

    ObjectItem[] get_objects_with_loids(byte[][] loids)
        throws PermissionDenied, RepositoryError;

    _Object get_entity_with_uri(String uri)
        throws InvalidURI, PermissionDenied, RepositoryError;

    void get_objects_with_uri(String uri, int how_many, ObjectItemsHolder items, ObjectItemIteratorHolder rest)
        throws InvalidURI, PermissionDenied, RepositoryError;

    void execute_query(String xml, int how_many, ResultSetItemsHolder items, ResultSetItemIteratorHolder rest)
        throws RepositoryError, PermissionDenied;
}
