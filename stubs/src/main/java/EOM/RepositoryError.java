/* Stand-in for the repository server's CORBA interface (IDL module EOM): exception RepositoryError. */

package EOM;

public final class RepositoryError extends org.omg.CORBA.UserException
{
    public String message;
    public int err_code;

    public RepositoryError(String message, int err_code)
    {
        super("IDL:EOM/RepositoryError:1.0" + " " + message);
        this.message = message;
        this.err_code = err_code;
    }
}
