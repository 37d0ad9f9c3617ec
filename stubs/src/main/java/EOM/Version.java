/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface Version. */

package EOM;

public interface Version extends _Object, ReadFormat, Content
{
    FormatItem[] list_formats()
        throws PermissionDenied, RepositoryError;
}
