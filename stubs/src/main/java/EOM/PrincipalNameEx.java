/* Stand-in for the repository server's CORBA interface (IDL module EOM): struct PrincipalNameEx. */

package EOM;

public final class PrincipalNameEx implements org.omg.CORBA.portable.IDLEntity
{
    public String name;
    public boolean is_group;

    public PrincipalNameEx(String name, boolean is_group)
    {
        this.name = name;
        this.is_group = is_group;
    }
}
