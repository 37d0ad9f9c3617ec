/* Stand-in for the maker's print library: PxpPage, a laid-out page and its page grid. */
package com.evmefen.print.pxp;

import com.evmefen.print.PageGrid;

public class PxpPage
{
    private final PageGrid grid;

    public PxpPage(PageGrid grid)
    {
        this.grid = grid;
    }

    /** The page's grid, or null when unknown. */
    public PageGrid getGrid()
    {
        return grid;
    }
}
