/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface LinkAdmin. */

package EOM;

public interface LinkAdmin extends org.omg.CORBA.Object
{
    void list_linked_objects(_Object object, String role_name, int how_many, ObjectItemsHolder items, ObjectItemIteratorHolder rest)
        throws PermissionDenied, RepositoryError;

    void link_direct_ex(_Object source, String source_name, _Object target, String target_name)
        throws AlreadyLinked, ObjectLocked, PermissionDenied, RepositoryError;

    void unlink_direct(_Object source, String source_name, _Object target, String target_name)
        throws ObjectLocked, PermissionDenied, RepositoryError;

    Correlation correlate(_Object from, String from_name, _Object to, String to_name)
        throws ObjectLocked, PermissionDenied, RepositoryError;

    void list_correlated_objects(_Object object, String pattern, int how_many, CorrelationItemsHolder items, CorrelationItemIteratorHolder rest)
        throws PermissionDenied, RepositoryError;

    void list_correlating_objects(_Object object, String pattern, int how_many, CorrelationItemsHolder items, CorrelationItemIteratorHolder rest)
        throws PermissionDenied, RepositoryError;
}
