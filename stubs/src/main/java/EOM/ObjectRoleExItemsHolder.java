/* Stand-in for the repository server's CORBA interface (IDL module EOM): holder for ObjectRoleExItem[]. */

package EOM;

public final class ObjectRoleExItemsHolder
{
    public ObjectRoleExItem[] value;
}
