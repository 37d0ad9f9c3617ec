package beans;

import java.util.HashMap;

/**
 * A Content-Disposition header value of a form part: its disposition and parameters. name is
 * the file name when the part carries one, else the form field name.
 */
public class ContentDispositionHeader
{
	public String disposition;
	public String name;
	public HashMap parameters = new HashMap();

	public ContentDispositionHeader(String value)
	{
		String[] parts = HeaderParams.split(value);
		disposition = parts[0].trim().toLowerCase();
		HeaderParams.parse(parts, parameters);
		name = (String) parameters.get("filename");
		if (name == null)
			name = (String) parameters.get("name");
	}
}
