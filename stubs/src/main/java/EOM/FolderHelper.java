/* Stand-in for the repository server's CORBA interface (IDL module EOM): helper of Folder. */

package EOM;

public abstract class FolderHelper
{
    private static final String ID = "IDL:EOM/Folder:1.0";

    public static String id()
    {
        return ID;
    }

    public static Folder narrow(org.omg.CORBA.Object obj)
    {
        if (obj == null)
            return null;
        if (obj instanceof Folder)
            return (Folder) obj;
        throw new org.omg.CORBA.BAD_PARAM("not a " + ID);
    }
}
