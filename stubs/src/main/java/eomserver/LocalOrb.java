/*
 * Stand-in for the repository server: an in-process ORB. Reference strings are "IOR:" + hex of the
 * UTF-8 key "repo/sessionId/kind/entityId[/sub]", resolved through one JVM-wide registry
 * (Registry), so any instance of this ORB in the JVM reads what another one wrote.
 * "corbaname::<addr>#<binding path>" resolves a bound repository, "corbaloc:<addr>/<key>" a key.
 */
package eomserver;

import java.applet.Applet;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.Properties;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.portable.OutputStream;

public class LocalOrb extends ORB
{
	/**
	 * Ignores both arguments, so options passed to ORB.init have no effect, unlike a full ORB,
	 * which configures itself from them.
	 */
	protected void set_parameters(String[] args, Properties props)
	{
	}

	protected void set_parameters(Applet app, Properties props)
	{
	}

	public String object_to_string(org.omg.CORBA.Object obj)
	{
		// A full ORB turns any of its references into a CDR-encoded IOR; this one takes only Keyed
		// objects, and its strings mean nothing to another ORB.
		if (!(obj instanceof Keyed))
			throw new BAD_PARAM("not a reference of the local ORB");
		return "IOR:" + HexFormat.of().formatHex(((Keyed) obj).key().getBytes(StandardCharsets.UTF_8));
	}

	public org.omg.CORBA.Object string_to_object(String str)
	{
		if (str == null)
			throw new BAD_PARAM("null reference string");
		str = str.trim();
		if (str.startsWith("corbaname:"))
			return Registry.resolveName(str);
		if (str.startsWith("corbaloc:"))
		{
			// corbaloc:iiop:host:port/<key>: the address is ignored
			int i = str.indexOf('/');
			if (i < 0)
				throw new BAD_PARAM("bad reference string: " + str);
			return Registry.resolveKey(str.substring(i + 1));
		}
		if (!str.regionMatches(true, 0, "IOR:", 0, 4))
			throw new BAD_PARAM("bad reference string: " + str);
		byte[] b;
		try
		{
			b = HexFormat.of().parseHex(str, 4, str.length());
		}
		catch (IllegalArgumentException ex)
		{
			throw new BAD_PARAM("bad reference string: " + str);
		}
		return Registry.resolveKey(new String(b, StandardCharsets.UTF_8));
	}

	public String[] list_initial_services()
	{
		return new String[0];
	}

	/**
	 * Every name, NameService included, throws InvalidName here, whereas a configured ORB returns
	 * its initial services.
	 */
	public org.omg.CORBA.Object resolve_initial_references(String name) throws org.omg.CORBA.ORBPackage.InvalidName
	{
		throw new org.omg.CORBA.ORBPackage.InvalidName(name);
	}

	public void destroy()
	{
	}

	private static NO_IMPLEMENT no()
	{
		return new NO_IMPLEMENT("not offered by the local ORB");
	}

	public NVList create_list(int count) { throw no(); }
	public NamedValue create_named_value(String s, Any any, int flags) { throw no(); }
	public ExceptionList create_exception_list() { throw no(); }
	public ContextList create_context_list() { throw no(); }
	public org.omg.CORBA.Context get_default_context() { throw no(); }
	public Environment create_environment() { throw no(); }
	public OutputStream create_output_stream() { throw no(); }
	public void send_multiple_requests_oneway(Request[] req) { throw no(); }
	public void send_multiple_requests_deferred(Request[] req) { throw no(); }
	public boolean poll_next_response() { throw no(); }
	public Request get_next_response() { throw no(); }
	public TypeCode get_primitive_tc(TCKind tcKind) { throw no(); }
	public TypeCode create_struct_tc(String id, String name, StructMember[] members) { throw no(); }
	public TypeCode create_union_tc(String id, String name, TypeCode d, UnionMember[] members) { throw no(); }
	public TypeCode create_enum_tc(String id, String name, String[] members) { throw no(); }
	public TypeCode create_alias_tc(String id, String name, TypeCode original) { throw no(); }
	public TypeCode create_exception_tc(String id, String name, StructMember[] members) { throw no(); }
	public TypeCode create_interface_tc(String id, String name) { throw no(); }
	public TypeCode create_string_tc(int bound) { throw no(); }
	public TypeCode create_wstring_tc(int bound) { throw no(); }
	public TypeCode create_sequence_tc(int bound, TypeCode element) { throw no(); }
	public TypeCode create_recursive_sequence_tc(int bound, int offset) { throw no(); }
	public TypeCode create_array_tc(int length, TypeCode element) { throw no(); }
	public Any create_any() { throw no(); }
}
