/*
 * Stores a file into a repository object through the EOM interfaces, as a FileTransfer. The URI
 * authority names a configured repository, and the URI path names the object. connectImpl borrows
 * a database helper from the repository and takes a Locker lock named after the repository and the
 * path. openImpl fetches the object, checks it out and opens a MethodeOutputStream on it;
 * closeImpl or abortImpl unlock it and prune an empty earlier version, and disconnectImpl releases
 * the lock and the helper. When the repository is not configured, every step does nothing, since
 * dbh, dbfile and os stay null.
 */
package elnetor;

import EOM.File;
import EOM.FileHelper;
import EOM.FileVersionHelper;
import EOM.ObjectLockedByMe;
import EOM.RepositoryError;
import EOM.VersionItem;

import com.evmefen.wa.render.EomDbHelper;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.Locker;
import com.evmefen.wa.util.URI;

import org.apache.log4j.Logger;

public class MethodeFileTransfer extends FileTransfer {

    private static final Logger log = Logger.getLogger( MethodeFileTransfer.class );
    private URI uri;
    private Repository repository;
    private EomDbHelper dbh;
    private String lock;
    private File dbfile;
    private MethodeOutputStream os;

    public MethodeFileTransfer( String target, boolean update, boolean delete, Destination.FtpParams p ) {
	super( target, update, delete );

	uri = new URI( target );
	String name = uri.getAuthority();
	repository = p.config.getRepository( name );
	if (repository == null) {
	    log.error( "repository " + name + " not configured, url: " + target );
	}
    }

    @Override
    public void abortImpl() throws Exception {
	if (dbfile != null) {
	    try {
		dbfile.unlock();
		VersionItem[] hist = dbfile.history();
		// When the history has at least two entries and the second-to-last one has size 0, that
		// version is destroyed; errors here are only logged.
		if ((hist.length > 1) && (hist[ hist.length - 2 ].info.size == 0))
		    FileVersionHelper.narrow( hist[ hist.length - 2 ].reference ).destroy();
	    } catch (Exception ex) {
		log.error( "abort: " + EomDb.getError( ex ), ex );
	    }
	    dbfile = null;
	}
    }

    @Override
    public void closeImpl() throws Exception {
	if (dbfile != null) {
	    try {
		// The stream is flushed and closed before unlock, while the object is still checked out.
		os.flush();
		os.close();

		dbfile.unlock();
		VersionItem[] hist = dbfile.history();
		if ((hist.length > 1) && (hist[ hist.length - 2 ].info.size == 0))
		    FileVersionHelper.narrow( hist[ hist.length - 2 ].reference ).destroy();
		dbfile = null;
	    } catch (Exception ex) {
		// The object is unlocked and dbfile cleared even on failure, so a later abort does not unlock it again.
		try {
		    dbfile.unlock();
		} catch (Exception exx) {
		}
		dbfile = null;
		log.error( "close: " + EomDb.getError( ex ), ex );
		throw ex;
	    }
	}
    }

    @Override
    public void connectImpl() throws Exception {
	if (repository != null) {
	    dbh = repository.acquireEomDbHelper();
	    String l = new StringBuilder( repository.getName() ).append( '-' ).append( uri.getPath() ).toString();
	    // If the lock is refused the transfer still goes on; lock stays null, so disconnectImpl
	    // releases nothing.
	    if (Locker.lock( l ))
		lock = l;
	}
    }

    @Override
    public void disconnectImpl() throws Exception {
	if (lock != null) {
	    Locker.unlock( lock );
	    lock = null;
	}
	if (dbh != null) {
	    repository.releaseEomDbHelper( dbh );
	    dbh = null;
	}
    }

    @Override
    public void openImpl() throws Exception {
	if (dbh == null)
	    return;
	try {
	    dbfile = FileHelper.narrow( dbh.getEomDb().getFileSystemAdmin().obtain_object_with_uri( uri.getPath() ) );
	    try {
		// An ObjectLockedByMe exception is ignored, so an object already checked out this way is
		// still written.
		dbfile.check_out_clean();
	    } catch (ObjectLockedByMe exx) {
	    }
	    os = new MethodeOutputStream( dbfile, 0, repository );
	} catch (Exception ex) {
	    // After a failure the object is unlocked and dbfile cleared, so close, abort and remove
	    // then skip it; repository errors are logged with their decoded message before the
	    // rethrow.
	    if (dbfile != null)
		try {
		    dbfile.unlock();
		} catch (Exception exx) {
		}
	    dbfile = null;
	    if (ex instanceof RepositoryError) {
		log.error( EomDb.getError( ex ) );
	    }
	    throw ex;
	}
    }

    @Override
    public void removeImpl() throws Exception {
	if (dbfile != null) {
	    try {
		// Removal acts only on an opened object; errors are logged, not thrown, and dbfile is
		// cleared either way.
		dbfile.destroy();
	    } catch (Exception ex) {
		log.error( "remove: " + EomDb.getError( ex ), ex );
	    }
	    dbfile = null;
	}
    }

    @Override
    public void writeImpl( byte[] buf, int off, int len ) throws Exception {
	try {
	    if (os != null)
		os.write( buf, off, len );
	} catch (Exception ex) {
	    log.error( "write: " + EomDb.getError( ex ), ex );
	    throw ex;
	}
    }

    @Override
    public void setMetadata( byte[] buf ) throws Exception {
	try {
	    if (buf != null && dbfile != null)
		dbfile.set_attributes( new String( buf, "ISO-8859-1" ) );
	} catch (Exception ex) {
	    log.error( "setMetadata: " + EomDb.getError( ex ), ex );
	    throw ex;
	}
    }

}
