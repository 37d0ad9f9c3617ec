/* Stand-in for the repository server's CORBA interface (IDL module EOM): exception TypeNotFound. */

package EOM;

public final class TypeNotFound extends org.omg.CORBA.UserException
{
    public TypeNotFound()
    {
        super("IDL:EOM/TypeNotFound:1.0");
    }
}
