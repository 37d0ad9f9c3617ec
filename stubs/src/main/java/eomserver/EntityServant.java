/*
 * Stand-in for the repository server: the servant of a repository entity (EOM._Object), and the
 * small entity kinds (correlation, mail, user, group/team, task) as nested classes.
 */
package eomserver;

import org.omg.CORBA.OBJECT_NOT_EXIST;

import EOM.InvalidTicketData;
import EOM.ObjectLocked;
import EOM.ObjectLockedByMe;
import EOM.ObjectNotLocked;
import EOM.Permission;
import EOM.PermissionDenied;
import EOM.PrincipalNameEx;
import EOM.RepositoryError;
import EOM.Role;
import EOM.TaskInfo;
import EOM.TaskStatus;
import EOM.TicketNotFound;

public class EntityServant extends Servant implements EOM._Object
{
	final Store.Entity e;

	EntityServant(Store st, Store.Sess sess, Store.Entity e)
	{
		super(st, sess);
		this.e = e;
	}

	static EntityServant create(Store st, Store.Sess s, Store.Entity e)
	{
		switch (e.kind)
		{
		case Store.FOLDER:
			return new FolderServant(st, s, e);
		case Store.FILE:
			return st.isA(e.type, "EOM::Query") ? new FileServant.QueryFile(st, s, e) : new FileServant(st, s, e);
		case Store.VERSION:
			return new VersionServant(st, s, e);
		case Store.CORRELATION:
			return new Correlation(st, s, e);
		case Store.MAIL:
			return new Mail(st, s, e);
		case Store.USER:
			return new User(st, s, e);
		case Store.GROUP:
		case Store.TEAM:
			return new Group(st, s, e);
		case Store.TASK:
			return new Task(st, s, e);
		default:
			return new EntityServant(st, s, e);
		}
	}

	/** The entity, after checking the session and that the entity still exists. */
	Store.Entity live()
	{
		check();
		if (e.destroyed)
			throw new OBJECT_NOT_EXIST("object " + e.id + " destroyed");
		return e;
	}

	public EOM.ObjectInfo get_object_info() throws PermissionDenied, RepositoryError
	{
		return info(live());
	}

	public int get_size() throws PermissionDenied, RepositoryError
	{
		return live().size();
	}

	public String get_system_attributes() throws PermissionDenied, RepositoryError
	{
		return live().sysattrs;
	}

	public void set_system_attributes(String xml) throws ObjectLocked, PermissionDenied, RepositoryError
	{
		synchronized (st)
		{
			st.modify(sess, live());
			e.sysattrs = xml == null ? "" : xml;
		}
	}

	public String get_attributes() throws PermissionDenied, RepositoryError
	{
		return live().attributes;
	}

	public void set_attributes(String xml) throws ObjectLocked, PermissionDenied, RepositoryError
	{
		synchronized (st)
		{
			st.modify(sess, live());
			e.attributes = xml == null ? "" : xml;
		}
	}

	public void lock() throws ObjectLocked, ObjectLockedByMe, PermissionDenied, RepositoryError
	{
		st.lock(sess, live());
	}

	public void unlock() throws ObjectLocked, ObjectNotLocked, PermissionDenied, RepositoryError
	{
		st.unlock(sess, live());
	}

	public void destroy() throws ObjectLocked, PermissionDenied, RepositoryError
	{
		st.destroy(sess, live());
	}

	public Role get_role(String type, String name) throws PermissionDenied, RepositoryError
	{
		Store.Role r = st.getRole(live(), type, name);
		return r == null ? null : ref("role/" + r.id);
	}

	public Role obtain_role(String type, String name) throws ObjectLocked, PermissionDenied, RepositoryError
	{
		Store.Role r;
		synchronized (st)
		{
			r = st.getRole(live(), type, name);
			if (r == null)
			{
				st.checkWritable(sess, e);
				r = st.obtainRole(sess, e, type, name);
			}
		}
		return ref("role/" + r.id);
	}

	public String get_usage_tickets(String filter) throws PermissionDenied, RepositoryError
	{
		return st.tickets(live());
	}

