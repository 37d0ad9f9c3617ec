package com.evmefen.wa.render;

/**
 * A web type: how objects of one repository object type are rendered. Templates that a type does
 * not define itself are looked up in its super types, depth first in declaration order.
 */
public interface WebType {
    String getName();
    /** Never null; empty for a root type. */
    WebType[] getSuperTypes();
    WebTypeTemplate getTemplate(String name);
    WebTypeTemplate getTemplateByJspPath(String jspPath);
    WebTypeTemplate getDefaultTemplate();
    String getDefaultTemplateName();
}
