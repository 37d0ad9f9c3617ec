/*
 * Stand-in for the maker's com.evmefen.image.MetadataReplacer (the maker's image-metadata
 * library is not available).
 */
package com.evmefen.image;

import java.io.IOException;

/**
 * Writes an image to its output with the metadata blocks replaced by those of the given
 * metadata; everything else is copied unchanged. The output buffer is flushed at the end.
 */
public interface MetadataReplacer {

    public void replace(ImageMetadata metadata) throws IOException;
}
