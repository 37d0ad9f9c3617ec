/* Stand-in for the repository server's CORBA interface (IDL module EOM): struct VersionItem. */

package EOM;

public final class VersionItem implements org.omg.CORBA.portable.IDLEntity
{
    public Version reference;
    public ObjectInfo info;

    public VersionItem(Version reference, ObjectInfo info)
    {
        this.reference = reference;
        this.info = info;
    }
}
