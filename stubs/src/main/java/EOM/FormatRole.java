/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface FormatRole. */

package EOM;

public interface FormatRole extends FormatRoleBase
{
}
