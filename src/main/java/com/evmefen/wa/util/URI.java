package com.evmefen.wa.util;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A mutable URI reference: scheme, authority, path, query and fragment, as in RFC 3986. The path is
 * kept escaped; getPath() gives it decoded. A leading drive letter ("C:\dir\a.jpg", "C:/dir/a.jpg")
 * from desktop documents is kept apart from the path, with its backslashes turned into slashes.
 * Absent parts are null.
 */
public class URI {

	/**
	 * Thrown by the query getters on an opaque URI (a scheme followed by something that is not
	 * a path, such as "mailto:a@b.c").
	 */
	public static class NotHierachicalException extends Exception {
		public NotHierachicalException(String message) {
			super(message);
		}
	}

	protected String scheme;
	protected String authority;
	protected String path;	// escaped
	protected String query;	// raw
	protected String fragment;	// raw
	protected String drive;	// the drive letter, without the ':'

	private static final String HEX = "0123456789ABCDEF";

	public URI() {
	}

	public URI(String s) {
		parse(s);
	}

	/** A copy of u. */
	public URI(URI u) {
		if(u != null) {
			scheme = u.scheme;
			authority = u.authority;
			path = u.path;
			query = u.query;
			fragment = u.fragment;
			drive = u.drive;
		}
	}

	private void parse(String s) {
		if(s == null) {
			return;
		}
		if(s.length() >= 2 && isAlpha(s.charAt(0)) && s.charAt(1) == ':'
			&& (s.length() == 2 || s.charAt(2) == '/' || s.charAt(2) == '\\')) {
			drive = s.substring(0, 1);
			s = s.substring(2).replace('\\', '/');
		}
		int i = s.indexOf('#');
		if(i >= 0) {
			fragment = s.substring(i + 1);
			s = s.substring(0, i);
		}
		i = s.indexOf('?');
		if(i >= 0) {
			query = s.substring(i + 1);
			s = s.substring(0, i);
		}
		if(drive == null) {
			i = schemeEnd(s);
			if(i > 0) {
				scheme = s.substring(0, i);
				s = s.substring(i + 1);
			}
		}
		if(s.startsWith("//")) {
			int e = s.indexOf('/', 2);
			if(e < 0) {
				e = s.length();
			}
			authority = s.substring(2, e);
			s = s.substring(e);
		}
		path = escape(s, PATH_CHARS, true);
	}

