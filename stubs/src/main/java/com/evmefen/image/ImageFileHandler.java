/*
 * Stand-in for the maker's com.evmefen.image.ImageFileHandler (the maker's image-metadata
 * library is not available): what JpegFile, TiffFile and PsdFile offer.
 */
package com.evmefen.image;

import java.io.IOException;

import com.evmefen.io.SeekableOutputStreamBuffer;

/**
 * An image file whose XMP and IPTC metadata can be read and replaced.
 */
public interface ImageFileHandler {

    /**
     * The image's current XMP packet and IPTC (IIM) records.
     */
    public ImageMetadata getMetadata() throws IOException;

    /**
     * A writer that copies this image to out with the metadata blocks replaced; never null.
     */
    public MetadataReplacer createMetadataReplacer(SeekableOutputStreamBuffer out) throws IOException;
}
