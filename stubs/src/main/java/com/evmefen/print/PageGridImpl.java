/* Stand-in for the maker's print library: PageGridImpl, a page grid read from a grid property
 * file, with defaults from the product's channel in the site configuration. */
package com.evmefen.print;

import java.util.Locale;

import com.evmefen.siteconfig.Property;
import com.evmefen.siteconfig.SiteConfig;

/**
 * A grid file's root element, e.g. <code>&lt;pageGrid width="210" height="297" unit="mm"
 * pointsUnit="postscript"/&gt;</code>. unit is the unit of width and height (pt, the
 * grid's own points; mm, cm, in); pointsUnit is a PointUnits name. Attributes missing from the
 * file are taken from the pageGrid element of the product's channel in the site configuration.
 */
public class PageGridImpl implements PageGrid
{
    private final float ptWidth;
    private final float ptHeight;
    private final String pointsUnit;

    public PageGridImpl(Property grid, ProductInfo product, SiteConfig siteConfig)
    {
        Property def = null;
        if (siteConfig != null && product != null)
        {
            Property ch = siteConfig.getOutputChannel(product.getName());
            if (ch != null)
                def = ch.getProperty("pageGrid");
        }
        pointsUnit = attr(grid, def, "pointsUnit", PointUnits.POSTSCRIPT);
        String unit = attr(grid, def, "unit", "pt");
        String w = attr(grid, def, "width", null);
        String h = attr(grid, def, "height", null);
        if (w == null || h == null)
            throw new IllegalArgumentException("page grid without width or height");
        double f = unitToPoints(unit, pointsUnit);
        ptWidth = (float)(Double.parseDouble(w.trim()) * f);
        ptHeight = (float)(Double.parseDouble(h.trim()) * f);
    }

    private static String attr(Property p, Property def, String name, String dflt)
    {
        String s = p != null ? p.getAttribute(name) : null;
        if (s == null && def != null)
            s = def.getAttribute(name);
        return s != null && s.trim().length() > 0 ? s : dflt;
    }

    /** Points of pointsUnit in one unit. */
    private static double unitToPoints(String unit, String pointsUnit)
    {
        String u = unit.trim().toLowerCase(Locale.ROOT);
        double mm;
        if (u.equals("pt"))
            return 1.0;
        else if (u.equals("mm"))
            mm = 1.0;
        else if (u.equals("cm"))
            mm = 10.0;
        else if (u.equals("in"))
            mm = 25.4;
        else
            throw new IllegalArgumentException("unknown grid unit: " + unit);
        return mm / PointUnits.getMillimetres(pointsUnit);
    }

    public float getPtWidth()
    {
        return ptWidth;
    }

    public float getPtHeight()
    {
        return ptHeight;
    }

    public String getPointsUnit()
    {
        return pointsUnit;
    }
}
