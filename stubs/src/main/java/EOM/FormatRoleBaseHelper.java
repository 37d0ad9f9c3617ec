/* Stand-in for the repository server's CORBA interface (IDL module EOM): helper of FormatRoleBase. */

package EOM;

public abstract class FormatRoleBaseHelper
{
    private static final String ID = "IDL:EOM/FormatRoleBase:1.0";

    public static FormatRoleBase narrow(org.omg.CORBA.Object obj)
    {
        if (obj == null)
            return null;
        if (obj instanceof FormatRoleBase)
            return (FormatRoleBase) obj;
        throw new org.omg.CORBA.BAD_PARAM("not a " + ID);
    }
}
