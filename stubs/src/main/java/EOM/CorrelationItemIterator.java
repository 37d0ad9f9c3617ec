/* Stand-in for the repository server's CORBA interface (IDL module EOM): interface CorrelationItemIterator. */

package EOM;

public interface CorrelationItemIterator extends org.omg.CORBA.Object
{
    void destroy();
}
