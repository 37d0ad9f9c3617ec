/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface Mail. */

package EOM;

public interface Mail extends _Object
{
}
