/* Stand-in for the repository server's CORBA interface (IDL module EOM): exception ObjectLockedByMe. */

package EOM;

public final class ObjectLockedByMe extends org.omg.CORBA.UserException
{
    public ObjectLockedByMe()
    {
        super("IDL:EOM/ObjectLockedByMe:1.0");
    }
}
