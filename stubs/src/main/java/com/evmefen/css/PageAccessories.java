/* Stand-in for the maker's CSS library: PageAccessories, the settings that turn the print-oriented
 * style properties of the content into web ones, and the standard styles file (CSL). */
package com.evmefen.css;

public interface PageAccessories
{
    /** Repository path of the standard styles file (CSL), or null when none is configured. */
    String getStandardStylesCsl();

    /** The web colour (a CSS colour value) for a colour-table name, or null when the name is unknown. */
    String getWebColor(String name);

    /** The web font-family list for a print font name, or null when the name is unknown. */
    String getWebFontFamily(String name);

    /**
     * The web property name for an internal (print) property name, "" to drop the property, or
     * null when the name is not configured.
     */
    String getWebPropertyName(String name);
}
