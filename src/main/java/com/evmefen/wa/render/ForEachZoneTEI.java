/*
 * Declares to the JSP container the nested variable, typed as a web zone, that the zone loop tag
 * exposes to its body.
 */
package com.evmefen.wa.render;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ForEachZoneTEI extends TagExtraInfo
{
    public VariableInfo[] getVariableInfo (TagData data) 
    { 
        VariableInfo[] varInfos = new VariableInfo[1]; 
        String varName;
        
        // Without a zoneVN attribute the name defaults to "zone".
        if ((varName = data.getAttributeString (ForEachZoneTag.ZONE_VN_ATTR)) == null)
            varName = ForEachZoneTag.ZONE_VN;
        varInfos[0] = new VariableInfo(varName,"com.evmefen.wa.render.WebZone",true, VariableInfo.NESTED); 
        return varInfos; 
    } 
}
