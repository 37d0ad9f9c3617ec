/*
 * Stand-in for the repository server: the dynamic invocation of "here_i_am" on a session
 * (Object._request). send_deferred runs the call at once; its exception, if any, is kept in env().
 */
package eomserver;

import org.omg.CORBA.Any;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.TypeCode;

public class LocalRequest extends Request
{
	private final Servant target;
	private final String operation;
	private final Env env = new Env();
	private boolean done;

	static class Env extends Environment
	{
		private Exception ex;

		public Exception exception()
		{
			return ex;
		}

		public void exception(Exception e)
		{
			ex = e;
		}

		public void clear()
		{
			ex = null;
		}
	}

	LocalRequest(Servant target, String operation)
	{
		this.target = target;
		this.operation = operation;
	}

	public org.omg.CORBA.Object target()
	{
		return target;
	}

	public String operation()
	{
		return operation;
	}

	public Environment env()
	{
		return env;
	}

	public void invoke()
	{
		env.clear();
		try
		{
			target.invoke(operation);
		}
		catch (Exception ex)
		{
			env.exception(ex);
		}
		done = true;
	}

	public void send_oneway()
	{
		// Unlike a CORBA oneway request, which returns without waiting, this runs the call to the
		// end and keeps its exception in env().
		invoke();
	}

	public void send_deferred()
	{
		invoke();
	}

	public boolean poll_response()
	{
		return done;
	}

	public void get_response()
	{
		if (!done)
			invoke();
	}

	private static NO_IMPLEMENT no()
	{
		return new NO_IMPLEMENT("not offered by the local ORB");
	}

	/**
	 * These throw, where a full Request gives its argument lists and result.
	 */
	public NVList arguments() { throw no(); }
	public NamedValue result() { throw no(); }
	public ExceptionList exceptions() { throw no(); }
	public ContextList contexts() { throw no(); }
	public Context ctx() { throw no(); }
	public void ctx(Context c) { throw no(); }
	public Any add_in_arg() { throw no(); }
	public Any add_named_in_arg(String name) { throw no(); }
	public Any add_inout_arg() { throw no(); }
	public Any add_named_inout_arg(String name) { throw no(); }
	public Any add_out_arg() { throw no(); }
	public Any add_named_out_arg(String name) { throw no(); }
	public void set_return_type(TypeCode tc) { throw no(); }
	public Any return_value() { throw no(); }
}
