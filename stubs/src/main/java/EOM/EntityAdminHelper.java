/* Stand-in for the repository server's CORBA interface (IDL module EOM): helper of EntityAdmin. */

package EOM;

public abstract class EntityAdminHelper
{
    private static final String ID = "IDL:EOM/EntityAdmin:1.0";

    public static EntityAdmin narrow(org.omg.CORBA.Object obj)
    {
        if (obj == null)
            return null;
        if (obj instanceof EntityAdmin)
            return (EntityAdmin) obj;
        throw new org.omg.CORBA.BAD_PARAM("not a " + ID);
    }
}
