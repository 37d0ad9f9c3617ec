/* Stand-in for the repository server's CORBA interface (IDL module EOM): struct ResultSetItem. */

package EOM;

public final class ResultSetItem implements org.omg.CORBA.portable.IDLEntity
{
    public _Object reference;
    public ObjectInfo info;
    public String[] file_path;

    public ResultSetItem(_Object reference, ObjectInfo info, String[] file_path)
    {
        this.reference = reference;
        this.info = info;
        this.file_path = file_path;
    }
}
