/* Stand-in for the repository server's CORBA interface (IDL module EOM): struct ObjectInfo. */

package EOM;

public final class ObjectInfo implements org.omg.CORBA.portable.IDLEntity
{
    public PState pstate;
    public String name;
    public String type;
    public int size;
    public int created;
    public int modified;
    public String creator;
    public String locker;
    public int locked;
    public String description;
    public String attributes;
    public String system_attributes;
    public String usage_tickets;
    public String status;

    /**
     * Only this all-fields constructor exists here, whereas IDL-to-Java struct classes also have a
     * public no-argument constructor.
     */
    public ObjectInfo(PState pstate, String name, String type, int size, int created, int modified, String creator, String locker, int locked, String description, String attributes, String system_attributes, String usage_tickets, String status)
    {
        this.pstate = pstate;
        this.name = name;
        this.type = type;
        this.size = size;
        this.created = created;
        this.modified = modified;
        this.creator = creator;
        this.locker = locker;
        this.locked = locked;
        this.description = description;
        this.attributes = attributes;
        this.system_attributes = system_attributes;
        this.usage_tickets = usage_tickets;
        this.status = status;
    }
}
