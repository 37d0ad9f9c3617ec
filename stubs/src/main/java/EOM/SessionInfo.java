/* Stand-in for the repository server's CORBA interface (IDL module EOM): struct SessionInfo. */

package EOM;

public final class SessionInfo implements org.omg.CORBA.portable.IDLEntity
{
    public String application_name;
    public String computer_name;
    public boolean transaction_active;

    public SessionInfo(String application_name, String computer_name, boolean transaction_active)
    {
        this.application_name = application_name;
        this.computer_name = computer_name;
        this.transaction_active = transaction_active;
    }
}
