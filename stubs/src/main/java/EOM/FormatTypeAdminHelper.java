/* Stand-in for the repository server's CORBA interface (IDL module EOM): helper of FormatTypeAdmin. */

package EOM;

public abstract class FormatTypeAdminHelper
{
    private static final String ID = "IDL:EOM/FormatTypeAdmin:1.0";

    public static FormatTypeAdmin narrow(org.omg.CORBA.Object obj)
    {
        if (obj == null)
            return null;
        if (obj instanceof FormatTypeAdmin)
            return (FormatTypeAdmin) obj;
        throw new org.omg.CORBA.BAD_PARAM("not a " + ID);
    }
}
