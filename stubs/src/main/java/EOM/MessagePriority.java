/* Stand-in for the repository server's CORBA interface (IDL module EOM): enum MessagePriority (the one value the callers pass). */

package EOM;

public final class MessagePriority implements org.omg.CORBA.portable.IDLEntity
{
    public static final MessagePriority MAIL_PRIORITY_NORMAL = new MessagePriority();

    private MessagePriority()
    {
    }
}
