/* Stand-in for the repository server's CORBA interface (IDL module EOM): helper of Session. */

package EOM;

public abstract class SessionHelper
{
    private static final String ID = "IDL:EOM/Session:1.0";

    public static Session narrow(org.omg.CORBA.Object obj)
    {
        if (obj == null)
            return null;
        if (obj instanceof Session)
            return (Session) obj;
        throw new org.omg.CORBA.BAD_PARAM("not a " + ID);
    }
}
