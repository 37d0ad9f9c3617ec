package elnetor;

import java.util.zip.ZipOutputStream;

/**
 * Pairs a FileTransfer with the ZipOutputStream that ZipFileTransfer writes its entries into.
 */
public class ZipOutputStreamWrapper {
    FileTransfer ft;
    ZipOutputStream zip;

    public ZipOutputStreamWrapper(FileTransfer ft, ZipOutputStream zip) {
        this.ft = ft;
        this.zip = zip;
    }

}
