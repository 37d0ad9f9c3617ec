package com.evmefen.wa.render;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A zone of a web container: its name and the links placed in it, in position order. Each
 * position (element) of the zone holds one or more links; the position is the element's
 * sequence number, starting at 1.
 */
public class WebZoneImpl implements WebZone {
    String name;
    WebLink[] links;
    WebObject[] linked;
    Map<Integer, WebZoneElement> elements;

    /** links must come in position order. */
    public WebZoneImpl(String name, WebLink[] links) {
        this.name = name;
        this.links = links != null ? links : new WebLink[0];
    }

    public String getName() {
        return name;
    }

    public int getLinksCount() {
        return links.length;
    }

    public WebLink[] getLinks() {
        return links;
    }

    public WebLink[] getLinksArray() {
        return links;
    }

    /** The links at one position, or null when nothing is placed there. */
    public WebLink[] getLinks(int sequence) {
        WebZoneElement e = getZoneElement(sequence);
        return e != null ? e.getLinks() : null;
    }

    public WebObject[] getLinked() {
        if (linked == null) {
            linked = new WebObject[links.length];
            for (int j = 0; j < links.length; j++)
                linked[j] = links[j].getLinkedObject();
        }
        return linked;
    }

    public WebZoneElement getZoneElement(int sequence) {
        return elements().get(sequence);
    }

    Map<Integer, WebZoneElement> elements() {
        if (elements == null) {
            Map<Integer, List<WebLink>> byPos = new LinkedHashMap<Integer, List<WebLink>>();
            for (WebLink l : links) {
                List<WebLink> pl = byPos.get(l.getPosition());
                if (pl == null)
                    byPos.put(l.getPosition(), pl = new ArrayList<WebLink>());
                pl.add(l);
            }
            elements = new LinkedHashMap<Integer, WebZoneElement>();
            for (Map.Entry<Integer, List<WebLink>> e : byPos.entrySet())
                elements.put(e.getKey(), new Element(e.getValue().toArray(new WebLink[e.getValue().size()])));
        }
        return elements;
    }

    static class Element implements WebZoneElement {
        WebLink[] links;

        Element(WebLink[] links) {
            this.links = links;
        }

        public WebLink[] getLinks() {
            return links;
        }
    }
}
