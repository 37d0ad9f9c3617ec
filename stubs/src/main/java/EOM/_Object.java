/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface _Object. */

package EOM;

public interface _Object extends org.omg.CORBA.Object
{
    ObjectInfo get_object_info()
        throws PermissionDenied, RepositoryError;

    int get_size()
        throws PermissionDenied, RepositoryError;

    String get_system_attributes()
        throws PermissionDenied, RepositoryError;

    void set_system_attributes(String xml)
        throws ObjectLocked, PermissionDenied, RepositoryError;

    String get_attributes()
        throws PermissionDenied, RepositoryError;

    void set_attributes(String xml)
        throws ObjectLocked, PermissionDenied, RepositoryError;

    void lock()
        throws ObjectLocked, ObjectLockedByMe, PermissionDenied, RepositoryError;

    void unlock()
        throws ObjectLocked, ObjectNotLocked, PermissionDenied, RepositoryError;

    void destroy()
        throws ObjectLocked, PermissionDenied, RepositoryError;

    Role get_role(String type, String name)
        throws PermissionDenied, RepositoryError;

    Role obtain_role(String type, String name)
        throws ObjectLocked, PermissionDenied, RepositoryError;

    String get_usage_tickets(String filter)
        throws PermissionDenied, RepositoryError;

    int append_usage_ticket(String type, String data, int id)
        throws TicketNotFound, InvalidTicketData, PermissionDenied, RepositoryError;

    Permission[] list_permissions()
        throws PermissionDenied, RepositoryError;

    void add_permission(Permission permission)
        throws ObjectLocked, PermissionDenied, RepositoryError;

    void prepare_modification()
        throws ObjectLocked, PermissionDenied, RepositoryError;

    String get_loid_string()
        throws PermissionDenied, RepositoryError;

    String get_uuid_string()
        throws PermissionDenied, RepositoryError;

    String get_type_name()
        throws PermissionDenied, RepositoryError;

    int get_modification_time()
        throws PermissionDenied, RepositoryError;

    String get_uri(String scheme)
        throws PermissionDenied, RepositoryError;

    void set_status(String status)
        throws ObjectLocked, PermissionDenied, RepositoryError;

    boolean is_discarded();
}
