package com.evmefen.wa.render;

/**
 * One numbered list of links inside a zone. A zone keeps its links in sequences starting at 1.
 */
public interface WebZoneElement {
    WebLink[] getLinks();
}
