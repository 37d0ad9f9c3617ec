/* Stand-in for the repository server's CORBA interface (IDL module EOM): struct ContentItem. */

package EOM;

public final class ContentItem implements org.omg.CORBA.portable.IDLEntity
{
    public byte[] content;

    public ContentItem(byte[] content)
    {
        this.content = content;
    }
}
