/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface Query. */

package EOM;

public interface Query extends _Object
{
}
