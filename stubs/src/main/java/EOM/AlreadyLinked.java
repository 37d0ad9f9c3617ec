/* Stand-in for the repository server's CORBA interface (IDL module EOM): exception AlreadyLinked. */

package EOM;

public final class AlreadyLinked extends org.omg.CORBA.UserException
{
    public AlreadyLinked()
    {
        super("IDL:EOM/AlreadyLinked:1.0");
    }
}
