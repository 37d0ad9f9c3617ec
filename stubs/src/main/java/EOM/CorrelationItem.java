/* Stand-in for the repository server's CORBA interface (IDL module EOM): struct CorrelationItem. */

package EOM;

public final class CorrelationItem implements org.omg.CORBA.portable.IDLEntity
{
    public ObjectRoleExItem correlation_info;
    public Correlation reference;
    public ObjectInfo info;

    public CorrelationItem(ObjectRoleExItem correlation_info, Correlation reference, ObjectInfo info)
    {
        this.correlation_info = correlation_info;
        this.reference = reference;
        this.info = info;
    }
}