	public int append_usage_ticket(String type, String data, int id)
			throws TicketNotFound, InvalidTicketData, PermissionDenied, RepositoryError
	{
		return st.appendTicket(sess, live(), type, data, id);
	}

	public Permission[] list_permissions() throws PermissionDenied, RepositoryError
	{
		synchronized (st)
		{
			Permission[] r = new Permission[live().perms.size()];
			for (int i = 0; i < r.length; i++)
			{
				Permission p = e.perms.get(i);
				r[i] = new Permission(p.allow, new PrincipalNameEx(p.principal.name, p.principal.is_group), p.mask,
						p.type);
			}
			return r;
		}
	}

	public void add_permission(Permission p) throws ObjectLocked, PermissionDenied, RepositoryError
	{
		if (p == null || p.principal == null)
			throw new RepositoryError("incomplete permission", 6);
		synchronized (st)
		{
			st.modify(sess, live());
			e.perms.add(new Permission(p.allow, new PrincipalNameEx(p.principal.name, p.principal.is_group), p.mask,
					p.type == null ? EOM.PermissionType.PERM_TYPE_OBJECT : p.type));
		}
	}

	public void prepare_modification() throws ObjectLocked, PermissionDenied, RepositoryError
	{
		synchronized (st)
		{
			st.checkWritable(sess, live());
			st.touch(sess, e);
		}
	}

	public String get_loid_string() throws PermissionDenied, RepositoryError
	{
		return Store.loidString(st.loid(live()));
	}

	public String get_uuid_string() throws PermissionDenied, RepositoryError
	{
		return Store.uuidString(live().uuid);
	}

	public String get_type_name() throws PermissionDenied, RepositoryError
	{
		return live().type;
	}

	public int get_modification_time() throws PermissionDenied, RepositoryError
	{
		return live().modified;
	}

	public String get_uri(String scheme) throws PermissionDenied, RepositoryError
	{
		live();
		if (e.isFolder() || e.isFile())
			return (scheme == null || scheme.length() == 0 ? "eomfs" : scheme) + ":" + st.pathString(e);
		return "eom:/loids/" + get_loid_string();
	}

	public void set_status(String status) throws ObjectLocked, PermissionDenied, RepositoryError
	{
		synchronized (st)
		{
			st.modify(sess, live());
			e.status = status == null ? "" : status;
		}
	}

	/** Nothing discards objects in the stand-in. */
	public boolean is_discarded()
	{
		live();
		return false;
	}

	// ------------------------------------------------------------ small entity kinds

	static class Correlation extends EntityServant implements EOM.Correlation
	{
		Correlation(Store st, Store.Sess s, Store.Entity e)
		{
			super(st, s, e);
		}

		public void set_description(String description) throws ObjectLocked, PermissionDenied, RepositoryError
		{
			synchronized (st)
			{
				st.modify(sess, live());
				e.description = description == null ? "" : description;
			}
		}
	}

	static class Mail extends EntityServant implements EOM.Mail
	{
		Mail(Store st, Store.Sess s, Store.Entity e)
		{
			super(st, s, e);
		}
	}

	static class User extends EntityServant implements EOM.User
	{
		User(Store st, Store.Sess s, Store.Entity e)
		{
			super(st, s, e);
		}

		public String get_name() throws PermissionDenied, RepositoryError
		{
			return live().name;
		}

		public String get_default_team() throws PermissionDenied, RepositoryError
		{
			return live().team;
		}
	}

	static class Group extends EntityServant implements EOM.Group
	{
		Group(Store st, Store.Sess s, Store.Entity e)
		{
			super(st, s, e);
		}
	}

	static class Task extends EntityServant implements EOM.Task
	{
		Task(Store st, Store.Sess s, Store.Entity e)
		{
			super(st, s, e);
		}

		public TaskInfo get_task_info() throws PermissionDenied, RepositoryError
		{
			return new TaskInfo(TaskStatus.from_int(live().taskStatus));
		}

		public void set_task_status(TaskStatus status) throws ObjectLocked, PermissionDenied, RepositoryError
		{
			synchronized (st)
			{
				st.modify(sess, live());
				e.taskStatus = status.value();
			}
		}
	}
}
