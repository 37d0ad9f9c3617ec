/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface RelationshipAdmin. */

package EOM;

public interface RelationshipAdmin extends org.omg.CORBA.Object
{
    void list_ex(_Object object, String role_type, String role_name_pattern, int how_many, ObjectRoleExItemsHolder items, ObjectRoleExItemIteratorHolder rest)
        throws PermissionDenied, RepositoryError;

    void list_objects(_Object object, String role_type, String role_name, int how_many, ObjectItemsHolder items, ObjectItemIteratorHolder rest)
        throws PermissionDenied, RepositoryError;

    void link(_Object source, String source_role_type, String source_role_name, boolean create_source_role, _Object target, String target_role_type, String target_role_name, boolean create_target_role)
        throws AlreadyLinked, ObjectLocked, PermissionDenied, RepositoryError;
}
