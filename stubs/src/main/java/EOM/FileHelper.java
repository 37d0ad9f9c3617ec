/* Stand-in for the repository server's CORBA interface (IDL module EOM): helper of File. */

package EOM;

public abstract class FileHelper
{
    private static final String ID = "IDL:EOM/File:1.0";

    public static String id()
    {
        return ID;
    }

    public static File narrow(org.omg.CORBA.Object obj)
    {
        if (obj == null)
            return null;
        if (obj instanceof File)
            return (File) obj;
        throw new org.omg.CORBA.BAD_PARAM("not a " + ID);
    }
}
