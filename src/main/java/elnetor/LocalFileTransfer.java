/*
 * Writes a file to the local filesystem as a FileTransfer, using targetUrl directly as a file
 * path. openImpl creates missing parent directories and opens a buffered stream on either a
 * temporary path or the target. closeImpl flushes and closes the stream and, with a temporary
 * file, replaces the target by renaming. moveImpl renames files or whole directories; an existing
 * directory is first moved aside under a random suffix so it can be restored if the rename fails.
 * connectImpl and disconnectImpl do nothing.
 */
package elnetor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import org.apache.log4j.Logger;

class LocalFileTransfer extends FileTransfer {

    File tmpFile;
    java.io.OutputStream os;
    Destination.FtpParams params;

    public LocalFileTransfer( String path, boolean update, boolean delete, Destination.FtpParams p ) {
	super( path, update, delete );
	params = p;
    }

    @Override
    public void connectImpl() throws Exception {
    }

    @Override
    public void openImpl() throws Exception {
	//first mkdir
	tmpFile = null;
	try {
	    File f = new File( targetUrl );
	    if (!f.exists()) {
		// Only '/' is recognised as a separator; the parent is everything before the last one, so
		// /data/out/a.html gives /data/out.
		int pos = targetUrl.lastIndexOf( '/' );
		if (pos > 0) {
		    f = new File( targetUrl.substring( 0, pos ) );
		    if (!f.exists()) {
			f.mkdirs();
		    }
		}
	    }

	    // setup put
	    if (params.useTmpFile) {
		tmpFile = new File( getTmpUrl( null ) );
	    } else {
		tmpFile = new File( targetUrl );
	    }
	    os = new BufferedOutputStream( new FileOutputStream( tmpFile ) );
	} catch (Exception ex) {
	    if (tmpFile != null) {
		try {
		    tmpFile.delete();
		} catch (Exception ex1) {
		}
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
	    try {
		os.flush();
	    } finally {
		os.close();
	    }
	    if (params.useTmpFile) {
		File d = new File( targetUrl );

		// The target is deleted before the rename, so for a moment no file exists at the target
		// path.
		if (d.exists()) {
		    d.delete();
		}
		if (!tmpFile.renameTo( d )) {
		    throw new IOException( "cannot rename " + tmpFile.getAbsolutePath() + " to " + d.getAbsolutePath() );
		}
	    }
	} catch (Exception ex) {
	    try {
		tmpFile.delete();
	    } catch (Exception ex1) {
	    }
	    throw ex;
	}
    }

    @Override
    public void abortImpl() throws Exception {
	try {
	    os.close();
	} catch (Exception ex) {
	    // Without useTmpFile, tmpFile is the target itself, so an abort deletes the target.
	    tmpFile.delete();
	    throw ex;
	}
	tmpFile.delete();
    }

    @Override
    public void removeImpl() throws Exception {
	File d = new File( targetUrl );

	if (d.exists()) {
	    d.delete();
	}
    }

    @Override
    public void disconnectImpl() throws Exception {
    }

    @Override
    public boolean moveImpl( String frpath, String topath, boolean isUpdate ) throws Exception {
	File from = new File( frpath );
	File to = new File( topath );
	if (to.exists()) {
	    if (!isUpdate) {
		return false;
	    }
	    // A non-empty directory cannot simply be deleted, so it is renamed aside, the source is
	    // moved in and the old copy is removed recursively; if moving in fails, the old directory
	    // is renamed back.
	    if (to.isDirectory()) {
		File t = new File( to.getParentFile(), to.getName() + getRandomSuffix() );
		if (t.exists()) {
		    return false;
		}
		if (!to.renameTo( t )) {
		    return false;
		}
		if (!from.renameTo( to )) {
		    if (!t.renameTo( to )) {
			Logger.getLogger( getClass() ).error( "cannot restore dir: " + t.getAbsolutePath() );
		    }
		    return false;
		}
		if (!remove( t )) {
		    Logger.getLogger( getClass() ).error( "cannot remove dir: " + t.getAbsolutePath() );
		}
		return true;
	    } else if (!to.delete()) {
		return false;
	    }
	}

	return from.renameTo( to );
    }

    private boolean remove( File file ) {
	// Deletes depth first and stops at the first entry that cannot be deleted, leaving the rest in
	// place.
	if (file.isDirectory()) {
	    File[] fa = file.listFiles();
	    for (File f : fa) {
		if (f.isFile()) {
		    if (!f.delete()) {
			return false;
		    }
		} else if (!remove( f )) {
		    return false;
		}
	    }
	}

	return file.delete();
    }

    private String getRandomSuffix() {
	byte[] ba = new byte[ 8 ];
	new Random().nextBytes( ba );
	StringBuilder sb = new StringBuilder();
	sb.append( '.' );
	for (byte b : ba) {
	    // Each byte yields two letters from A to P, one for each 4-bit half, so the suffix is a
	    // dot plus 16 letters.
	    sb.append( (char) ( 65 + ( ( b >> 0 ) & 0x0f ) ) );
	    sb.append( (char) ( 65 + ( ( b >> 4 ) & 0x0f ) ) );
	}
	return sb.toString();
    }
}
