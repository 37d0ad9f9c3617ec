/*
 * Stand-in for the maker's com.evmefen.image.JpegFile (the maker's image-metadata library is
 * not available): the XMP packet (APP1) and the IPTC data (APP13, image resource 0x0404) of a
 * JPEG file. Reading, the XMP rewrite and the APP13 removal are handed on to Apache Commons
 * Imaging; the IPTC block (written as UTF-8) and the new APP13 segment are made here.
 */
package com.evmefen.image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.imaging.bytesource.ByteSource;
import org.apache.commons.imaging.formats.jpeg.JpegImageParser;
import org.apache.commons.imaging.formats.jpeg.JpegImagingParameters;
import org.apache.commons.imaging.formats.jpeg.JpegPhotoshopMetadata;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcBlock;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcParser;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcRecord;
import org.apache.commons.imaging.formats.jpeg.iptc.JpegIptcRewriter;
import org.apache.commons.imaging.formats.jpeg.iptc.PhotoshopApp13Data;
import org.apache.commons.imaging.formats.jpeg.xmp.JpegXmpRewriter;

import com.evmefen.io.SeekableInputStreamBuffer;
import com.evmefen.io.SeekableOutputStreamBuffer;

/**
 * A JPEG image. Segments other than the XMP APP1 and the Photoshop APP13 are copied unchanged;
 * the APP13's other image resources are kept.
 */
public class JpegFile implements ImageFileHandler {

    private final SeekableInputStreamBuffer in;
    private byte[] data;
    private List<IptcBlock> otherBlocks = new ArrayList<IptcBlock>();

    private JpegFile(SeekableInputStreamBuffer in) {
        this.in = in;
    }

    /**
     * A handler when the file starts with a JPEG SOI marker, else null. The buffer is left at
     * position 0.
     */
    public static JpegFile create(SeekableInputStreamBuffer in) throws IOException {
        in.seek(0);
        int b0 = in.read();
        int b1 = in.read();
        int b2 = in.read();
        in.seek(0);
        if (b0 == 0xff && b1 == 0xd8 && b2 == 0xff) {
            return new JpegFile(in);
        }
        return null;
    }

    private byte[] getData() throws IOException {
        if (data == null) {
            data = in.readAll();
            in.seek(0);
        }
        return data;
    }

    @Override
    public ImageMetadata getMetadata() throws IOException {
        ByteSource bs = ByteSource.array(getData());
        JpegImageParser parser = new JpegImageParser();
        String xmp = parser.getXmpXml(bs, new JpegImagingParameters());
        List<IptcRecord> records = new ArrayList<IptcRecord>();
        JpegPhotoshopMetadata ps = parser.getPhotoshopMetadata(bs, new JpegImagingParameters());
        if (ps != null && ps.photoshopApp13Data != null) {
            records.addAll(ps.photoshopApp13Data.getRecords());
            otherBlocks = new ArrayList<IptcBlock>(ps.photoshopApp13Data.getNonIptcBlocks());
        }
        return new ImageMetadata(xmp, records);
    }

    /**
     * The JPEG with an APP13 segment of that content after SOI and the APP0/APP1 segments.
     */
    private static ByteArrayOutputStream insertApp13(byte[] jpeg, byte[] app13) throws IOException {
        if (app13.length + 2 > 0xffff) {
            throw new IOException("IPTC data too large for one APP13 segment: " + app13.length);
        }
        int p = 2;
        while (p + 4 <= jpeg.length && (jpeg[p] & 0xff) == 0xff
                && ((jpeg[p + 1] & 0xff) == 0xe0 || (jpeg[p + 1] & 0xff) == 0xe1)) {
            p += 2 + (((jpeg[p + 2] & 0xff) << 8) | (jpeg[p + 3] & 0xff));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(jpeg.length + app13.length + 4);
        out.write(jpeg, 0, p);
        int len = app13.length + 2;
        out.write(0xff);
        out.write(0xed);
        out.write(len >> 8);
        out.write(len);
        out.write(app13);
        out.write(jpeg, p, jpeg.length - p);
        return out;
    }

    @Override
    public MetadataReplacer createMetadataReplacer(final SeekableOutputStreamBuffer out) {
        return new MetadataReplacer() {
            @Override
            public void replace(ImageMetadata meta) throws IOException {
                ByteArrayOutputStream tmp = new ByteArrayOutputStream();
                byte[] iim = meta.getIptcBlock();
                List<IptcBlock> blocks = new ArrayList<IptcBlock>();
                for (IptcBlock b : otherBlocks) {
                    if (b.getBlockType() != PsdFile.RES_IPTC_DIGEST) {
                        blocks.add(b);
                    } else if (iim != null) {
                        blocks.add(new IptcBlock(b.getBlockType(), b.getBlockNameBytes(), PsdFile.md5(iim)));
                    }
                }
                if (iim != null) {
                    blocks.add(new IptcBlock(PsdFile.RES_IPTC, new byte[0], iim));
                }
                // the Photoshop APP13 goes, and comes back (when it has blocks) with the IPTC
                // block made here (UTF-8) and the other blocks as they were
                new JpegIptcRewriter().removeIptc(getData(), tmp, true);
                if (!blocks.isEmpty()) {
                    byte[] app13 = new IptcParser().writePhotoshopApp13Segment(
                            new PhotoshopApp13Data(new ArrayList<IptcRecord>(), blocks));
                    tmp = insertApp13(tmp.toByteArray(), app13);
                }
                if (meta.getXmp() != null) {
                    new JpegXmpRewriter().updateXmpXml(tmp.toByteArray(), out, meta.getXmp());
                } else {
                    tmp.writeTo(out);
                }
                out.flush();
            }
        };
    }
}
