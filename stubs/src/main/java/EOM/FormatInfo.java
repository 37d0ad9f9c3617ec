/* Stand-in for the repository server's CORBA interface (IDL module EOM): struct FormatInfo. */

package EOM;

public final class FormatInfo implements org.omg.CORBA.portable.IDLEntity
{
    public String type;
    public int size;
    public String attributes;
    public String location_uri;

    public FormatInfo(String type, int size, String attributes, String location_uri)
    {
        this.type = type;
        this.size = size;
        this.attributes = attributes;
        this.location_uri = location_uri;
    }
}
