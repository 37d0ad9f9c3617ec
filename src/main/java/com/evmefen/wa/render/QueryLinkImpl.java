/*
 * Pairs a result position with its WebObject; QueryResultsTag numbers positions from 1, and no
 * template name is carried.
 */
package com.evmefen.wa.render;

/**
* Implements a link to a query result item
*/

class QueryLinkImpl implements WebLink {
    int pos;
    WebObject wo;
    
    QueryLinkImpl(int pos, WebObject wo) {
        this.pos = pos;
        this.wo = wo;
    }
    public int getPosition() {
        return pos;
    }
    public String getTemplateName() {
        return null;
    }
    public WebObject getLinkedObject() {
        return wo;
    }
    
}
