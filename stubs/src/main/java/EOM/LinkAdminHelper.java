/* Stand-in for the repository server's CORBA interface (IDL module EOM): helper of LinkAdmin. */

package EOM;

public abstract class LinkAdminHelper
{
    private static final String ID = "IDL:EOM/LinkAdmin:1.0";

    public static LinkAdmin narrow(org.omg.CORBA.Object obj)
    {
        if (obj == null)
            return null;
        if (obj instanceof LinkAdmin)
            return (LinkAdmin) obj;
        throw new org.omg.CORBA.BAD_PARAM("not a " + ID);
    }
}
