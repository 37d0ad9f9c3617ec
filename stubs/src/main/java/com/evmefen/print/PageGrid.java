/* Stand-in for the maker's print library: PageGrid, the page grid of a publication (page size and
 * the point unit its coordinates use). */
package com.evmefen.print;

public interface PageGrid
{
    /** Page width in points of the grid's point unit. */
    float getPtWidth();

    /** Page height in points of the grid's point unit. */
    float getPtHeight();

    /** The point unit of the grid's coordinates (a PointUnits name). */
    String getPointsUnit();
}
