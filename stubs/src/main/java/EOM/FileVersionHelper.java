/* Stand-in for the repository server's CORBA interface (IDL module EOM): helper of FileVersion. */

package EOM;

public abstract class FileVersionHelper
{
    private static final String ID = "IDL:EOM/FileVersion:1.0";

    public static FileVersion narrow(org.omg.CORBA.Object obj)
    {
        if (obj == null)
            return null;
        if (obj instanceof FileVersion)
            return (FileVersion) obj;
        throw new org.omg.CORBA.BAD_PARAM("not a " + ID);
    }
}
