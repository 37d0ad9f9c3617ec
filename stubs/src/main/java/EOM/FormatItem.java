/* Stand-in for the repository server's CORBA interface (IDL module EOM): struct FormatItem. */

package EOM;

public final class FormatItem implements org.omg.CORBA.portable.IDLEntity
{
    public FormatInfo format_info;
    public Format reference;

    public FormatItem(FormatInfo format_info, Format reference)
    {
        this.format_info = format_info;
        this.reference = reference;
    }
}
