/*
 * Declares one method that returns the current WebZone.
 */
package com.evmefen.wa.render;

interface CurrentZone {
    WebZone getCurrentZone();
}
