/* Stand-in for the repository server's CORBA interface (IDL module EOM): holder for ResultSetItemIterator. */

package EOM;

public final class ResultSetItemIteratorHolder
{
    public ResultSetItemIterator value;
}
