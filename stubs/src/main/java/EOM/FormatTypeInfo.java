/* Stand-in for the repository server's CORBA interface (IDL module EOM): struct FormatTypeInfo. */

package EOM;

public final class FormatTypeInfo implements org.omg.CORBA.portable.IDLEntity
{
    public String name;
    public String alias;
    public String mime_type;

    public FormatTypeInfo(String name, String alias, String mime_type)
    {
        this.name = name;
        this.alias = alias;
        this.mime_type = mime_type;
    }
}
