/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface Group. */

package EOM;

public interface Group extends _Object
{
}
