package com.evmefen.wa.render;

/**
 * One link of a zone: the linked object, its 1-based position in the zone and the template the
 * link asks for (null when the link names none).
 */
public interface WebLink {
    int getPosition();
    String getTemplateName();
    WebObject getLinkedObject();
}
