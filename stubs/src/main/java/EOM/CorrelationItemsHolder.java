/* Stand-in for the repository server's CORBA interface (IDL module EOM): holder for CorrelationItem[]. */

package EOM;

public final class CorrelationItemsHolder
{
    public CorrelationItem[] value;
}
