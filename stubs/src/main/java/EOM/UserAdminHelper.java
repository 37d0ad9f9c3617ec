/* Stand-in for the repository server's CORBA interface (IDL module EOM): helper of UserAdmin. */

package EOM;

public abstract class UserAdminHelper
{
    private static final String ID = "IDL:EOM/UserAdmin:1.0";

    public static UserAdmin narrow(org.omg.CORBA.Object obj)
    {
        if (obj == null)
            return null;
        if (obj instanceof UserAdmin)
            return (UserAdmin) obj;
        throw new org.omg.CORBA.BAD_PARAM("not a " + ID);
    }
}
