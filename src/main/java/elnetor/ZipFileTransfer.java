/*
 * Stores each file sent through the FileTransfer hooks as one entry of a shared zip stream. Bytes
 * from writeImpl go to a temporary file created in openImpl; closeImpl then copies that file into
 * the zip under the transfer's path. openImpl sets up the stream and file that writeImpl,
 * closeImpl and abortImpl use, so it has to run first.
 */
package elnetor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;

import org.apache.log4j.Logger;

class ZipFileTransfer extends FileTransfer {
    ZipOutputStreamWrapper zw;
    String path;
    File tmpFile;
    OutputStream os;

    public ZipFileTransfer(String path, ZipOutputStreamWrapper zw) {
        super(path, true, false);
        this.path = path;
        this.zw = zw;
    }

    @Override
    public void connectImpl() throws Exception {
        Log.log.debug("@========= zip ft connect");
    }

    @Override
    public void openImpl() throws Exception {
        Log.log.debug("@========= zip ft open");
        tmpFile = null;
        try {
            // A failure here is logged with the temp directory, any half-made file is deleted, and
            // the exception is rethrown.
            tmpFile = File.createTempFile("zipft-", null);
            os = new BufferedOutputStream(new FileOutputStream(tmpFile));
        } catch (Exception ex) {
            Log.log.debug("tmpFile == null: " + (tmpFile == null));
            Log.log.debug("java.io.tmpdir: " + System.getProperty("java.io.tmpdir"));
            Log.log.error(ex);
            if (tmpFile != null) {
                try {
                    tmpFile.delete();
                } catch (Exception ex1) {
                }
            }
            throw ex;
        }
        // Backup cleanup in case neither closeImpl nor abortImpl deletes the file.
        tmpFile.deleteOnExit();
    }

    @Override
    public void writeImpl(byte[] buf, int start, int count) throws Exception {
        os.write(buf, start, count);
    }

    /**
     * Errors while copying are logged and rethrown; the entry is still closed and the temporary
     * file deleted.
     */
    @Override
    public void closeImpl() throws Exception {
        Log.log.debug("@========= zip ft close");
        // Flushing and closing before the copy puts every buffered byte on disk, so the reader
        // sees the whole file.
        try {
            os.flush();
        }
        finally {
            os.close();
        }
        FileInputStream fis = null;
        ZipEntry entry = null;
        try {
            int count, size;
            byte[] buf;

            // entry is set as soon as the ZipEntry is built, before putNextEntry runs, so the
            // finally block closes the entry even if putNextEntry throws.
            zw.zip.putNextEntry(entry = new ZipEntry(path));
            fis = new FileInputStream(tmpFile);
            // The copy stops once the file's length in bytes has been read, or earlier if read
            // reports end of input.
            size = (int) tmpFile.length();
            buf = new byte[250 * 1024];
            while (size > 0) {
                if ((count = fis.read(buf)) <= 0) {
                    // this should NOT occur
                    break;
                }
                zw.zip.write(buf, 0, count);
                size -= count;
            }
        } catch (Exception ex) {
            Logger.getLogger(ZipFileTransfer.class).error("close: ", ex);
            throw ex;
        } finally {
            if (entry != null) {
                zw.zip.closeEntry();
                Log.log.debug("@========= after zip close entry");
            }
            if (fis != null) {
                fis.close();
            }
            // Runs on success and on failure, so the temporary file never outlives the close.
            tmpFile.delete();
        }

    }

    @Override
    public void abortImpl() throws Exception {
        Log.log.debug("@========= zip ft abort");
        try {
            os.close();
        } catch (Exception ex) {
        }
        // The buffered data is dropped and nothing is added to the zip.
        tmpFile.delete();
    }

    @Override
    public void removeImpl() throws Exception {
    }

    @Override
    public void disconnectImpl() throws Exception {
        Log.log.debug("@========= zip ft disconnect");
    }
}
