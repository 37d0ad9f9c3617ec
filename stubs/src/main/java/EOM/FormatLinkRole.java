/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface FormatLinkRole. */

package EOM;

public interface FormatLinkRole extends FormatRoleBase, RelationshipRole
{
}
