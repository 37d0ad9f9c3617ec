/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface Session. */

package EOM;

public interface Session extends org.omg.CORBA.Object
{
    Session copy()
        throws PermissionDenied, RepositoryError;

    User myself()
        throws PermissionDenied, RepositoryError;

    org.omg.CORBA.Object resolve_initial_references(String name)
        throws PermissionDenied, RepositoryError;

    void set_client_info(String computer_name, String application_name)
        throws PermissionDenied, RepositoryError;

    void set_message(String message)
        throws PermissionDenied, RepositoryError;

    void begin_transaction()
        throws PermissionDenied, RepositoryError;

    void commit_transaction()
        throws PermissionDenied, RepositoryError;

    void rollback_transaction()
        throws PermissionDenied, RepositoryError;

    void destroy();

    String get_uri(String name);
}
