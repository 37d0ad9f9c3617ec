/* Stand-in for the repository server's CORBA interface (IDL module EOM): enum PermissionType (the one value the callers pass). */

package EOM;

public final class PermissionType implements org.omg.CORBA.portable.IDLEntity
{
    public static final PermissionType PERM_TYPE_OBJECT = new PermissionType();

    private PermissionType()
    {
    }
}
