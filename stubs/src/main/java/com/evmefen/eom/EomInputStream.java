/* Stand-in for the maker's library class com.evmefen.eom.EomInputStream (can't be had): an
 * InputStream over a repository format, read in chunks through EOM.ReadFormat.read. */
package com.evmefen.eom;

import java.io.IOException;
import java.io.InputStream;

import EOM.ReadFormat;

/**
 * Streams the bytes of a repository format. Reads go to the server at a running offset, at most
 * {@link #CHUNK} bytes a call, until the size given at construction; skip only moves the offset.
 */
public class EomInputStream extends InputStream {

  static final int CHUNK = 64 * 1024;

  private ReadFormat rf;
  private final long size;
  private long pos;

  private byte[] buf;
  private int bufPos;

  public EomInputStream(ReadFormat rf, long size) {
    this.rf = rf;
    this.size = size < 0 ? 0 : size;
  }

  /**
   * Fills the buffer from the current offset. Returns false at the end.
   */
  private boolean fill() throws IOException {
    if (buf != null && bufPos < buf.length)
      return true;
    if (rf == null)
      throw new IOException("stream closed");
    if (pos >= size)
      return false;
    int len = (int)Math.min(CHUNK, size - pos);
    try {
      buf = rf.read((int)pos, len);
    }
    catch (Exception ex) {
      throw new IOException("read at " + pos + ": " + ex, ex);
    }
    bufPos = 0;
    if (buf == null || buf.length == 0) {
      // the format is shorter than announced
      buf = null;
      pos = size;
      return false;
    }
    pos += buf.length;
    return true;
  }

  @Override
  public int read() throws IOException {
    if (!fill())
      return -1;
    return buf[bufPos++] & 0xff;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0)
      return 0;
    if (!fill())
      return -1;
    int n = Math.min(len, buf.length - bufPos);
    System.arraycopy(buf, bufPos, b, off, n);
    bufPos += n;
    return n;
  }

  @Override
  public long skip(long n) throws IOException {
    if (n <= 0)
      return 0;
    long skipped = 0;
    if (buf != null && bufPos < buf.length) {
      int k = (int)Math.min(n, buf.length - bufPos);
      bufPos += k;
      skipped = k;
      n -= k;
    }
    if (n > 0) {
      long k = Math.min(n, size - pos);
      if (k > 0) {
        pos += k;
        skipped += k;
      }
    }
    return skipped;
  }

  @Override
  public void close() throws IOException {
    rf = null;
    buf = null;
  }
}
