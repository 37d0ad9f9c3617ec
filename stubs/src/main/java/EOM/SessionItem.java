/* Stand-in for the repository server's CORBA interface (IDL module EOM): struct SessionItem. */

package EOM;

public final class SessionItem implements org.omg.CORBA.portable.IDLEntity
{
    public ObjectInfo info;
    public SessionInfo session_info;

    public SessionItem(ObjectInfo info, SessionInfo session_info)
    {
        this.info = info;
        this.session_info = session_info;
    }
}
