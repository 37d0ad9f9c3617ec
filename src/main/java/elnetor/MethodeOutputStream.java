package elnetor;

import EOM.Format;
import EOM.FormatInfo;
import EOM.RepositoryError;
import EOM.WriteFormat;

import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.URI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Writes either to an existing local file named by the format's location URI, when the repository
 * enables that, or through the format's WriteFormat at a running offset.
 */
public class MethodeOutputStream extends java.io.OutputStream {
  private static final Logger log = Logger.getLogger(MethodeOutputStream.class);

  private final Format format;
  private final long finalSize;
  private java.io.OutputStream os;
  private WriteFormat wf;
  private int currentOffset;

  public MethodeOutputStream(Format format, long finalSize,
      Repository rep) throws Exception {
    this.format = format;
    this.finalSize = finalSize;

    if (rep.getUseFormatsLocationURI()) {
      FormatInfo fi = format.get_format_info();
      try {
        if (fi.location_uri != null && fi.location_uri.length() > 0) {
          String mappedUri = rep.mapURI(fi.location_uri);
          log.debug("location URI: " + fi.location_uri
              + " mapped to: " + mappedUri);
          URI uri = new URI(mappedUri);
          String scheme = uri.getScheme();
          // A missing scheme is taken as a plain file path. The mapped string, not the parsed URI,
          // becomes the file name.
          if ("file".equals(scheme) || scheme == null) {
            File f = new File(mappedUri);
            // Only an existing, writable regular file is used. Otherwise os stays null and CORBA
            // i/o is chosen below.
            if (f.exists() && f.isFile() && f.canWrite()) {
              os = new FileOutputStream(f);
            }
          }
        } else {
          log.debug("ignoring location URI: " + fi.location_uri);
        }
      } catch (Exception ex) {
        // Any failure here is logged and falls back to CORBA i/o instead of failing construction.
        log.error("using location URI: " + ex);
        if (ex instanceof RepositoryError) {
          log.error(EomDb.getError(ex));
        }
      }
    }

    if (os != null) {
      // using location URI
      log.debug("using location URI");
    } else {
      // using CORBA
      wf = format;
      log.debug("using CORBA i/o");
      // The format is pre-sized to the expected length, truncated from long to int.
      if (finalSize > 0)
        wf.set_size((int)finalSize);
    }
  }

  /**
   * Closes the file stream, if one is used, and sets the format size
   * to the number of bytes written to it.
   *
   * @exception IOException if an I/O error occurs.
   */
  public void close() throws IOException {
    if (os != null) {
      os.close();
      // In file mode the format size is set only here, from the bytes counted. Resetting
      // currentOffset keeps a second close from setting it again.
      if (currentOffset > 0) {
        try {
          format.set_size(currentOffset);
        } catch (Exception ex) {
          log.error(EomDb.getError(ex));
          throw new IOException("set_size error");
        }
        currentOffset = 0;
      }
    }
  }

  /**
   * Flushes the file stream, if one is used.
   *
   * @exception IOException if an I/O error occurs.
   */
  public void flush() throws IOException {
    if (os != null) os.flush();
  }

  /**
   * Writes <code>len</code> bytes from the specified byte array
   * starting at offset <code>off</code>.
   *
   * @param      b   the data.
   * @param      off   the start offset in the data.
   * @param      len   the number of bytes to write.
   * @exception  IOException  if an I/O error occurs.
   */
  public void write(byte b[], int off, int len) throws IOException {
    if (os != null) {
      os.write(b, off, len);
      currentOffset += len;
    } else {
      // A whole array goes straight through. A slice is copied so that write(byte[]) sees exactly
      // len bytes at the current offset.
      if (off == 0 && len == b.length)
        write(b);
      else {
        byte tb[] = new byte[len];
        System.arraycopy(b, off, tb, 0, len);
        write(tb);
      }
    }
  }

  /**
   * Writes <code>b.length</code> bytes at the current offset, growing
   * the format size when writing past the final size.
   *
   * @param      b   the data.
   * @exception  IOException  if an I/O error occurs.
   */
  public void write(byte b[]) throws IOException {
    if (os != null) {
      os.write(b);
    } else if (wf != null) {
      try {
        // The size grows only past finalSize. With finalSize 100 and offset 96, writing 8 bytes
        // sets size 104 before the write.
        if (currentOffset + b.length > finalSize)
          wf.set_size(currentOffset + b.length);
        wf.write(currentOffset, b);
      } catch (Exception ex) {
        log.error(EomDb.getError(ex));
        throw new IOException("write error");
      }
    }
    // This counts for both modes. The file branch of write(b, off, len) counts its own bytes and
    // never reaches here.
    currentOffset += b.length;
  }

  /**
   * Writes the specified byte.
   *
   * @param      b   the <code>byte</code>.
   * @exception  IOException  if an I/O error occurs.
   */
  public void write(int b) throws IOException {
    if (os != null) {
      os.write(b);
      ++currentOffset;
    } else {
      write(new byte[] {(byte)b});
    }
  }
}
