/* Stand-in for the repository server's CORBA interface (IDL module EOM): helper of RelationshipAdmin. */

package EOM;

public abstract class RelationshipAdminHelper
{
    private static final String ID = "IDL:EOM/RelationshipAdmin:1.0";

    public static RelationshipAdmin narrow(org.omg.CORBA.Object obj)
    {
        if (obj == null)
            return null;
        if (obj instanceof RelationshipAdmin)
            return (RelationshipAdmin) obj;
        throw new org.omg.CORBA.BAD_PARAM("not a " + ID);
    }
}
