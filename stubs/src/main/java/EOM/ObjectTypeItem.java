/* Stand-in for the repository server's CORBA interface (IDL module EOM): struct ObjectTypeItem. */

package EOM;

public final class ObjectTypeItem implements org.omg.CORBA.portable.IDLEntity
{
    public ObjectTypeInfo object_type_info;

    public ObjectTypeItem(ObjectTypeInfo object_type_info)
    {
        this.object_type_info = object_type_info;
    }
}
