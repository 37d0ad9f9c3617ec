/* Stand-in for the repository server's CORBA interface (IDL module EOM): helper of ReadFormat. */

package EOM;

public abstract class ReadFormatHelper
{
    private static final String ID = "IDL:EOM/ReadFormat:1.0";

    public static String id()
    {
        return ID;
    }

    public static ReadFormat narrow(org.omg.CORBA.Object obj)
    {
        if (obj == null)
            return null;
        if (obj instanceof ReadFormat)
            return (ReadFormat) obj;
        throw new org.omg.CORBA.BAD_PARAM("not a " + ID);
    }
}
