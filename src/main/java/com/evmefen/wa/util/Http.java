package com.evmefen.wa.util;

import java.io.IOException;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import javax.servlet.ServletInputStream;

import org.apache.log4j.Logger;

/**
 * A small HTTP/WebDAV client for file transfers to a web server: HEAD, OPTIONS, MKCOL, DELETE and
 * MOVE on full URLs. Methods outside HTTP/1.1 (MKCOL, MOVE) need java.net.http, since
 * HttpURLConnection refuses them. Redirects are not followed.
 */
public class Http {

	static final Logger log = Logger.getLogger("http");

	static final Duration TIMEOUT = Duration.ofSeconds(60);

	private static HttpClient client;

	private Http() {
	}

	private static synchronized HttpClient client() {
		if(client == null) {
			client = HttpClient.newBuilder()
				.version(HttpClient.Version.HTTP_1_1)
				.followRedirects(HttpClient.Redirect.NEVER)
				.connectTimeout(Duration.ofSeconds(30))
				.build();
		}
		return client;
	}

	private static HttpResponse<Void> send(String method, String url, String... headers) throws IOException {
		HttpRequest.Builder b;
		try {
			b = HttpRequest.newBuilder(new java.net.URI(url));
		}
		catch(Exception ex) {
			throw new IOException("bad url: " + url + ": " + ex.getMessage());
		}
		b.timeout(TIMEOUT).method(method, HttpRequest.BodyPublishers.noBody());
		for(int i = 0; i + 1 < headers.length; i += 2) {
			b.header(headers[i], headers[i + 1]);
		}
		try {
			HttpResponse<Void> r = client().send(b.build(), HttpResponse.BodyHandlers.discarding());
			if(log.isDebugEnabled()) {
				log.debug(method + " " + url + ": " + r.statusCode());
			}
			return r;
		}
		catch(InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new IOException(method + " " + url + " interrupted");
		}
	}

	private static boolean is2xx(int rc) {
		return rc >= 200 && rc < 300;
	}

	/**
	 * The Last-Modified time of url in milliseconds, by HEAD; 0 when the resource is missing or the
	 * header is absent or unreadable.
	 */
	public static long getLastModified(String url) throws IOException {
		HttpResponse<Void> r = send("HEAD", url);
		if(!is2xx(r.statusCode())) {
			return 0;
		}
		Optional<String> lm = r.headers().firstValue("Last-Modified");
		if(!lm.isPresent()) {
			return 0;
		}
		try {
			return ZonedDateTime.parse(lm.get().trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
		}
		catch(Exception ex) {
			return 0;
		}
	}

	/** Whether HEAD on url answers 2xx. */
	public static boolean exists(String url) throws IOException {
		return is2xx(send("HEAD", url).statusCode());
	}

	/** Whether the server answers OPTIONS on url with a DAV header. */
	public static boolean isDAVEnabled(String url) throws IOException {
		HttpResponse<Void> r = send("OPTIONS", url);
		return r.headers().firstValue("DAV").isPresent();
	}

	/**
	 * Creates the collection url with MKCOL; true when the server answers 201. When the parent is
	 * missing (409), the parent is created first and MKCOL is tried again.
	 */
	public static boolean createFolder(String url) throws IOException {
		int rc = send("MKCOL", url).statusCode();
		if(rc == 409) {
			String s = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
			int i = s.lastIndexOf('/');
			int root = s.indexOf("//") >= 0 ? s.indexOf('/', s.indexOf("//") + 2) : 0;
			if(i > root && root >= 0) {
				String parent = s.substring(0, i + 1);
				if(!exists(parent) && createFolder(parent)) {
					rc = send("MKCOL", url).statusCode();
				}
			}
		}
		return rc == 201;
	}

	/** Deletes url; a missing resource is not an error, any other failure throws. */
	public static void delete(String url) throws IOException {
		if(url == null) {
			return;
		}
		int rc = send("DELETE", url).statusCode();
		if(!is2xx(rc) && rc != 404) {
			throw new IOException("DELETE " + url + ": http status " + rc);
		}
	}

	/**
	 * Moves src to dest (full URLs) with MOVE; true when the server answers 201 or 204. With
	 * overwrite false, an existing dest makes the move fail.
	 */
	public static boolean move(String src, String dest, boolean overwrite) throws IOException {
		int rc = send("MOVE", src, "Destination", dest, "Overwrite", overwrite ? "T" : "F").statusCode();
		return rc == 201 || rc == 204;
	}

	/** The Host header for url: "host", or "host:port" when the port is not the default one. */
	public static String getHostHeader(URL url) {
		int port = url.getPort();
		if(port == -1 || port == url.getDefaultPort()) {
			return url.getHost();
		}
		return url.getHost() + ':' + port;
	}

	/** Reads exactly len bytes from is; throws when the stream ends before. */
	public static byte[] readContent(ServletInputStream is, int len) throws IOException {
		byte[] buf = new byte[len];
		int pos = 0;
		while(pos < len) {
			int n = is.read(buf, pos, len - pos);
			if(n < 0) {
				throw new IOException("unexpected end of content: " + pos + " of " + len + " bytes read");
			}
			pos += n;
		}
		return buf;
	}
}
