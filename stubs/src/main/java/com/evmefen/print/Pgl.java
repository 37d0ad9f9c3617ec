/* Stand-in for the maker's print library: Pgl, the page-layout (PGL) file of a layout program's
 * document, as a map of its content frames. */
package com.evmefen.print;

import java.util.Map;

public interface Pgl
{
    /** Content frames by link name, in file order (values are PglContentImpl). */
    Map getContentMap();
}
