/* Stand-in for the maker's print library: PrxPage, one page of a print plan book (only counted:
 * no member of it is used). */
package com.evmefen.print;

public class PrxPage
{
    PrxPage()
    {
    }
}
