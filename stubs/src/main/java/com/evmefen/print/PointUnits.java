/* Stand-in for the maker's print library: PointUnits, the factors between point definitions
 * (PostScript, pica and Didot points). */
package com.evmefen.print;

import java.util.Locale;

public class PointUnits
{
    /** 1/72 inch. */
    public static final String POSTSCRIPT = "postscript";
    /** The American printer's point, 1/72.27 inch. */
    public static final String PICA = "pica";
    /** The Didot point, 0.376065 mm. */
    public static final String DIDOT = "didot";

    private static final double PS_MM = 25.4 / 72.0;

    private PointUnits()
    {
    }

    /** Size of one point of the unit in millimetres; null means PostScript points. */
    public static double getMillimetres(String unit)
    {
        if (unit == null)
            return PS_MM;
        String u = unit.trim().toLowerCase(Locale.ROOT);
        if (u.length() == 0 || u.equals(POSTSCRIPT) || u.equals("ps") || u.equals("pt") || u.equals("dtp"))
            return PS_MM;
        if (u.equals(PICA) || u.equals("printer") || u.equals("tex"))
            return 25.4 / 72.27;
        if (u.equals(DIDOT) || u.equals("dd"))
            return 0.376065;
        throw new IllegalArgumentException("unknown point unit: " + unit);
    }

    /** How many points of the unit make one PostScript point. */
    public static double getPointsPerPostScriptPoint(String unit)
    {
        return PS_MM / getMillimetres(unit);
    }
}
