/* Stand-in for the maker's print library: PxpShape, a frame on a laid-out page: its box and the
 * matrix that places the image in it. */
package com.evmefen.print.pxp;

import java.awt.geom.AffineTransform;

/**
 * A frame: its box (x, y, width, height) in page coordinates, in points of the page grid's unit,
 * and the combined transform that maps the image (in the same points, origin at its top left
 * corner, y down) onto the page. Without a transform the image is not placed.
 */
public class PxpShape
{
    private final PxpPage page;
    private final double x;
    private final double y;
    private final double width;
    private final double height;
    private final AffineTransform combinedTm;

    public PxpShape(PxpPage page, double x, double y, double width, double height, AffineTransform combinedTm)
    {
        this.page = page;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.combinedTm = combinedTm;
    }

    public PxpPage getPage()
    {
        return page;
    }

    public double getX()
    {
        return x;
    }

    public double getY()
    {
        return y;
    }

    public double getWidth()
    {
        return width;
    }

    public double getHeight()
    {
        return height;
    }

    /** A copy of the image-to-page transform, or null. */
    public AffineTransform getCombinedTm()
    {
        return combinedTm != null ? new AffineTransform(combinedTm) : null;
    }
}
