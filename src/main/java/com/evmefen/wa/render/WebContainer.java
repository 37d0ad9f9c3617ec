package com.evmefen.wa.render;

/**
 * An object made of named zones of links (a web page or a web container).
 */
public interface WebContainer {
    /** The zone with that name, or null. */
    WebZone getZone(String name);
    /** All zones in document order; never null. */
    WebZone[] getZones();
}
