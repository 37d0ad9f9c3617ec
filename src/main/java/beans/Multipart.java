/*
 * Reads the whole body into memory, then walks it boundary by boundary. For each part it parses
 * the header block into a map and hands the bytes between the blank line and the next
 * CRLF-prefixed boundary to the handler as a stream. A boundary followed by "--" ends the body.
 */
package beans;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Reads a multipart body (RFC 2046) and hands each part, with its headers, to a MultipartHandler.
 */
public class Multipart
{
	public void parse(InputStream in, int length, String boundary, MultipartHandler handler)
		throws Throwable
	{
		if (boundary == null)
			throw new MultipartException("no boundary");
		byte[] body = readBody(in, length);
		byte[] delim = ("--" + boundary).getBytes("ISO-8859-1");
		byte[] headersEndMark = "\r\n\r\n".getBytes("ISO-8859-1");
		byte[] closing = ("\r\n--" + boundary).getBytes("ISO-8859-1");
		int pos = indexOf(body, delim, 0);
		if (pos < 0)
			throw new MultipartException("boundary not found");
		while (true)
		{
			pos += delim.length;
			if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-')
				return;
			pos = skipLine(body, pos);
			// Searching from pos - 2 lets a part with no headers match: the boundary line's own
			// CRLF then forms the blank line, and Math.max keeps the header text empty.
			int headersEnd = indexOf(body, headersEndMark, pos - 2);
			if (headersEnd < 0)
				throw new MultipartException("part without header end");
			HashMap headers = parseHeaders(new String(body, pos, Math.max(0, headersEnd - pos), "ISO-8859-1"));
			// For example, with "--b\r\n\r\nX\r\n--b--", pos is 5, headersEnd is 3, start is 7 and
			// the part body is "X".
			int start = headersEnd + 4;
			int next = indexOf(body, closing, start);
			if (next < 0)
				throw new MultipartException("part without closing boundary");
			handler.handle(headers, new ByteArrayInputStream(body, start, next - start));
			// Steps over the CRLF so pos lands on "--boundary", which the top of the loop then
			// skips.
			pos = next + 2;
		}
	}

	static byte[] readBody(InputStream in, int length) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream(length > 0 ? length : 4096);
		byte[] buf = new byte[4096];
		int n;
		// A negative length reads to the end of the stream; a length of 0 reads nothing.
		while ((length < 0 || bos.size() < length) && (n = in.read(buf)) > 0)
			bos.write(buf, 0, n);
		return bos.toByteArray();
	}

	static HashMap parseHeaders(String text)
	{
		HashMap headers = new HashMap();
		String[] lines = text.split("\r\n");
		for (int i = 0; i < lines.length; i++)
		{
			int colon = lines[i].indexOf(':');
			if (colon <= 0)
				continue;
			String name = lines[i].substring(0, colon).trim().toLowerCase();
			String value = lines[i].substring(colon + 1).trim();
			// When a header name repeats, only its last value is kept.
			headers.put(name, name.equals("content-disposition") ? new ContentDispositionHeader(value) : value);
		}
		return headers;
	}

	static int skipLine(byte[] b, int pos)
	{
		while (pos < b.length && b[pos] != '\n')
			pos++;
		return pos + 1;
	}

	static int indexOf(byte[] b, byte[] what, int from)
	{
		// A negative from is clamped to 0, since parse may pass pos - 2.
		outer:
		for (int i = Math.max(0, from); i <= b.length - what.length; i++)
		{
			for (int j = 0; j < what.length; j++)
				if (b[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
