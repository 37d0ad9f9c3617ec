/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface Task. */

package EOM;

public interface Task extends _Object
{
    TaskInfo get_task_info()
        throws PermissionDenied, RepositoryError;

    void set_task_status(TaskStatus status)
        throws ObjectLocked, PermissionDenied, RepositoryError;
}
