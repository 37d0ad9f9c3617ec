/* Stand-in for the repository server's CORBA interface (IDL module EOM): exception PermissionDenied. */

package EOM;

public final class PermissionDenied extends org.omg.CORBA.UserException
{
    public PermissionDenied()
    {
        super("IDL:EOM/PermissionDenied:1.0");
    }
}
