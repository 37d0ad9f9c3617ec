/* Stand-in for the repository server's CORBA interface (IDL module EOM): struct TaskInfo. */

package EOM;

public final class TaskInfo implements org.omg.CORBA.portable.IDLEntity
{
    public TaskStatus status;

    public TaskInfo(TaskStatus status)
    {
        this.status = status;
    }
}
