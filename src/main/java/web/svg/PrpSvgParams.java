/*
 * Shared layout constants for drawing page grids as SVG; PrpMain.getSvgDimensions repeats the same
 * values as locals, so a change here does not reach it.
 */
package web.svg;

public class PrpSvgParams {
    
    public static final float HEADERH = 35f;
    public static final float HEADERGAP = 2f;
    public static final float FOOTERH = 12;
    public static final float FOOTERGAP = 2f;
    
    public static final float YGAP = 5f;
    public static final float XGAP = 6f;
    public static final float SCALE = 0.2f;
    public static final float OFFX = 25f;
    public static final float OFFY = 0;
    public static final float BOOKTITLESIZE = 15;
    public static final float TITLEBOXW = 35f;
        	
}
