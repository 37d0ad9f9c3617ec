/* Stand-in for the repository server's CORBA interface (IDL module EOM): helper of Task. */

package EOM;

public abstract class TaskHelper
{
    private static final String ID = "IDL:EOM/Task:1.0";

    public static Task narrow(org.omg.CORBA.Object obj)
    {
        if (obj == null)
            return null;
        if (obj instanceof Task)
            return (Task) obj;
        throw new org.omg.CORBA.BAD_PARAM("not a " + ID);
    }
}
