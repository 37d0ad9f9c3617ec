/* Stand-in for the maker's geometry library: ImageUtil, which crops and transforms an image file
 * in place to what a page frame shows of it. */
package com.evmefen.geom;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageUtil
{
    /** Largest side of a result, in pixels. */
    static final int MAX_SIDE = 16384;

    private ImageUtil()
    {
    }

    /**
     * Rewrites img with the part of the image that the frame srect shows. The image is wPt x hPt
     * points (origin top left, y down); tm maps it onto the page, where srect is given, in the same
     * points. The result keeps the image's own pixel density and its file format; the frame's area
     * outside the image is white (transparent for formats with alpha).
     */
    public static void transform(File img, double wPt, double hPt, AffineTransform tm, Rectangle2D srect)
            throws IOException
    {
        if (wPt <= 0 || hPt <= 0 || srect.getWidth() <= 0 || srect.getHeight() <= 0)
            throw new IllegalArgumentException("empty image or frame");
        String format;
        BufferedImage src;
        try (ImageInputStream iis = ImageIO.createImageInputStream(img))
        {
            if (iis == null)
                throw new IOException("cannot read " + img);
            Iterator<ImageReader> it = ImageIO.getImageReaders(iis);
            if (!it.hasNext())
                throw new IOException("unsupported image format: " + img);
            ImageReader r = it.next();
            try
            {
                format = r.getFormatName().toLowerCase(Locale.ROOT);
                r.setInput(iis, true, true);
                src = r.read(0);
            }
            finally
            {
                r.dispose();
            }
        }
        double det = Math.abs(tm.getDeterminant());
        if (det == 0)
            throw new IllegalArgumentException("singular transform");
        // pixels per page point: the image's own density, divided by the transform's scale
        double density = Math.sqrt((src.getWidth() / wPt) * (src.getHeight() / hPt));
        double scale = density / Math.sqrt(det);
        int ow = (int)Math.max(1, Math.round(srect.getWidth() * scale));
        int oh = (int)Math.max(1, Math.round(srect.getHeight() * scale));
        if (ow > MAX_SIDE || oh > MAX_SIDE)
        {
            double f = (double)MAX_SIDE / Math.max(ow, oh);
            scale *= f;
            ow = (int)Math.max(1, Math.round(srect.getWidth() * scale));
            oh = (int)Math.max(1, Math.round(srect.getHeight() * scale));
        }
        boolean alpha = src.getColorModel().hasAlpha() && !format.equals("jpeg") && !format.equals("jpg")
                && !format.equals("bmp");
        BufferedImage out = new BufferedImage(ow, oh, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        try
        {
            if (!alpha)
            {
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, ow, oh);
            }
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            AffineTransform at = AffineTransform.getScaleInstance(scale, scale);
            at.translate(-srect.getX(), -srect.getY());
            at.concatenate(tm);
            at.scale(wPt / src.getWidth(), hPt / src.getHeight());
            g.drawImage(src, at, null);
        }
        finally
        {
            g.dispose();
        }
        if (!ImageIO.write(out, format, img))
            throw new IOException("cannot write image format: " + format);
    }
}
