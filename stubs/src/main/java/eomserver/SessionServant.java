/*
 * Stand-in for the repository server: the servant of a session (EOM.Session): services,
 * client info, messages, transactions, release; "here_i_am" (only by dynamic invocation).
 */
package eomserver;

import org.omg.CORBA.OBJECT_NOT_EXIST;

import EOM.PermissionDenied;
import EOM.RepositoryError;
import EOM.Session;
import EOM.User;

class SessionServant extends Servant implements EOM.Session
{
	SessionServant(Store st, Store.Sess s)
	{
		super(st, s);
	}

	/** The reference of session s. */
	static Session of(Store st, Store.Sess s)
	{
		return (Session) Registry.get(st, s, "session/" + s.id);
	}

	private Store.Sess s()
	{
		check();
		sess.modified = Store.now();
		return sess;
	}

	void invoke(String operation)
	{
		if (operation.equals("here_i_am"))
			s();
		else
			super.invoke(operation);
	}

	public Session copy() throws PermissionDenied, RepositoryError
	{
		Store.Sess n = st.newSession(s().user);
		n.host = sess.host;
		n.app = sess.app;
		return of(st, n);
	}

	public User myself() throws PermissionDenied, RepositoryError
	{
		return ref(s().user);
	}

	public org.omg.CORBA.Object resolve_initial_references(String name) throws PermissionDenied, RepositoryError
	{
		s();
		if ("Repository".equals(name))
			return Registry.get(st, null, "repository/" + st.name);
		try
		{
			return ref("admin/" + name);
		}
		catch (OBJECT_NOT_EXIST ex)
		{
			throw new RepositoryError("unknown service " + name, 9);
		}
	}

	public void set_client_info(String computer_name, String application_name)
			throws PermissionDenied, RepositoryError
	{
		s().host = computer_name == null ? "" : computer_name;
		sess.app = application_name == null ? "" : application_name;
	}

	public void set_message(String message) throws PermissionDenied, RepositoryError
	{
		s().message = message == null ? "" : message;
	}

	public void begin_transaction() throws PermissionDenied, RepositoryError
	{
		st.begin(s());
	}

	public void commit_transaction() throws PermissionDenied, RepositoryError
	{
		st.commit(s());
	}

	public void rollback_transaction() throws PermissionDenied, RepositoryError
	{
		st.rollback(s());
	}

	public void destroy()
	{
		if (!sess.alive)
			return;
		st.destroySession(sess);
		Registry.dropSession(st, sess);
	}

	public String get_uri(String name)
	{
		return "eomsessionapp".equals(name) ? s().app : "";
	}
}
