/* Stand-in for the repository server's CORBA interface (IDL module EOM): enum MessagePriority. */

package EOM;

public class MessagePriority implements org.omg.CORBA.portable.IDLEntity
{
    private static final MessagePriority[] values = new MessagePriority[1];

    public static final int _MAIL_PRIORITY_NORMAL = 0;
    public static final MessagePriority MAIL_PRIORITY_NORMAL = new MessagePriority(_MAIL_PRIORITY_NORMAL);

    private final int value;

    protected MessagePriority(int value)
    {
        this.value = value;
        values[value] = this;
    }

    public int value()
    {
        return value;
    }

    public static MessagePriority from_int(int value)
    {
        if (value < 0 || value >= values.length)
            throw new org.omg.CORBA.BAD_PARAM("MessagePriority: " + value);
        return values[value];
    }
}
