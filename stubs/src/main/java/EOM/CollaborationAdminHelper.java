/* Stand-in for the repository server's CORBA interface (IDL module EOM): helper of CollaborationAdmin. */

package EOM;

public abstract class CollaborationAdminHelper
{
    private static final String ID = "IDL:EOM/CollaborationAdmin:1.0";

    public static CollaborationAdmin narrow(org.omg.CORBA.Object obj)
    {
        if (obj == null)
            return null;
        if (obj instanceof CollaborationAdmin)
            return (CollaborationAdmin) obj;
        throw new org.omg.CORBA.BAD_PARAM("not a " + ID);
    }
}
