/*
 * Lets a tag receive named parameters, as StoryPreviewTag2 collects them.
 */
package com.evmefen.wa.render;


interface Transformer
{
    public void setParam(String name, Object param);
}
