/* Stand-in for the repository server's CORBA interface (IDL module EOM): struct MessageHeader. */

package EOM;

public final class MessageHeader implements org.omg.CORBA.portable.IDLEntity
{
    public String[] to;
    public String[] cc;
    public String[] bcc;
    public String subject;
    public MessagePriority priority;
    public boolean receipt_requested;

    /**
     * Unlike IDL-generated structs, this stub lacks a no-argument constructor.
     */
    public MessageHeader(String[] to, String[] cc, String[] bcc, String subject, MessagePriority priority, boolean receipt_requested)
    {
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
        this.subject = subject;
        this.priority = priority;
        this.receipt_requested = receipt_requested;
    }
}
