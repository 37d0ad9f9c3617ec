/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface RelationshipRole. */

package EOM;

public interface RelationshipRole extends Role
{
    void link(RelationshipRole other)
        throws AlreadyLinked, ObjectLocked, PermissionDenied, RepositoryError;

    void unlink_all()
        throws ObjectLocked, PermissionDenied, RepositoryError;

    void list_related_objects(int how_many, ObjectItemsHolder items, ObjectItemIteratorHolder rest)
        throws PermissionDenied, RepositoryError;
}
