/* Stand-in for the repository server's CORBA interface (IDL module EOM): exception DuplicatedName. */

package EOM;

public final class DuplicatedName extends org.omg.CORBA.UserException
{
    public DuplicatedName()
    {
        super("IDL:EOM/DuplicatedName:1.0");
    }
}
