/*
 * Stand-in for the maker's com.evmefen.io.FileIOStream (the maker's image and I/O library is
 * not available): an output stream over a RandomAccessFile.
 */
package com.evmefen.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Writes a file from its current position. Closing it closes the file.
 */
public class FileIOStream extends OutputStream {

    private final RandomAccessFile raf;

    public FileIOStream(RandomAccessFile raf) {
        this.raf = raf;
    }

    @Override
    public void write(int b) throws IOException {
        raf.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        raf.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        raf.close();
    }
}
