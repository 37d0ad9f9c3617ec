/* Stand-in for the repository server's CORBA interface (IDL module EOM): struct PState. */

package EOM;

public final class PState implements org.omg.CORBA.portable.IDLEntity
{
    public byte[] loid;
    public byte[] uuid;

    public PState(byte[] loid, byte[] uuid)
    {
        this.loid = loid;
        this.uuid = uuid;
    }
}
