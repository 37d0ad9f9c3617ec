/* Stand-in for the repository server's CORBA interface (IDL module EOM): struct ObjectRoleExItem. */

package EOM;

public final class ObjectRoleExItem implements org.omg.CORBA.portable.IDLEntity
{
    public RoleItem source_role_item;
    public RoleItem role_item;
    public ObjectItem object_item;

    public ObjectRoleExItem(RoleItem source_role_item, RoleItem role_item, ObjectItem object_item)
    {
        this.source_role_item = source_role_item;
        this.role_item = role_item;
        this.object_item = object_item;
    }
}
