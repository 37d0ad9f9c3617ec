/* Stand-in for the repository server's CORBA interface (IDL module EOM): enum PermissionType. */

package EOM;

public class PermissionType implements org.omg.CORBA.portable.IDLEntity
{
    private static final PermissionType[] values = new PermissionType[1];

    public static final int _PERM_TYPE_OBJECT = 0;
    public static final PermissionType PERM_TYPE_OBJECT = new PermissionType(_PERM_TYPE_OBJECT);

    private final int value;

    protected PermissionType(int value)
    {
        this.value = value;
        values[value] = this;
    }

    public int value()
    {
        return value;
    }

    public static PermissionType from_int(int value)
    {
        if (value < 0 || value >= values.length)
            throw new org.omg.CORBA.BAD_PARAM("PermissionType: " + value);
        return values[value];
    }
}
