/* Stand-in for the repository server's CORBA interface (IDL module EOM): exception InvalidTicketData. */

package EOM;

public final class InvalidTicketData extends org.omg.CORBA.UserException
{
    public InvalidTicketData()
    {
        super("IDL:EOM/InvalidTicketData:1.0");
    }
}
