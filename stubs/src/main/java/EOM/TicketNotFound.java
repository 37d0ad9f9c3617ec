/* Stand-in for the repository server's CORBA interface (IDL module EOM): exception TicketNotFound. */

package EOM;

public final class TicketNotFound extends org.omg.CORBA.UserException
{
    public TicketNotFound()
    {
        super("IDL:EOM/TicketNotFound:1.0");
    }
}
