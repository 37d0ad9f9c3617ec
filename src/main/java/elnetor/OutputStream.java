/*
 * Buffers bytes written by a JSP in a 16384-byte array and, on each flush, passes them to a
 * FileTransfer and, when an embedding Writer is given, decodes them into characters for it. Bytes
 * of an incomplete trailing character are carried over between flushes; close flushes and then
 * decodes any leftover bytes as final input.
 */
package elnetor;

import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import javax.servlet.ServletOutputStream;

// use this to get data from Jsp to ft
public class OutputStream extends ServletOutputStream {
  FileTransfer ft;
  Writer embed; // embedded somewhere else
  byte[] buf = new byte[16384];
  int used;
  /**
   * Reused for every single-byte write so no array is allocated per byte.
   */
  byte[] b1 = new byte[] { 0 };
  private boolean flushed;
  private String encoding = "ISO-8859-1";
  private CharsetDecoder decoder;
  private byte[] rest = new byte[0];

  OutputStream(FileTransfer ft, Writer embed) {
    this.ft = ft;
    this.embed = embed;
   }

  public void close() throws IOException {
    flush();
    if (embed != null && rest.length > 0)
      embed.write(decode(0, true));
  }

  private String decode(int len, boolean last) {
    if (decoder == null)
      decoder = Charset.forName(encoding).newDecoder()
          .onMalformedInput(CodingErrorAction.REPLACE)
          .onUnmappableCharacter(CodingErrorAction.REPLACE);
    // Joins the carried-over bytes with the new buffered bytes so a character split across flushes
    // is decoded whole.
    ByteBuffer in = ByteBuffer.allocate(rest.length + len);
    in.put(rest).put(buf, 0, len);
    in.flip();
    // Sized from the decoder's maximum chars per byte plus one, so the whole input fits in one
    // decode call.
    CharBuffer out = CharBuffer.allocate((int) (in.remaining() * decoder.maxCharsPerByte()) + 1);
    decoder.decode(in, out, last);
    if (last) {
      decoder.flush(out);
      decoder.reset();
    }
    // Whatever the decoder did not consume becomes the carry-over for the next call.
    rest = new byte[in.remaining()];
    in.get(rest);
    out.flip();
    return out.toString();
  }

  public void flush() throws IOException {
    if (used > 0) {
      flushed = true;
      // The same bytes go to the transfer and, decoded with the current encoding, to the embedding
      // writer; an incomplete trailing character is held until the next flush.
      ft.write(buf, 0, used);
      if (embed != null) {
        embed.write(decode(used, false));
      }
    }
    used = 0;
  }

  public void write(byte[] b, int off, int len) throws IOException {
    // Copies in chunks that fit the buffer; writing 20000 bytes into an empty buffer copies 16384,
    // then flushes at the next pass and copies the remaining 3616.
    for (int k, n = len; n > 0;) {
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
    if (encoding != null) {
      this.encoding = encoding;
      // The decoder is rebuilt lazily, so bytes already carried over are decoded with the new
      // encoding.
      decoder = null;
    }
  }

  public void reset() {
    // Once anything has been flushed, buffered bytes are kept, since earlier output already
    // reached the transfer.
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
