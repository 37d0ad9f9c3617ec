/*
 * Stand-in for the maker's com.evmefen.image.PsdFile (the maker's image-metadata library is
 * not available): the IPTC (resource 0x0404) and XMP (resource 0x0424) image resources of a
 * Photoshop file. The IIM records are read with Apache Commons Imaging's IptcParser; the file
 * layout and the resource blocks are handled here.
 */
package com.evmefen.image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.imaging.formats.jpeg.iptc.IptcParser;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcRecord;

import com.evmefen.io.SeekableInputStreamBuffer;
import com.evmefen.io.SeekableOutputStreamBuffer;

/**
 * A PSD (or PSB) image: header, colour mode data, image resources, then layers and image data.
 * Only the image resources section is rewritten; the rest is copied unchanged.
 */
public class PsdFile implements ImageFileHandler {

    static final int RES_IPTC = 0x0404;
    static final int RES_IPTC_DIGEST = 0x0425;
    static final int RES_XMP = 0x0424;

    /** One image resource block. */
    static class Resource {
        byte[] signature;
        int id;
        byte[] name;
        byte[] data;

        Resource(byte[] signature, int id, byte[] name, byte[] data) {
            this.signature = signature;
            this.id = id;
            this.name = name;
            this.data = data;
        }
    }

    /** Gives access to Commons Imaging's IIM block reader. */
    static class Iim extends IptcParser {
        List<IptcRecord> parse(byte[] block) {
            return parseIptcBlock(block);
        }
    }

    private final SeekableInputStreamBuffer in;
    /** position and length of the image resources data (after its length field) */
    private long resStart;
    private long resLength;
    private List<Resource> resources;

    private PsdFile(SeekableInputStreamBuffer in) {
        this.in = in;
    }

    /**
     * A handler when the file starts with a PSD/PSB signature, else null. The buffer is left
     * at position 0.
     */
    public static PsdFile create(SeekableInputStreamBuffer in) throws IOException {
        in.seek(0);
        byte[] sig = new byte[6];
        int n = in.read(sig, 0, 6);
        while (n > 0 && n < 6) {
            int m = in.read(sig, n, 6 - n);
            if (m < 0) {
                break;
            }
            n += m;
        }
        in.seek(0);
        if (n == 6 && sig[0] == '8' && sig[1] == 'B' && sig[2] == 'P' && sig[3] == 'S'
                && sig[4] == 0 && (sig[5] == 1 || sig[5] == 2)) {
            return new PsdFile(in);
        }
        return null;
    }

    private void readResources() throws IOException {
        if (resources != null) {
            return;
        }
        in.seek(26);
        long colorModeLength = in.readInt() & 0xffffffffL;
        in.seek(26 + 4 + colorModeLength);
        resLength = in.readInt() & 0xffffffffL;
        resStart = in.getPosition();
        byte[] section = new byte[(int) resLength];
        in.readFully(section);
        resources = parseResources(section);
        in.seek(0);
    }

    @Override
    public ImageMetadata getMetadata() throws IOException {
        readResources();
        String xmp = null;
        List<IptcRecord> records = new ArrayList<IptcRecord>();
        for (Resource r : resources) {
            if (r.id == RES_XMP) {
                xmp = new String(r.data, StandardCharsets.UTF_8);
            } else if (r.id == RES_IPTC) {
                records.addAll(new Iim().parse(r.data));
            }
        }
        return new ImageMetadata(xmp, records);
    }

    @Override
    public MetadataReplacer createMetadataReplacer(final SeekableOutputStreamBuffer out) {
        return new MetadataReplacer() {
            @Override
            public void replace(ImageMetadata meta) throws IOException {
                readResources();
                byte[] section = writeResources(resources, meta.getIptcBlock(), meta.getXmp(), true);
                in.seek(0);
                in.copyTo(out, resStart - 4);
                writeInt(out, section.length);
                out.write(section);
                in.seek(resStart + resLength);
                in.copyTo(out, in.length() - (resStart + resLength));
                out.flush();
                in.seek(0);
            }
        };
    }

    /**
     * Splits an image resources section into its blocks.
     */
    static List<Resource> parseResources(byte[] b) throws IOException {
        List<Resource> list = new ArrayList<Resource>();
        int p = 0;
        while (p + 12 <= b.length) {
            byte[] sig = new byte[] {b[p], b[p + 1], b[p + 2], b[p + 3]};
            int id = ((b[p + 4] & 0xff) << 8) | (b[p + 5] & 0xff);
            int nameLen = b[p + 6] & 0xff;
            byte[] name = new byte[nameLen];
            System.arraycopy(b, p + 7, name, 0, nameLen);
            p += 6 + ((1 + nameLen + 1) & ~1);
            if (p + 4 > b.length) {
                throw new IOException("truncated image resource block");
            }
            int size = ((b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
            p += 4;
            if (size < 0 || p + size > b.length) {
                throw new IOException("truncated image resource block");
            }
            byte[] data = new byte[size];
            System.arraycopy(b, p, data, 0, size);
            p += (size + 1) & ~1;
            list.add(new Resource(sig, id, name, data));
        }
        return list;
    }

    /**
     * Writes the resource blocks with the IPTC block replaced by iim (left out when null), the IPTC digest brought up to date, and the XMP block replaced (added only when
     * addXmp). Other blocks are copied in their order.
     */
    static byte[] writeResources(List<Resource> resources, byte[] iim, String xmp,
            boolean addXmp) throws IOException {
        byte[] xmpBytes = xmp == null ? null : xmp.getBytes(StandardCharsets.UTF_8);
        byte[] bim = new byte[] {'8', 'B', 'I', 'M'};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean iimDone = false;
        boolean xmpDone = false;
        for (Resource r : resources) {
            if (r.id == RES_IPTC) {
                if (iim != null && !iimDone) {
                    writeBlock(out, r.signature, r.id, r.name, iim);
                    iimDone = true;
                }
            } else if (r.id == RES_IPTC_DIGEST) {
                if (iim != null) {
                    writeBlock(out, r.signature, r.id, r.name, md5(iim));
                }
            } else if (r.id == RES_XMP && xmpBytes != null) {
                if (!xmpDone) {
                    writeBlock(out, r.signature, r.id, r.name, xmpBytes);
                    xmpDone = true;
                }
            } else {
                writeBlock(out, r.signature, r.id, r.name, r.data);
            }
        }
        if (iim != null && !iimDone) {
            writeBlock(out, bim, RES_IPTC, new byte[0], iim);
        }
        if (xmpBytes != null && !xmpDone && addXmp) {
            writeBlock(out, bim, RES_XMP, new byte[0], xmpBytes);
        }
        return out.toByteArray();
    }

    static byte[] md5(byte[] b) throws IOException {
        try {
            return MessageDigest.getInstance("MD5").digest(b);
        } catch (java.security.NoSuchAlgorithmException ex) {
            throw new IOException(ex);
        }
    }

    private static void writeBlock(ByteArrayOutputStream out, byte[] sig, int id, byte[] name,
            byte[] data) throws IOException {
        out.write(sig);
        out.write(id >> 8);
        out.write(id);
        out.write(name.length);
        out.write(name);
        if ((name.length & 1) == 0) {
            out.write(0);
        }
        writeInt(out, data.length);
        out.write(data);
        if ((data.length & 1) != 0) {
            out.write(0);
        }
    }

    static void writeInt(java.io.OutputStream out, int v) throws IOException {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
