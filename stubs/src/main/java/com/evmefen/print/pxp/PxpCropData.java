/* Stand-in for the maker's print library: PxpCropData, the crop of an image placed in a page
 * frame, worked out from the image size in its system metadata and the frame's transform. */
package com.evmefen.print.pxp;

import java.awt.geom.AffineTransform;
import java.util.Locale;

import org.w3c.dom.Node;

import com.evmefen.crop.CropData;
import com.evmefen.print.PageGrid;
import com.evmefen.print.PointUnits;
import com.evmefen.wa.util.SystemMetadata;

/**
 * The image size comes from imageInfo/ptWidth and ptHeight (PostScript points) and is brought into
 * the page grid's points like PublishServletBase does. The transform maps the image, in fractions
 * of its size, onto the frame's unit square; for an unrotated image that is the same form as a
 * hyperlink crop ("1/w 0 0 1/h -x/w -y/h" with the kept part x, y, w, h in fractions).
 */
public class PxpCropData implements CropData
{
    private final double[] matrix = new double[6];
    private final double aspectRatio;
    private final int squareSide;

    public PxpCropData(SystemMetadata smeta, PxpShape shape) throws Exception
    {
        Node imageInfo = smeta.getNode(null, "imageInfo", false);
        if (imageInfo == null)
            throw new Exception("no imageInfo in system metadata");
        double imgw = Double.parseDouble(smeta.getProp(imageInfo, "ptWidth").trim());
        double imgh = Double.parseDouble(smeta.getProp(imageInfo, "ptHeight").trim());
        double toPs = 1.0;
        PageGrid grid = shape.getPage() != null ? shape.getPage().getGrid() : null;
        if (grid != null)
        {
            double scale = PointUnits.getPointsPerPostScriptPoint(grid.getPointsUnit());
            imgw *= scale;
            imgh *= scale;
            toPs = 1.0 / scale;
        }
        double w = shape.getWidth();
        double h = shape.getHeight();
        AffineTransform tm = shape.getCombinedTm();
        if (tm == null || w <= 0 || h <= 0 || imgw <= 0 || imgh <= 0)
            throw new IllegalArgumentException("shape without transform or size");
        AffineTransform m = AffineTransform.getScaleInstance(1 / w, 1 / h);
        m.translate(-shape.getX(), -shape.getY());
        m.concatenate(tm);
        m.scale(imgw, imgh);
        m.getMatrix(matrix);
        aspectRatio = (w / h) / (imgw / imgh);
        squareSide = (int)Math.ceil(Math.max(w, h) * toPs);
    }

    public String getAspectRatioString()
    {
        return fmt(aspectRatio);
    }

    public String getTransformString()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++)
        {
            if (i > 0)
                sb.append(' ');
            sb.append(fmt(matrix[i]));
        }
        return sb.toString();
    }

    public int getCropSquareSide()
    {
        return squareSide;
    }

    public String getCropAndHashSuffix()
    {
        String key = getTransformString() + ',' + getAspectRatioString() + ',' + squareSide;
        return "_c" + Integer.toHexString(key.hashCode());
    }

    private static String fmt(double d)
    {
        String s = String.format(Locale.ROOT, "%.6f", d);
        s = s.indexOf('.') >= 0 ? s.replaceAll("0+$", "") : s;
        s = s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
        return s.equals("-0") ? "0" : s;
    }
}
