/* Stand-in for the repository server's CORBA interface (IDL module EOM): helper of FormatRole. */

package EOM;

public abstract class FormatRoleHelper
{
    private static final String ID = "IDL:EOM/FormatRole:1.0";

    public static FormatRole narrow(org.omg.CORBA.Object obj)
    {
        if (obj == null)
            return null;
        if (obj instanceof FormatRole)
            return (FormatRole) obj;
        throw new org.omg.CORBA.BAD_PARAM("not a " + ID);
    }
}
