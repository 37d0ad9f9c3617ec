/* Stand-in for the maker's print library: PxpShape, a frame on a laid-out page: its box and the
 * matrix that places the image in it. */
package com.evmefen.print.pxp;

import java.awt.geom.AffineTransform;

import org.w3c.dom.Element;

/**
 * A frame: its box (x, y, width, height) in page coordinates, in points of the page grid's unit,
 * and the combined transform that maps the image (in the same points, origin at its top left
 * corner, y down) onto the page. Without a transform the image is not placed.
 */
public class PxpShape
{
    private PxpPage page;
    private double x;
    private double y;
    private double width;
    private double height;
    private AffineTransform combinedTm;

    public PxpShape()
    {
    }

    public PxpShape(PxpPage page, double x, double y, double width, double height, AffineTransform combinedTm)
    {
        this.page = page;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.combinedTm = combinedTm;
    }

    /**
     * A shape from a page-XML element with attributes x, y, width, height and tm ("a b c d e f",
     * the matrix [a c e; b d f]).
     */
    public static PxpShape fromElement(PxpPage page, Element e)
    {
        AffineTransform tm = null;
        String s = e.getAttribute("tm").trim();
        if (s.length() > 0)
        {
            String[] p = s.split("[\\s,]+");
            if (p.length != 6)
                throw new IllegalArgumentException("tm needs 6 numbers: " + s);
            double[] m = new double[6];
            for (int i = 0; i < 6; i++)
                m[i] = Double.parseDouble(p[i]);
            tm = new AffineTransform(m);
        }
        return new PxpShape(page, num(e, "x"), num(e, "y"), num(e, "width"), num(e, "height"), tm);
    }

    private static double num(Element e, String name)
    {
        String s = e.getAttribute(name).trim();
        return s.length() > 0 ? Double.parseDouble(s) : 0;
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
