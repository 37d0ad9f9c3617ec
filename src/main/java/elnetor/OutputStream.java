package elnetor;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletOutputStream;

// use this to get data from Jsp to ft
public class OutputStream extends ServletOutputStream {
  FileTransfer ft;
  Writer embed; // embedded somewhere else
  /**
   * Bytes are collected up to 16384 before each transfer write.
   */
  byte[] buf = new byte[16384];
  int used;
  byte[] b1 = new byte[] { 0 };
  private boolean flushed;
  private String encoding = "ISO-8859-1";

  OutputStream(FileTransfer ft, Writer embed) {
    this.ft = ft;
    this.embed = embed;
   }

  public void close() throws IOException {
    flush();
  }

  public void flush() throws IOException {
    if (used > 0) {
      flushed = true;
      // The same bytes go to the transfer and, decoded with the current encoding, to the embedding
      // writer.
      ft.write(buf, 0, used);
      if (embed != null) {
        embed.write(new String(buf, 0, used, encoding));
      }
    }
    used = 0;
  }

  public void write(byte[] b, int off, int len) throws IOException {
    for (int k, n = len; n > 0;) {
      // The buffer is flushed only when full. For example, 20000 bytes into an empty buffer copy
      // 16384, flush, and leave 3616 buffered.
      if (used >= buf.length)
        flush();

      k = n;
      if (k > buf.length - used)
        k = buf.length - used;

      System.arraycopy(b, off, buf, used, k);

      n -= k;
      off += k;
      used += k;
    }
  }

  public void write(int b) throws IOException {
    b1[0] = (byte)b;
    write(b1, 0, 1);
  }

  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  public boolean isFlushed() { return flushed; }

  public void setEncoding(String encoding) {
    if (encoding != null)
      this.encoding = encoding;
  }

  /**
   * Buffered bytes are dropped only if nothing has been flushed yet. After the first flush, reset
   * leaves the buffer alone.
   */
  public void reset() {
    if (!isFlushed())
      used = 0;
  }

  public int getBufferSize() {
    return buf.length;
  }

  public boolean isReady() {
    return true;
  }

  public void setWriteListener(javax.servlet.WriteListener writeListener) {
  }
}
