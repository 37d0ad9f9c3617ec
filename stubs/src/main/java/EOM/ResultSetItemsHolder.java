/* Stand-in for the repository server's CORBA interface (IDL module EOM): holder for ResultSetItem[]. */

package EOM;

public final class ResultSetItemsHolder
{
    public ResultSetItem[] value;
}
