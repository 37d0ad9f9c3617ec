/* Stand-in for the repository server: the servant of a bound repository (EOM.Repository): login and properties. */
package eomserver;

import EOM.PermissionDenied;
import EOM.RepositoryError;
import EOM.Session;

class RepositoryServant extends Servant implements EOM.Repository
{
	RepositoryServant(Store st)
	{
		super(st, null);
	}

	static String property(Store st, String name) throws RepositoryError
	{
		switch (name == null ? "" : name)
		{
		case "System/RepositoryId":
			return st.name;
		case "System/DatabaseId":
			return String.valueOf(st.dbId);
		case "System/Version":
			return "1.0";
		case "System/Name":
			return st.name;
		case "System/BaseURI":
			return System.getProperty("eom.baseUri", "http://localhost:8080");
		default:
			throw new RepositoryError("unknown property " + name, 8);
		}
	}

	public String get_property(String name) throws RepositoryError
	{
		return property(st, name);
	}

	public Session login(String user, String password) throws PermissionDenied, RepositoryError
	{
		return SessionServant.of(st, st.login(user, password));
	}

	public Session login_as(String user) throws PermissionDenied, RepositoryError
	{
		return SessionServant.of(st, st.loginAs(user));
	}
}
