/* Stand-in for the repository server's CORBA interface (IDL module EOM): exception InvalidName. */

package EOM;

public final class InvalidName extends org.omg.CORBA.UserException
{
    public InvalidName()
    {
        super("IDL:EOM/InvalidName:1.0");
    }
}
