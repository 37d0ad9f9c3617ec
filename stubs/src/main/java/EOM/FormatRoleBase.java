/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface FormatRoleBase. */

package EOM;

public interface FormatRoleBase extends Role, Format
{
    int get_modification_time()
        throws PermissionDenied, RepositoryError;
}
