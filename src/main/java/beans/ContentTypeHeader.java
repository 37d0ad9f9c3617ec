package beans;

import java.util.HashMap;

/**
 * A Content-Type header value: type "/" subtype, then ";"-separated name=value parameters
 * (names in lower case, quotes removed).
 */
public class ContentTypeHeader
{
	public String type;
	public String subtype;
	public HashMap parameters = new HashMap();

	public ContentTypeHeader(String value)
	{
		String t = HeaderParams.parse(value, parameters).trim().toLowerCase();
		int slash = t.indexOf('/');
		if (slash >= 0)
		{
			type = t.substring(0, slash).trim();
			subtype = t.substring(slash + 1).trim();
		}
		else
			type = t;
	}
}
