/* Stand-in for the repository server's CORBA interface (IDL module EOM): helper of VersionableContent. */

package EOM;

public abstract class VersionableContentHelper
{
    private static final String ID = "IDL:EOM/VersionableContent:1.0";

    public static VersionableContent narrow(org.omg.CORBA.Object obj)
    {
        if (obj == null)
            return null;
        if (obj instanceof VersionableContent)
            return (VersionableContent) obj;
        throw new org.omg.CORBA.BAD_PARAM("not a " + ID);
    }
}
