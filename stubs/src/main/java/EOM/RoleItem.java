/* Stand-in for the repository server's CORBA interface (IDL module EOM): struct RoleItem. */

package EOM;

public final class RoleItem implements org.omg.CORBA.portable.IDLEntity
{
    public Role reference;
    public String name;

    public RoleItem(Role reference, String name)
    {
        this.reference = reference;
        this.name = name;
    }
}
