/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface Correlation. */

package EOM;

public interface Correlation extends _Object
{
    void set_description(String description)
        throws ObjectLocked, PermissionDenied, RepositoryError;
}
