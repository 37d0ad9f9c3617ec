/*
 * Stand-in for the maker's com.evmefen.image.TiffFile (the maker's image-metadata library is
 * not available): the XMP (tag 700), IPTC (tag 33723) and Photoshop image resource (tag 34377)
 * fields of a TIFF file's first directory. Reading the file and the lossless rewrite are
 * handed on to Apache Commons Imaging.
 */
package com.evmefen.image;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.imaging.bytesource.ByteSource;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcRecord;
import org.apache.commons.imaging.formats.tiff.TiffDirectory;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.TiffImageParser;
import org.apache.commons.imaging.formats.tiff.TiffImagingParameters;
import org.apache.commons.imaging.formats.tiff.constants.TiffDirectoryConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffDirectoryType;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.fieldtypes.AbstractFieldType;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoUndefineds;
import org.apache.commons.imaging.formats.tiff.write.TiffImageWriterLossless;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputField;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

import com.evmefen.io.SeekableInputStreamBuffer;
import com.evmefen.io.SeekableOutputStreamBuffer;

/**
 * A TIFF image (classic TIFF, either byte order). The rewritten file keeps the image data
 * where it was and has the metadata fields replaced in its first directory.
 */
public class TiffFile implements ImageFileHandler {

    static final int TAG_XMP = 700;
    static final int TAG_IPTC = 33723;
    static final int TAG_PHOTOSHOP = 34377;

    private static final TagInfo IPTC_INFO =
            new TagInfoUndefineds("IPTC-NAA", TAG_IPTC, -1, TiffDirectoryType.TIFF_DIRECTORY_ROOT);
    private static final TagInfo PHOTOSHOP_INFO =
            new TagInfoUndefineds("Photoshop", TAG_PHOTOSHOP, -1, TiffDirectoryType.TIFF_DIRECTORY_ROOT);

    private final SeekableInputStreamBuffer in;
    private byte[] data;
    private TiffImageMetadata tiffMetadata;
    /** the blocks of tag 34377, or null when the file has none */
    private List<PsdFile.Resource> resources;

    private TiffFile(SeekableInputStreamBuffer in) {
        this.in = in;
    }

    /**
     * A handler when the file starts with a TIFF header ("II*\0" or "MM\0*"), else null. The
     * buffer is left at position 0.
     */
    public static TiffFile create(SeekableInputStreamBuffer in) throws IOException {
        in.seek(0);
        int b0 = in.read();
        int b1 = in.read();
        int b2 = in.read();
        int b3 = in.read();
        in.seek(0);
        if (b0 == 'I' && b1 == 'I' && b2 == 42 && b3 == 0 || b0 == 'M' && b1 == 'M' && b2 == 0 && b3 == 42) {
            return new TiffFile(in);
        }
        return null;
    }

    private void read() throws IOException {
        if (data != null) {
            return;
        }
        data = in.readAll();
        in.seek(0);
        tiffMetadata = (TiffImageMetadata) new TiffImageParser().getMetadata(
                ByteSource.array(data), new TiffImagingParameters());
    }

    private TiffField rootField(int tag) {
        TiffDirectory root = tiffMetadata == null ? null
                : tiffMetadata.findDirectory(TiffDirectoryConstants.DIRECTORY_TYPE_ROOT);
        if (root == null) {
            return null;
        }
        for (TiffField f : root) {
            if (f.getTag() == tag) {
                return f;
            }
        }
        return null;
    }

    @Override
    public ImageMetadata getMetadata() throws IOException {
        read();
        String xmp = null;
        TiffField f = rootField(TAG_XMP);
        if (f != null) {
            xmp = new String(f.getByteArrayValue(), StandardCharsets.UTF_8);
        }
        List<IptcRecord> records = new ArrayList<IptcRecord>();
        f = rootField(TAG_PHOTOSHOP);
        if (f != null) {
            resources = PsdFile.parseResources(f.getByteArrayValue());
        }
        f = rootField(TAG_IPTC);
        if (f != null) {
            records.addAll(new PsdFile.Iim().parse(f.getByteArrayValue()));
        } else if (resources != null) {
            for (PsdFile.Resource r : resources) {
                if (r.id == PsdFile.RES_IPTC) {
                    records.addAll(new PsdFile.Iim().parse(r.data));
                }
            }
        }
        return new ImageMetadata(xmp, records);
    }

    @Override
    public MetadataReplacer createMetadataReplacer(final SeekableOutputStreamBuffer out) {
        return new MetadataReplacer() {
            @Override
            public void replace(ImageMetadata meta) throws IOException {
                read();
                TiffOutputSet set = tiffMetadata.getOutputSet();
                TiffOutputDirectory root = set.getOrCreateRootDirectory();
                if (meta.getXmp() != null) {
                    byte[] x = meta.getXmp().getBytes(StandardCharsets.UTF_8);
                    root.removeField(TAG_XMP);
                    root.add(new TiffOutputField(TiffTagConstants.TIFF_TAG_XMP, AbstractFieldType.BYTE, x.length, x));
                }
                root.removeField(TAG_IPTC);
                byte[] iim = meta.getIptcBlock();
                if (iim != null) {
                    root.add(new TiffOutputField(IPTC_INFO, AbstractFieldType.UNDEFINED, iim.length, iim));
                }
                if (resources != null) {
                    byte[] ps = PsdFile.writeResources(resources, iim, meta.getXmp(), false);
                    root.removeField(TAG_PHOTOSHOP);
                    root.add(new TiffOutputField(PHOTOSHOP_INFO, AbstractFieldType.UNDEFINED, ps.length, ps));
                }
                root.sortFields();
                new TiffImageWriterLossless(set.byteOrder, data).write(out, set);
                out.flush();
            }
        };
    }
}
