/* Stand-in for the repository server's CORBA interface (IDL module EOM): helper of RelationshipRole. */

package EOM;

public abstract class RelationshipRoleHelper
{
    private static final String ID = "IDL:EOM/RelationshipRole:1.0";

    public static RelationshipRole narrow(org.omg.CORBA.Object obj)
    {
        if (obj == null)
            return null;
        if (obj instanceof RelationshipRole)
            return (RelationshipRole) obj;
        throw new org.omg.CORBA.BAD_PARAM("not a " + ID);
    }
}
