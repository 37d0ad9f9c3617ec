/* Stand-in for the repository server's CORBA interface (IDL module EOM): exception InvalidPath. */

package EOM;

public final class InvalidPath extends org.omg.CORBA.UserException
{
    public InvalidPath()
    {
        super("IDL:EOM/InvalidPath:1.0");
    }
}
