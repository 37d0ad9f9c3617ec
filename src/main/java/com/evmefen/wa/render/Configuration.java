/*
 * Exposes render-side configuration: destination lookup by name and the web types database path.
 */
package com.evmefen.wa.render;

public interface Configuration {
    Destination getDestination(String destName);
    String      getWebTypesDbPath();
}
