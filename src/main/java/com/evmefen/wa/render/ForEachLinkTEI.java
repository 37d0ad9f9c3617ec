/*
 * Declares to the JSP container the single nested variable, typed as a web link, that the link
 * loop tag exposes to its body.
 */
package com.evmefen.wa.render;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ForEachLinkTEI extends TagExtraInfo {
    public VariableInfo[] getVariableInfo (TagData data) { 
        VariableInfo[] varInfos = new VariableInfo[1]; 
        String varName;
        
        // No linkVN attribute means the default name "link".
        if ((varName = data.getAttributeString (ForEachLinkTag.LINK_VN_ATTR)) == null)
            varName = ForEachLinkTag.LINK_VN;
        varInfos[0] = new VariableInfo(varName,"com.evmefen.wa.render.WebLink",true, VariableInfo.NESTED); 
        return varInfos; 
    } 
}
