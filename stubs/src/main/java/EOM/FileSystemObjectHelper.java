/* Stand-in for the repository server's CORBA interface (IDL module EOM): helper of FileSystemObject. */

package EOM;

public abstract class FileSystemObjectHelper
{
    private static final String ID = "IDL:EOM/FileSystemObject:1.0";

    public static String id()
    {
        return ID;
    }

    public static FileSystemObject narrow(org.omg.CORBA.Object obj)
    {
        if (obj == null)
            return null;
        if (obj instanceof FileSystemObject)
            return (FileSystemObject) obj;
        throw new org.omg.CORBA.BAD_PARAM("not a " + ID);
    }
}
