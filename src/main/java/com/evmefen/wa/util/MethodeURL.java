package com.evmefen.wa.util;

/**
 * A link to a repository object: a URI whose path is the object's repository path, optionally
 * with the object's uuid in the query parameter "uuid" and a format alias in "fa" (the parameter
 * the access servlet reads, e.g. "lowres"). Links with a scheme or an authority point outside the
 * repository; "eom://" + path is the repository's own form.
 */
public class MethodeURL extends URI {

	public static final String UUID_PARAM = "uuid";
	public static final String FORMAT_ALIAS_PARAM = "fa";
	public static final String LOWRES_FORMAT_ALIAS = "lowres";

	public MethodeURL() {
	}

	public MethodeURL(String s) {
		super(s);
	}

	public MethodeURL(URI u) {
		super(u);
	}

	protected URI newInstance() {
		return new MethodeURL();
	}

	public boolean hasScheme() {
		return scheme != null && scheme.length() > 0;
	}

	/** True when there is a non-empty authority ("eom:///a/b" has an empty one). */
	public boolean hasAuthority() {
		return authority != null && authority.length() > 0;
	}

	/** True for the repository's own scheme, "eom". */
	public boolean isEomScheme() {
		return "eom".equalsIgnoreCase(scheme);
	}

	public void setUuid(String uuid) {
		setQueryParam(UUID_PARAM, uuid);
	}

	/** The uuid the link names, null when it has none. */
	public String getUuid() {
		return param(UUID_PARAM);
	}

	/** Makes the link point to the low-resolution format of its object. */
	public void setLowresFormatAlias() {
		setQueryParam(FORMAT_ALIAS_PARAM, LOWRES_FORMAT_ALIAS);
	}

	private String param(String name) {
		try {
			String s = getQueryParam(name);
			return s == null || s.length() == 0 ? null : s;
		}
		catch(NotHierachicalException ex) {
			return null;
		}
	}
}
