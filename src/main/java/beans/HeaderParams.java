package beans;

import java.util.ArrayList;
import java.util.Map;

/**
 * Splits a MIME header value at the semicolons outside quotes and reads its name=value
 * parameters.
 */
class HeaderParams
{
	static String[] split(String value)
	{
		ArrayList parts = new ArrayList();
		StringBuffer sb = new StringBuffer();
		boolean quoted = false;
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == '"')
				quoted = !quoted;
			if (c == ';' && !quoted)
			{
				parts.add(sb.toString());
				sb.setLength(0);
			}
			else
				sb.append(c);
		}
		parts.add(sb.toString());
		return (String[]) parts.toArray(new String[parts.size()]);
	}

	/**
	 * Puts the parameters of value into params (names in lower case, quotes removed) and returns
	 * the part before them, untrimmed.
	 */
	static String parse(String value, Map params)
	{
		String[] parts = split(value);
		for (int i = 1; i < parts.length; i++)
		{
			String p = parts[i].trim();
			int eq = p.indexOf('=');
			if (eq <= 0)
				continue;
			String v = p.substring(eq + 1).trim();
			if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\""))
				v = v.substring(1, v.length() - 1);
			params.put(p.substring(0, eq).trim().toLowerCase(), v);
		}
		return parts[0];
	}
}
