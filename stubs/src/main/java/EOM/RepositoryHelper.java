/* Stand-in for the repository server's CORBA interface (IDL module EOM): helper of Repository. */

package EOM;

public abstract class RepositoryHelper
{
    private static final String ID = "IDL:EOM/Repository:1.0";

    public static Repository narrow(org.omg.CORBA.Object obj)
    {
        if (obj == null)
            return null;
        if (obj instanceof Repository)
            return (Repository) obj;
        throw new org.omg.CORBA.BAD_PARAM("not a " + ID);
    }
}
