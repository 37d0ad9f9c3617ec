/*
 * Uploads a file by HTTP PUT as a FileTransfer, with the path URL-encoded by the constructor.
 * openImpl makes sure the parent folder exists, creating it through WebDAV if needed, and opens a
 * PUT connection to the target or to a temporary URL. writeImpl streams to that connection, and
 * closeImpl checks the response code and moves the temporary resource over the target. No
 * connection is kept between transfers, so connectImpl does nothing and disconnectImpl only drops
 * an open connection.
 */
package elnetor;

import com.evmefen.wa.util.Http;
import com.evmefen.wa.util.URI;

import java.net.HttpURLConnection;
import java.net.URL;

class HttpFileTransfer extends FileTransfer {

    String tmpUrl;
    HttpURLConnection c;
    java.io.OutputStream os;
    Destination.FtpParams params;

    public HttpFileTransfer( String path, boolean update, boolean delete, Destination.FtpParams p ) {
	super( URI.encodePath( path ), update, delete );
	params = p;
    }

    @Override
    public void connectImpl() throws Exception {
    }

    @Override
    public void openImpl() throws Exception {
	c = null;

	//first mkdir
	if (Http.getLastModified( targetUrl ) == 0) {
	    int pos = targetUrl.lastIndexOf( '/' );
	    if (pos > 0) {
		String folder = targetUrl.substring( 0, pos + 1 );
		if (!Http.exists( folder )) {
		    // The folder is created only when the server reports DAV support; otherwise the open
		    // fails before any PUT is sent.
		    if (!Http.isDAVEnabled( folder ) || !Http.createFolder( folder )) {
			throw new Exception( "HttpFileTranfer: cannot create folder: " + folder );
		    }
		}
	    }
	}

	// setup put
	if (params.useTmpFile) {
	    tmpUrl = getTmpUrl( null );
	} else {
	    tmpUrl = targetUrl;
	}
	c = (HttpURLConnection) new URL( tmpUrl ).openConnection();
	c.setAllowUserInteraction( false );
	c.setDoOutput( true );
	c.setDoInput( true );
	c.setRequestMethod( "PUT" );
	c.connect();

	os = c.getOutputStream();
    }

    @Override
    public void writeImpl( byte[] buf, int start, int count ) throws Exception {
	os.write( buf, start, count );
    }

    @Override
    public void closeImpl() throws Exception {
	try {
	    int rc;

	    os.flush();
	    os.close();
	    // The stream is closed before the response code is read, so the whole body has been sent
	    // when the server's answer is checked.
	    rc = c.getResponseCode();
	    c.disconnect();
	    c = null;

	    // on success: return 200 or 204, on create: return 201
	    if (rc != 200 && rc != 201 && rc != 204) {
		throw new Exception( "HttpCloseImpl: bad http rensponse code: " + rc );
	    }

	    if (params.useTmpFile && !moveImpl( tmpUrl, targetUrl, true )) {
		throw new Exception( "HttpCloseImpl: cannot move: " + tmpUrl + " to: " + targetUrl );
	    }

	} catch (Exception ex) {
	    // Only the temporary resource is deleted; after a failed direct PUT the target is left as
	    // the server left it.
	    try {
		if (params.useTmpFile)
		    Http.delete( tmpUrl );
	    } catch (Exception ex1) {
	    }
	    throw ex;
	}
    }

    @Override
    public void abortImpl() throws Exception {
	// Close errors are swallowed so the delete below always runs; without a temporary file the
	// target is left alone.
	try {
	    os.close();
	    c.disconnect();
	    c = null;
	} catch (Exception ex) {
	}
	if (params.useTmpFile)
	    Http.delete( tmpUrl );
    }

    @Override
    public void removeImpl() throws Exception {
	Http.delete( targetUrl );
    }

    @Override
    public void disconnectImpl() throws Exception {
	if (c != null)
	    c.disconnect();
	c = null;
    }

    @Override
    public boolean moveImpl( String src, String dest, boolean isUpdate ) throws Exception {
	return Http.move( src, dest, isUpdate );
    }

}
