/*
 * Stand-in for the maker's com.evmefen.io.FileSeekableInputStream (the maker's image and I/O
 * library is not available): a seekable input stream over a RandomAccessFile.
 */
package com.evmefen.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Reads a file from any position. Closing it closes the file.
 */
public class FileSeekableInputStream extends InputStream {

    private final RandomAccessFile raf;

    public FileSeekableInputStream(RandomAccessFile raf) {
        this.raf = raf;
    }

    @Override
    public int read() throws IOException {
        return raf.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return raf.read(b, off, len);
    }

    public void seek(long pos) throws IOException {
        raf.seek(pos);
    }

    public long getPosition() throws IOException {
        return raf.getFilePointer();
    }

    public long length() throws IOException {
        return raf.length();
    }

    @Override
    public void close() throws IOException {
        raf.close();
    }
}
