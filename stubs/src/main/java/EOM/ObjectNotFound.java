/* Stand-in for the repository server's CORBA interface (IDL module EOM): exception ObjectNotFound. */

package EOM;

public final class ObjectNotFound extends org.omg.CORBA.UserException
{
    public ObjectNotFound()
    {
        super("IDL:EOM/ObjectNotFound:1.0");
    }
}
