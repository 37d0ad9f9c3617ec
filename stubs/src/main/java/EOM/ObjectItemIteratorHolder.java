/* Stand-in for the repository server's CORBA interface (IDL module EOM): holder for ObjectItemIterator. */

package EOM;

public final class ObjectItemIteratorHolder
{
    public ObjectItemIterator value;
}
