/* Stand-in for the repository server's CORBA interface (IDL module EOM): struct ObjectItem. */

package EOM;

public final class ObjectItem implements org.omg.CORBA.portable.IDLEntity
{
    public _Object reference;
    public ObjectInfo info;

    public ObjectItem(_Object reference, ObjectInfo info)
    {
        this.reference = reference;
        this.info = info;
    }
}
