/* Stand-in for the repository server's CORBA interface (IDL module EOM): helper of FileSystemAdmin. */

package EOM;

public abstract class FileSystemAdminHelper
{
    private static final String ID = "IDL:EOM/FileSystemAdmin:1.0";

    public static FileSystemAdmin narrow(org.omg.CORBA.Object obj)
    {
        if (obj == null)
            return null;
        if (obj instanceof FileSystemAdmin)
            return (FileSystemAdmin) obj;
        throw new org.omg.CORBA.BAD_PARAM("not a " + ID);
    }
}
