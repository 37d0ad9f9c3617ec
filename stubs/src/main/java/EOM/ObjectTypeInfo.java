/* Stand-in for the repository server's CORBA interface (IDL module EOM): struct ObjectTypeInfo. */

package EOM;

public final class ObjectTypeInfo implements org.omg.CORBA.portable.IDLEntity
{
    public String name;

    public ObjectTypeInfo(String name)
    {
        this.name = name;
    }
}