	/** The index of the ':' ending a scheme at the start of s, or -1. */
	private static int schemeEnd(String s) {
		int n = s.length();
		if(n == 0 || !isAlpha(s.charAt(0))) {
			return -1;
		}
		for(int i = 1; i < n; i++) {
			char c = s.charAt(i);
			if(c == ':') {
				return i;
			}
			if(!(isAlpha(c) || (c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.')) {
				return -1;
			}
		}
		return -1;
	}

	private static boolean isAlpha(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	/** The raw authority ("user:pw@host:port"), null when absent. */
	public String getAuthority() {
		return authority;
	}

	public void setAuthority(String authority) {
		this.authority = authority;
	}

	/** The decoded path, null when there is none. */
	public String getPath() {
		return path == null ? null : decodeURL(path);
	}

	/** The path with its %-escapes, null when there is none. */
	public String getPathEscaped() {
		return path;
	}

	/** Sets the path from its decoded form (a drive goes with the old path); null drops it. */
	public void setPath(String p) {
		path = p == null ? null : encodePathUtf8(p);
		drive = null;
	}

	/** Sets the path from a form that is already escaped (a drive goes with the old path). */
	public void setEncodedPath(String p) {
		path = p;
		drive = null;
	}

	public boolean hasDrive() {
		return drive != null;
	}

	/** The drive letter, without the ':'; null when there is none. */
	public String getDrive() {
		return drive;
	}

	/** The decoded path preceded by "X:" when there is a drive. */
	public String getPathWithDrive() {
		String p = getPath();
		if(drive == null) {
			return p;
		}
		return drive + ':' + (p == null ? "" : p);
	}

	/** True for an opaque URI: a scheme, no authority, and a path not starting with '/'. */
	private boolean isOpaque() {
		return scheme != null && authority == null && path != null && path.length() > 0 && path.charAt(0) != '/';
	}

	/**
	 * The decoded value of the first query parameter with that name ("" for a name without '='),
	 * null when absent.
	 */
	public String getQueryParam(String name) throws NotHierachicalException {
		checkHierarchical();
		for(String[] p : queryPairs()) {
			if(p[1].equals(name)) {
				return p[2];
			}
		}
		return null;
	}

	/** All query parameters, decoded, in their order; the first wins for a repeated name. */
	public Map<String, String> getQueryParamsMap() throws NotHierachicalException {
		checkHierarchical();
		Map<String, String> map = new LinkedHashMap<String, String>();
		for(String[] p : queryPairs()) {
			if(!map.containsKey(p[1])) {
				map.put(p[1], p[2]);
			}
		}
		return map;
	}

	/**
	 * Sets a query parameter: the first one with that name gets the value and later ones are
	 * dropped; a new name is appended. A null value removes the parameter.
	 */
	public void setQueryParam(String name, String value) {
		List<String> pairs = new ArrayList<String>();
		boolean done = false;
		for(String[] p : queryPairs()) {
			if(p[1].equals(name)) {
				if(!done && value != null) {
					pairs.add(encodeQuery(name) + '=' + encodeQuery(value));
				}
				done = true;
			}
			else {
				pairs.add(p[0]);
			}
		}
		if(!done && value != null) {
			pairs.add(encodeQuery(name) + '=' + encodeQuery(value));
		}
		if(pairs.isEmpty()) {
			query = null;
			return;
		}
		StringBuilder sb = new StringBuilder();
		for(String p : pairs) {
			if(sb.length() > 0) {
				sb.append('&');
			}
			sb.append(p);
		}
		query = sb.toString();
	}

	/**
	 * The non-empty parameters of the query in their order, each as {the raw pair, the decoded
	 * name, the decoded value ("" for a name without '=')}; none when there is no query.
	 */
	private List<String[]> queryPairs() {
		List<String[]> list = new ArrayList<String[]>();
		if(query != null) {
			for(String pair : query.split("&")) {
				if(pair.length() == 0) {
					continue;
				}
				int i = pair.indexOf('=');
				String k = decodeQuery(i < 0 ? pair : pair.substring(0, i));
				list.add(new String[] {pair, k, i < 0 ? "" : decodeQuery(pair.substring(i + 1))});
			}
		}
		return list;
	}

	private void checkHierarchical() throws NotHierachicalException {
		if(isOpaque()) {
			throw new NotHierachicalException("not a hierarchical URI: " + toString());
		}
	}

	/**
	 * Resolves this URI (a reference) against base, as RFC 3986 section 5.2 does, and returns the
	 * result as a new URI; neither this nor base changes.
	 */
	public URI resolve(URI base) {
		URI t = newInstance();
		t.fragment = fragment;
		t.scheme = scheme != null ? scheme : base.scheme;
		if(scheme != null || authority != null) {
			t.authority = authority;
			t.path = removeDotSegments(path);
			t.query = query;
			t.drive = drive;
			return t;
		}
		t.authority = base.authority;
		t.drive = drive != null ? drive : base.drive;
		if(path == null || path.length() == 0) {
			t.path = base.path;
			t.query = query != null ? query : base.query;
		}
		else {
			if(path.charAt(0) == '/') {
				t.path = removeDotSegments(path);
			}
			else {
				String bp = base.path;
				String merged;
				if(base.authority != null && (bp == null || bp.length() == 0)) {
					merged = "/" + path;
				}
				else if(bp == null) {
					merged = path;
				}
				else {
					merged = bp.substring(0, bp.lastIndexOf('/') + 1) + path;
				}
				t.path = removeDotSegments(merged);
			}
			t.query = query;
		}
		return t;
	}

	/** The object resolve returns; a subclass gives one of its own kind. */
	protected URI newInstance() {
		return new URI();
	}

	/** Removes "." and ".." segments (RFC 3986 section 5.2.4). */
	static String removeDotSegments(String in) {
		if(in == null || (in.indexOf("./") < 0 && !in.endsWith("/.") && !in.endsWith("/..")
			&& !in.equals(".") && !in.equals(".."))) {
			return in;
		}
		StringBuilder out = new StringBuilder();
		String s = in;
		while(s.length() > 0) {
			if(s.startsWith("../")) {
				s = s.substring(3);
			}
			else if(s.startsWith("./")) {
				s = s.substring(2);
			}
			else if(s.startsWith("/./")) {
				s = s.substring(2);
			}
			else if(s.equals("/.")) {
				s = "/";
			}
			else if(s.startsWith("/../") || s.equals("/..")) {
				s = s.length() == 3 ? "/" : s.substring(3);
				int i = out.lastIndexOf("/");
				out.setLength(i < 0 ? 0 : i);
			}
			else if(s.equals(".") || s.equals("..")) {
				s = "";
			}
			else {
				int start = s.charAt(0) == '/' ? 1 : 0;
				int i = s.indexOf('/', start);
				if(i < 0) {
					i = s.length();
				}
				out.append(s, 0, i);
				s = s.substring(i);
			}
		}
		return out.toString();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		if(drive != null) {
			sb.append(drive).append(':');
		}
		if(scheme != null) {
			sb.append(scheme).append(':');
		}
		if(authority != null) {
			sb.append("//").append(authority);
			if(path != null && path.length() > 0 && path.charAt(0) != '/') {
				sb.append('/');
			}
		}
		if(path != null) {
			sb.append(path);
		}
		if(query != null) {
			sb.append('?').append(query);
		}
		if(fragment != null) {
			sb.append('#').append(fragment);
		}
		return sb.toString();
	}

	private static final String UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~";
	/** Characters a path keeps as they are. */
	private static final String PATH_CHARS = UNRESERVED + "/!$&'()*+,;=:@";
	/** Characters a whole URL keeps as they are. */
	private static final String URL_CHARS = PATH_CHARS + "?";
	/** Characters a query name or value keeps as they are. */
	private static final String QUERY_CHARS = UNRESERVED + "/!$'()*,;:@?";

	/**
	 * Escapes the characters that are illegal in a URL (space, quotes, brackets, non-ASCII as
	 * UTF-8 ...) and keeps the ones with a meaning in it, such as "/ : ? &amp; =" and existing
	 * %XX escapes. Meant for whole URLs.
	 */
	public static String encodePath(String s) {
		return escape(s, URL_CHARS, true);
	}

	/**
	 * Escapes a repository path for a URL: every character but the unreserved ones, '/' and the
	 * sub-delimiters is written as %XX of its UTF-8 bytes; '%', '?' and '#' are escaped too.
	 */
	public static String encodePathUtf8(String s) {
		return escape(s, PATH_CHARS, false);
	}

	private static String encodeQuery(String s) {
		return escape(s, QUERY_CHARS, false);
	}

	private static String escape(String s, String keep, boolean keepEscapes) {
		if(s == null) {
			return null;
		}
		int n = s.length();
		int i = 0;
		while(i < n && keep.indexOf(s.charAt(i)) >= 0) {
			i++;
		}
		if(i == n) {
			return s;
		}
		StringBuilder sb = new StringBuilder(n + 16);
		sb.append(s, 0, i);
		for(; i < n; i++) {
			char c = s.charAt(i);
			if(keep.indexOf(c) >= 0) {
				sb.append(c);
			}
			else if(c == '%' && keepEscapes && i + 2 < n
				&& hexValue(s.charAt(i + 1)) >= 0 && hexValue(s.charAt(i + 2)) >= 0) {
				sb.append(c);
			}
			else {
				int cp = c;
				int len = 1;
				if(Character.isHighSurrogate(c) && i + 1 < n && Character.isLowSurrogate(s.charAt(i + 1))) {
					cp = Character.toCodePoint(c, s.charAt(i + 1));
					len = 2;
				}
				byte[] b = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
				for(byte x : b) {
					sb.append('%').append(HEX.charAt((x >> 4) & 0xf)).append(HEX.charAt(x & 0xf));
				}
				i += len - 1;
			}
		}
		return sb.toString();
	}

	private static int hexValue(char c) {
		if(c >= '0' && c <= '9') {
			return c - '0';
		}
		if(c >= 'a' && c <= 'f') {
			return c - 'a' + 10;
		}
		if(c >= 'A' && c <= 'F') {
			return c - 'A' + 10;
		}
		return -1;
	}

	/**
	 * Reverses %XX escapes. The bytes are read as UTF-8, or as ISO-8859-1 when they are not valid
	 * UTF-8. '+' stays '+'; a '%' not followed by two hex digits stays as it is.
	 */
	public static String decodeURL(String s) {
		return decode(s, false);
	}

	private static String decodeQuery(String s) {
		return decode(s, true);
	}

	private static String decode(String s, boolean plusIsSpace) {
		if(s == null || (s.indexOf('%') < 0 && (!plusIsSpace || s.indexOf('+') < 0))) {
			return s;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream(s.length());
		StringBuilder latin = new StringBuilder(s.length());
		int n = s.length();
		for(int i = 0; i < n; i++) {
			char c = s.charAt(i);
			int h, l;
			if(c == '%' && i + 2 < n
				&& (h = hexValue(s.charAt(i + 1))) >= 0 && (l = hexValue(s.charAt(i + 2))) >= 0) {
				int b = (h << 4) | l;
				bos.write(b);
				latin.append((char) b);
				i += 2;
			}
			else if(c == '+' && plusIsSpace) {
				bos.write(' ');
				latin.append(' ');
			}
			else if(c < 0x80) {
				bos.write(c);
				latin.append(c);
			}
			else {
				int len = Character.isHighSurrogate(c) && i + 1 < n && Character.isLowSurrogate(s.charAt(i + 1)) ? 2 : 1;
				byte[] b = s.substring(i, i + len).getBytes(StandardCharsets.UTF_8);
				bos.write(b, 0, b.length);
				latin.append(s, i, i + len);
				i += len - 1;
			}
		}
		CharsetDecoder dec = StandardCharsets.UTF_8.newDecoder()
			.onMalformedInput(CodingErrorAction.REPORT)
			.onUnmappableCharacter(CodingErrorAction.REPORT);
		try {
			CharBuffer cb = dec.decode(ByteBuffer.wrap(bos.toByteArray()));
			return cb.toString();
		}
		catch(CharacterCodingException ex) {
			return latin.toString();
		}
	}
}
