/* Stand-in for the repository server's CORBA interface (IDL module EOM): exception IndexOutOfBounds. */

package EOM;

public final class IndexOutOfBounds extends org.omg.CORBA.UserException
{
    public IndexOutOfBounds()
    {
        super("IDL:EOM/IndexOutOfBounds:1.0");
    }
}
