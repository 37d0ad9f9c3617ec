/*
 * Declares the String variable named by urlVN, visible from the start tag onward, for the URL tag.
 */
package com.evmefen.wa.render;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class GenerateURLTEI extends TagExtraInfo
{
    public VariableInfo[] getVariableInfo (TagData data) 
    {
        String varName;
        
        // With no urlVN the tag prints the URL instead, so no variable is declared.
        if ((varName = data.getAttributeString (GenerateURLTag.URL_VN_ATTR)) != null)
        {
            VariableInfo[] varInfos = new VariableInfo[1]; 
            varInfos[0] = new VariableInfo (varName, "java.lang.String", true, VariableInfo.AT_BEGIN);
            return varInfos; 
        } 
        else return new VariableInfo[0];
    } 
}
