/* Stand-in for the maker's image-crop library: CropData, the crop of an image for the external
 * image tool (its -size, -nat and -ar arguments) and a file-name suffix unique per crop. */
package com.evmefen.crop;

public interface CropData
{
    /** Width to height ratio of the kept part, relative to the image's own ratio (the -ar argument). */
    String getAspectRatioString();

    /** The matrix "a b c d e f" mapping the image, in fractions of its size, onto the unit square of the kept part (-nat). */
    String getTransformString();

    /** Side of the square, in PostScript points, that the output image must fit (-size). */
    int getCropSquareSide();

    /** A suffix for output file names, the same for the same crop ("_c" + hash). */
    String getCropAndHashSuffix();
}
