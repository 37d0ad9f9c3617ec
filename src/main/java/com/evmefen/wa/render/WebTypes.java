package com.evmefen.wa.render;

/**
 * The set of web types loaded from the web types file.
 */
public interface WebTypes {
    WebType[] getWebTypes();
    /** The web type with that name, or null. */
    WebType getWebType(String name);
}
