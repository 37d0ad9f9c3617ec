/* Stand-in for the repository server's CORBA interface (IDL module EOM): helper of Query. */

package EOM;

public abstract class QueryHelper
{
    private static final String ID = "IDL:EOM/Query:1.0";

    public static Query narrow(org.omg.CORBA.Object obj)
    {
        if (obj == null)
            return null;
        if (obj instanceof Query)
            return (Query) obj;
        throw new org.omg.CORBA.BAD_PARAM("not a " + ID);
    }
}
