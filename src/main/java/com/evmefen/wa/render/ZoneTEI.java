/*
 * Declares one nested scripting variable of type WebZone, named by the zoneVN attribute or "zone"
 * when absent, visible inside the tag body.
 */
package com.evmefen.wa.render;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ZoneTEI extends TagExtraInfo {
    public VariableInfo[] getVariableInfo(TagData data) {
	VariableInfo[] vi = new VariableInfo[1];
	String vn;
	if ((vn = data.getAttributeString("zoneVN")) == null)
	    vn = "zone";
	vi[0] = new VariableInfo(vn, "com.evmefen.wa.render.WebZone", true, VariableInfo.NESTED);
	return vi;
    }
}
