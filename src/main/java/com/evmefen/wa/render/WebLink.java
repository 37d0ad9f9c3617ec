package com.evmefen.wa.render;

/**
 * One link of a zone: the linked object and its 1-based position in the zone.
 */
public interface WebLink {
    int getPosition();
    WebObject getLinkedObject();
}
