/* Stand-in for the repository server's CORBA interface (IDL module EOM): holder for ObjectRoleExItemIterator. */

package EOM;

public final class ObjectRoleExItemIteratorHolder
{
    public ObjectRoleExItemIterator value;
}
