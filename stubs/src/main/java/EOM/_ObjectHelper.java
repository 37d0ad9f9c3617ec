/* Stand-in for the repository server's CORBA interface (IDL module EOM): helper of _Object. */

package EOM;

public abstract class _ObjectHelper
{
    private static final String ID = "IDL:EOM/_Object:1.0";

    public static _Object narrow(org.omg.CORBA.Object obj)
    {
        if (obj == null)
            return null;
        if (obj instanceof _Object)
            return (_Object) obj;
        throw new org.omg.CORBA.BAD_PARAM("not a " + ID);
    }
}
