/* Stand-in for the repository server's CORBA interface (IDL module EOM): holder for CorrelationItemIterator. */

package EOM;

public final class CorrelationItemIteratorHolder
{
    public CorrelationItemIterator value;
}
