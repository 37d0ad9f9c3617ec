package elnetor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Server-side buffered file "transfer" to a local temp file.
 * The 'isPath' flag is kept alongside the destination path.
 *
 */
public class ProxyFileTransfer extends FileTransfer {
  /**
   * Number of holders sharing the temp file. The file is deleted when this drops to zero or below.
   */
  int shareCount = 0;
  File tmpFile;
  OutputStream os;
  boolean isPath;
  byte[] metadataBuf;
  PubContext pubc;

  /**
   * Constructor.
   * @param isPath true for file path from server root, false for file itself
   * @param destPath the destination path where file will be uploaded
   * @param isUpdate update flag
   * @param deleteObject delete flag
   * @param pubc publication context, or null
   */
  public ProxyFileTransfer(boolean isPath, String destPath, boolean isUpdate, boolean deleteObject, PubContext pubc) {
    super(destPath, isUpdate, deleteObject);
    this.isPath = isPath;
    this.pubc = pubc;
  }

  @Deprecated
  public ProxyFileTransfer(boolean isPath, String destPath, boolean isUpdate, boolean deleteObject) {
    this(isPath, destPath, isUpdate, deleteObject, null);
  }

  /** Shared usage protection */
  void acquire() {
    Log.log.debug("@============ proxy acquire");
    synchronized (this) {
      shareCount++;
    }
  }

  /** Shared usage protection */
  void release() {
    Log.log.debug("@============ proxy release");
    synchronized (this) {
      // A release with no matching acquire takes the count from 0 to -1, so it also deletes the
      // file. Extra releases never drive the deletion twice, because tmpFile is cleared.
      if (--shareCount <= 0 && tmpFile != null) {
        tmpFile.delete();
        tmpFile = null;
      }
    }
  }

  public void connectImpl() throws Exception {}

  public void openImpl() throws Exception {
    // Cleared first so the catch block can tell whether createTempFile succeeded before opening
    // the stream failed.
    tmpFile = null;
    try {
      os = new BufferedOutputStream(new FileOutputStream(tmpFile = File.createTempFile("proxyftp-", null)));
    }
    catch(Exception ex) {
      Log.log.debug("tmpFile == null: " + (tmpFile == null));
      Log.log.debug("java.io.tmpdir: " + System.getProperty("java.io.tmpdir"));
      Log.log.error(ex);
      // The file exists but its stream could not be opened. It is removed so a failed open leaves
      // no stray temp file.
      if (tmpFile != null) {
        try {
          tmpFile.delete();
        }
        catch(Exception ex1) {}
      }
      throw ex;
    }
    // Backstop for release(): the file is still removed at JVM exit if no holder ever releases it.
    tmpFile.deleteOnExit();
  }

  public void writeImpl(byte[] buf, int start, int count) throws Exception {
    os.write(buf, start, count);
  }

  public void closeImpl() throws Exception {
    try {
      os.flush();
    }
    finally {
      os.close();
    }
  }

  public void abortImpl() throws Exception {
    Log.log.debug("@============ proxy abort");
    try {
      // Close errors are ignored so the temp file is still deleted.
      os.close();
    }
    catch(Exception ex) {}
    tmpFile.delete();
  }

  public void removeImpl() throws Exception {}

  public void disconnectImpl() throws Exception {}

  public void setMetadata(byte[] metadataBuf) throws Exception {
    this.metadataBuf = metadataBuf;
  }
}
