/* Stand-in for the repository server's CORBA interface (IDL module EOM): struct Permission. */

package EOM;

public final class Permission implements org.omg.CORBA.portable.IDLEntity
{
    public boolean allow;
    public PrincipalNameEx principal;
    public int mask;
    public PermissionType type;

    public Permission(boolean allow, PrincipalNameEx principal, int mask, PermissionType type)
    {
        this.allow = allow;
        this.principal = principal;
        this.mask = mask;
        this.type = type;
    }
}
