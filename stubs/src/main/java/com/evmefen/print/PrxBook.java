/* Stand-in for the maker's print library: PrxBook, one book (section) of a print plan edition. */
package com.evmefen.print;

import com.evmefen.siteconfig.Property;

public class PrxBook
{
    private final String id;
    private final PrxPage[] pages;

    public PrxBook(Property p)
    {
        id = p.getAttribute("id") != null ? p.getAttribute("id") : "";
        Property[] ps = p.getProperties("page");
        pages = new PrxPage[ps.length];
        for (int i = 0; i < ps.length; i++)
            pages[i] = new PrxPage(ps[i]);
    }

    public String getId()
    {
        return id;
    }

    public PrxPage[] getPages()
    {
        return pages.clone();
    }
}
