/* Stand-in for the maker's print library: PrxPage, one page of a print plan book. */
package com.evmefen.print;

import com.evmefen.siteconfig.Property;

public class PrxPage
{
    private final String id;

    public PrxPage(Property p)
    {
        id = p.getAttribute("id") != null ? p.getAttribute("id") : "";
    }

    public String getId()
    {
        return id;
    }
}
