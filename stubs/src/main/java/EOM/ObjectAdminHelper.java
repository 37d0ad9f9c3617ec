/* Stand-in for the repository server's CORBA interface (IDL module EOM): helper of ObjectAdmin. */

package EOM;

public abstract class ObjectAdminHelper
{
    private static final String ID = "IDL:EOM/ObjectAdmin:1.0";

    public static ObjectAdmin narrow(org.omg.CORBA.Object obj)
    {
        if (obj == null)
            return null;
        if (obj instanceof ObjectAdmin)
            return (ObjectAdmin) obj;
        throw new org.omg.CORBA.BAD_PARAM("not a " + ID);
    }
}
