/* Stand-in for the repository server's CORBA interface (IDL module EOM): enum TaskStatus. */

package EOM;

public class TaskStatus implements org.omg.CORBA.portable.IDLEntity
{
    private static final TaskStatus[] values = new TaskStatus[2];

    public static final int _TASK_STATUS_IN_PROGRESS = 0;
    public static final TaskStatus TASK_STATUS_IN_PROGRESS = new TaskStatus(_TASK_STATUS_IN_PROGRESS);

    public static final int _TASK_STATUS_COMPLETED = 1;
    public static final TaskStatus TASK_STATUS_COMPLETED = new TaskStatus(_TASK_STATUS_COMPLETED);

    private final int value;

    protected TaskStatus(int value)
    {
        this.value = value;
        values[value] = this;
    }

    public int value()
    {
        return value;
    }

    public static TaskStatus from_int(int value)
    {
        if (value < 0 || value >= values.length)
            throw new org.omg.CORBA.BAD_PARAM("TaskStatus: " + value);
        return values[value];
    }
}
