/*
 * Stand-in for the maker's com.evmefen.io.SeekableOutputStreamBuffer (the maker's image and
 * I/O library is not available): buffered, seekable writing of an image file for the format
 * classes of com.evmefen.image.
 */
package com.evmefen.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A write buffer over a file stream. The stream is the public field {@code ios}; the
 * writers flush this buffer when done, and closing the stream is the caller's job.
 */
public class SeekableOutputStreamBuffer extends OutputStream {

    public final FileIOStream ios;

    private final byte[] buf = new byte[8192];
    private int bufLen;

    public SeekableOutputStreamBuffer(FileIOStream ios) {
        this.ios = ios;
    }

    @Override
    public void write(int b) throws IOException {
        if (bufLen == buf.length) {
            flush();
        }
        buf[bufLen++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (len > buf.length - bufLen) {
            flush();
            if (len >= buf.length) {
                ios.write(b, off, len);
                return;
            }
        }
        System.arraycopy(b, off, buf, bufLen, len);
        bufLen += len;
    }

    @Override
    public void flush() throws IOException {
        if (bufLen > 0) {
            ios.write(buf, 0, bufLen);
            bufLen = 0;
        }
    }

    /**
     * Flushes and closes the underlying stream.
     */
    @Override
    public void close() throws IOException {
        flush();
        ios.close();
    }
}
