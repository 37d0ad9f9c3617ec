/* Stand-in for the maker's print library: Pgl, the page-layout (PGL) file of a layout program's
 * document. */
package com.evmefen.print;

public interface Pgl
{
}
