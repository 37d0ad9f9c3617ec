/* Stand-in for the repository server's CORBA interface (IDL module EOM): helper of RepositoryAdmin. */

package EOM;

public abstract class RepositoryAdminHelper
{
    private static final String ID = "IDL:EOM/RepositoryAdmin:1.0";

    public static RepositoryAdmin narrow(org.omg.CORBA.Object obj)
    {
        if (obj == null)
            return null;
        if (obj instanceof RepositoryAdmin)
            return (RepositoryAdmin) obj;
        throw new org.omg.CORBA.BAD_PARAM("not a " + ID);
    }
}
