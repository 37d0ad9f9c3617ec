/* Stand-in for the repository server's CORBA interface (IDL module EOM): helper of ObjectTypeAdmin. */

package EOM;

public abstract class ObjectTypeAdminHelper
{
    private static final String ID = "IDL:EOM/ObjectTypeAdmin:1.0";

    public static ObjectTypeAdmin narrow(org.omg.CORBA.Object obj)
    {
        if (obj == null)
            return null;
        if (obj instanceof ObjectTypeAdmin)
            return (ObjectTypeAdmin) obj;
        throw new org.omg.CORBA.BAD_PARAM("not a " + ID);
    }
}
