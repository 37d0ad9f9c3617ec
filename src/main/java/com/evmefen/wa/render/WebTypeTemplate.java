package com.evmefen.wa.render;

/**
 * A named template of a web type: the JSP that renders objects of the type and, for containers,
 * the names of the zones the template lays out.
 */
public interface WebTypeTemplate {
    String getJspPath();
    /** Zone names in layout order; empty when the template names none. */
    String[] getZoneNames();
}
