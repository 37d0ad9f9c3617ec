/* Stand-in for the repository server's CORBA interface (IDL module EOM): exception ObjectLocked. */

package EOM;

public final class ObjectLocked extends org.omg.CORBA.UserException
{
    public String locked_by;

    public ObjectLocked(String locked_by)
    {
        super("IDL:EOM/ObjectLocked:1.0" + " " + locked_by);
        this.locked_by = locked_by;
    }
}
