/* Stand-in for the maker's print library: PrxBook, one book (section) of a print plan edition. */
package com.evmefen.print;

import com.evmefen.siteconfig.Property;

public class PrxBook
{
    private final PrxPage[] pages;

    PrxBook(Property p)
    {
        Property[] ps = p.getProperties("page");
        pages = new PrxPage[ps.length];
        for (int i = 0; i < ps.length; i++)
            pages[i] = new PrxPage();
    }

    public PrxPage[] getPages()
    {
        return pages.clone();
    }
}
