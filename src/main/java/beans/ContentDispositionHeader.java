package beans;

import java.util.HashMap;

/**
 * A Content-Disposition header value of a form part: name is the file name when the part carries
 * one, else the form field name.
 */
public class ContentDispositionHeader
{
	public String name;

	public ContentDispositionHeader(String value)
	{
		HashMap parameters = new HashMap();
		HeaderParams.parse(value, parameters);
		name = (String) parameters.get("filename");
		if (name == null)
			name = (String) parameters.get("name");
	}
}
