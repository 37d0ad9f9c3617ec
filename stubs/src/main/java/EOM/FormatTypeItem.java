/* Stand-in for the repository server's CORBA interface (IDL module EOM): struct FormatTypeItem. */

package EOM;

public final class FormatTypeItem implements org.omg.CORBA.portable.IDLEntity
{
    public FormatTypeInfo format_type_info;

    public FormatTypeItem(FormatTypeInfo format_type_info)
    {
        this.format_type_info = format_type_info;
    }
}
