/*
 * Declares the JSP scripting variable named by the tag's var attribute, typed StoryPreviewImpl2
 * and visible from the tag's start; declares none when var is absent.
 */
package com.evmefen.wa.render;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class StoryPreviewTEI2 extends TagExtraInfo
{
	public VariableInfo[] getVariableInfo(TagData data)
	{
		VariableInfo[] vi = new VariableInfo[0];
		String var=data.getAttributeString("var");
		if (var!=null)
		{
			vi = new VariableInfo[1];
			vi[0]=new VariableInfo(var, "com.evmefen.wa.render.StoryPreviewImpl2", true, VariableInfo.AT_BEGIN);
		}
		return vi;		
	}
}
