/*
 * Uploads a file over FTP as one kind of FileTransfer. connectImpl takes the credentials and
 * destination path from the target URL and logs in, unless a shared Ftp was handed over through
 * shareFtp. openImpl starts an upload to either a temporary name or the destination, writeImpl
 * streams bytes to it, and closeImpl finishes the upload and, with the temporary-file option,
 * moves it onto the destination. The steps must run in the order connect, open, write, close or
 * abort, then disconnect, because ftp, destFile, tmpFile and os are each set by an earlier step. A
 * shared Ftp is never disconnected by this class.
 */
package elnetor;

import com.evmefen.wa.util.Ftp;
import com.evmefen.wa.util.URI;

import java.net.URL;

import org.apache.log4j.Logger;

public class FtpFileTransfer extends FileTransfer {

    static final boolean TRACE = false;
    static final Logger  log   = Logger.getLogger( "ftp" );
    String destFile, tmpFile;
    boolean shareFtp;
    boolean usePassiveMode;
    Ftp ftp;
    java.io.OutputStream os;
    Destination.FtpParams params;

    public FtpFileTransfer( String path, boolean update, boolean delete, Destination.FtpParams p, boolean usePassiveMode ) {
	super( path, update, delete );
	this.usePassiveMode = usePassiveMode;
	params = p;
    }

    public void shareFtp( Ftp ftp ) {
	this.ftp = ftp;
	shareFtp = true;
    }

    @Override
    public void connectImpl() throws Exception {
	try {
	    URL u = new URL( targetUrl );
	    String user = params.user;
	    String password = params.password;

	    String uinfo = u.getUserInfo();
	    if (uinfo != null) {
		String[] su = uinfo.split( ":" );
		if (su.length > 0) {
		    user = su[0];
		}
		if (su.length > 1) {
		    password = su[1];
		}
	    }
	    destFile = u.getFile();

	    if (shareFtp && ftp != null) {
		//use provided ftp
	    } else {
		ftp = new Ftp( u.getHost(), u.getPort(), usePassiveMode );
		ftp.login( user, password );
	    }
	} catch (Exception ex) {
	    // Only a connection that this instance opened is dropped on failure, so a shared one stays
	    // usable for other transfers.
	    if (ftp != null && !shareFtp) {
		ftp.disconnect();
		ftp = null;
	    }
	    throw ex;
	}
    }

    @Override
    public void openImpl() throws Exception {
	if (params.useTmpFile) {
	    tmpFile = getTmpUrl( destFile );
	} else {
	    tmpFile = destFile;
	}
	try {
	    os = ftp.beginUpload( tmpFile );
	} catch (Exception ex) {
	    // A failed upload start may leave a partial file, so removal is attempted with its error
	    // ignored, and the original exception is rethrown.
	    try {
		ftp.remove( tmpFile );
	    } catch (Exception e) {
	    }
	    throw ex;
	}
    }

    @Override
    public void writeImpl( byte[] buf, int start, int count ) throws Exception {
	os.write( buf, start, count );
    }

    @Override
    public void closeImpl() throws Exception {
	try {
	    os.flush();
	    ftp.endUpload();
	    // With useTmpFile the data went to a temporary name, so it is moved over the destination
	    // with update allowed; a false result becomes an exception, which triggers the cleanup
	    // below.
	    if (params.useTmpFile && !moveImpl( tmpFile, destFile, true )) {
		throw new Exception( "cannot move " + tmpFile + " to " + destFile );
	    }

	} catch (Exception ex) {
	    try {
		ftp.remove( tmpFile );
	    } catch (Exception e) {
	    }
	    throw ex;
	}
    }

    @Override
    public void abortImpl() throws Exception {
	try {
	    os.close();
	    ftp.endUpload();
	} catch (Exception ex) {
	    ftp.remove( tmpFile );
	    throw ex;
	}
	// Without useTmpFile, tmpFile equals destFile, so an abort removes the destination itself.
	ftp.remove( tmpFile );
    }

    @Override
    public void removeImpl() throws Exception {
	ftp.remove( destFile );
    }

    @Override
    public void disconnectImpl() throws Exception {
	if (!shareFtp) {
	    ftp.disconnect();
	    ftp = null;
	}
    }

    @Override
    public boolean moveImpl( String src, String dest, boolean isUpdate ) throws Exception {
	// Both paths pass through URI to get their escaped path part, which is the form handed to the
	// Ftp move.
	URI u = new URI( src );
	String frpath = u.getPathEscaped();
	u = new URI( dest );
	String topath = u.getPathEscaped();

	return ftp.move( frpath, topath, isUpdate );

    }

}
