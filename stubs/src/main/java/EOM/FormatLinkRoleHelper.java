/* Stand-in for the repository server's CORBA interface (IDL module EOM): helper of FormatLinkRole. */

package EOM;

public abstract class FormatLinkRoleHelper
{
    private static final String ID = "IDL:EOM/FormatLinkRole:1.0";

    public static FormatLinkRole narrow(org.omg.CORBA.Object obj)
    {
        if (obj == null)
            return null;
        if (obj instanceof FormatLinkRole)
            return (FormatLinkRole) obj;
        throw new org.omg.CORBA.BAD_PARAM("not a " + ID);
    }
}
