package beans;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Receives the parts of a multipart body one at a time. The headers map is keyed by the lower
 * case header name; "content-disposition" holds a ContentDispositionHeader, any other header its
 * text.
 */
public interface MultipartHandler
{
	void handle(HashMap headers, InputStream bodyPart) throws Throwable;
}
