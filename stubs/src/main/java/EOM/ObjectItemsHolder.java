/* Stand-in for the repository server's CORBA interface (IDL module EOM): holder for ObjectItem[]. */

package EOM;

public final class ObjectItemsHolder
{
    public ObjectItem[] value;
}
