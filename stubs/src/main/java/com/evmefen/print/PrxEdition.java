/* Stand-in for the maker's print library: PrxEdition, one edition of a print plan. */
package com.evmefen.print;

import com.evmefen.siteconfig.Property;

public class PrxEdition
{
    private final String id;
    private final PrxBook[] books;

    PrxEdition(Property p)
    {
        id = p.getAttribute("id") != null ? p.getAttribute("id") : "";
        Property[] bs = p.getProperties("book");
        books = new PrxBook[bs.length];
        for (int i = 0; i < bs.length; i++)
            books[i] = new PrxBook(bs[i]);
    }

    public String getId()
    {
        return id;
    }

    public PrxBook[] getBooks()
    {
        return books.clone();
    }
}
