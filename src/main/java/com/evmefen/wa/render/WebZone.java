package com.evmefen.wa.render;

/**
 * A named zone of a web container, holding the links placed in it.
 */
public interface WebZone {
    String getName();
    int getLinksCount();
    /** All links of the zone, in position order. */
    WebLink[] getLinks();
    WebLink[] getLinksArray();
    /** The links of one sequence (1-based), or null when the zone has no such sequence. */
    WebLink[] getLinks(int sequence);
    /** The linked objects, in the order of getLinks(). */
    WebObject[] getLinked();
    WebZoneElement getZoneElement(int sequence);
}
