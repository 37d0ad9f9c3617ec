/*
 * Declares to the JSP translator one scripting variable of type WebObjectImpl, named by the
 * currentObjectVN attribute or by default "currentObject".
 */
package com.evmefen.wa.render;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class CurrentObjectTEI extends TagExtraInfo {

	public VariableInfo[] getVariableInfo(TagData data) {
		String varName = null;

		VariableInfo[] info = new VariableInfo[1];

		if((varName = data.getAttributeString(DefineObjectsTag.CURRENT_OBJECT_VN_ATTR)) == null) 
			varName = DefineObjectsTag.CURRENT_OBJECT_VN;
		// declare is false, so the variable is taken to exist already rather than being newly
		// declared, and it is visible from the start tag on.
		info[0] = new VariableInfo(varName,	
				"com.evmefen.wa.render.WebObjectImpl",
				false,
				VariableInfo.AT_BEGIN);

		return info;
	}
}
