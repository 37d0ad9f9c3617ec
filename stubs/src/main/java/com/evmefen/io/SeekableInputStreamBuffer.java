/*
 * Stand-in for the maker's com.evmefen.io.SeekableInputStreamBuffer (the maker's image and I/O
 * library is not available): buffered, seekable reading of an image file for the format
 * classes of com.evmefen.image.
 */
package com.evmefen.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A read buffer over a seekable stream, with big-endian number reads. The stream is the public
 * field {@code sis}; closing it is the caller's job.
 */
public class SeekableInputStreamBuffer extends InputStream {

    public final FileSeekableInputStream sis;

    private final byte[] buf = new byte[8192];
    /** file position of buf[0] */
    private long bufStart;
    private int bufLen;
    private int bufPos;

    public SeekableInputStreamBuffer(FileSeekableInputStream sis) throws IOException {
        this.sis = sis;
        this.bufStart = sis.getPosition();
    }

    private boolean fill() throws IOException {
        bufStart += bufLen;
        bufPos = 0;
        bufLen = 0;
        sis.seek(bufStart);
        int n = sis.read(buf, 0, buf.length);
        if (n <= 0) {
            return false;
        }
        bufLen = n;
        return true;
    }

    @Override
    public int read() throws IOException {
        if (bufPos >= bufLen && !fill()) {
            return -1;
        }
        return buf[bufPos++] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (bufPos >= bufLen && !fill()) {
            return -1;
        }
        int n = Math.min(len, bufLen - bufPos);
        System.arraycopy(buf, bufPos, b, off, n);
        bufPos += n;
        return n;
    }

    public void readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = read(b, off, len);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
            len -= n;
        }
    }

    private int readUnsignedShort() throws IOException {
        int a = read();
        int b = read();
        if ((a | b) < 0) {
            throw new EOFException();
        }
        return (a << 8) | b;
    }

    public int readInt() throws IOException {
        return (readUnsignedShort() << 16) | readUnsignedShort();
    }

    public void seek(long pos) throws IOException {
        if (pos >= bufStart && pos <= bufStart + bufLen) {
            bufPos = (int) (pos - bufStart);
        } else {
            bufStart = pos;
            bufLen = 0;
            bufPos = 0;
        }
    }

    public long getPosition() {
        return bufStart + bufPos;
    }

    public long length() throws IOException {
        return sis.length();
    }

    /**
     * The whole file, from position 0; the position is left at the end.
     */
    public byte[] readAll() throws IOException {
        long len = length();
        if (len > Integer.MAX_VALUE - 8) {
            throw new IOException("file too large: " + len);
        }
        byte[] b = new byte[(int) len];
        seek(0);
        readFully(b);
        return b;
    }

    /**
     * Copies len bytes from the current position to out.
     */
    public void copyTo(java.io.OutputStream out, long len) throws IOException {
        byte[] b = new byte[8192];
        while (len > 0) {
            int n = read(b, 0, (int) Math.min(b.length, len));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(b, 0, n);
            len -= n;
        }
    }
}
