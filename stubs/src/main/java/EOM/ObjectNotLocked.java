/* Stand-in for the repository server's CORBA interface (IDL module EOM): exception ObjectNotLocked. */

package EOM;

public final class ObjectNotLocked extends org.omg.CORBA.UserException
{
    public ObjectNotLocked()
    {
        super("IDL:EOM/ObjectNotLocked:1.0");
    }
}
