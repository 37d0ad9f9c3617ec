/* Stand-in for the repository server's CORBA interface (IDL module EOM): exception InvalidURI. */

package EOM;

public final class InvalidURI extends org.omg.CORBA.UserException
{
    public InvalidURI()
    {
        super("IDL:EOM/InvalidURI:1.0");
    }
}
