/*
 * Declares to the JSP translator the four scripting variables that DefineObjectsTag places in page
 * scope: current object, URL generator, request context and request interpreter. Each name comes
 * from the tag attribute given by the matching _VN_ATTR constant, or else from its default. This
 * keeps the declared names in step with the page attributes the tag sets.
 */
package com.evmefen.wa.render;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class DefineObjectsTEI extends TagExtraInfo 
{
	public VariableInfo[] getVariableInfo(TagData data)
	{
		VariableInfo info[] = new VariableInfo[4];
		String	varName;

		// the current object
		if((varName = data.getAttributeString(DefineObjectsTag.CURRENT_OBJECT_VN_ATTR)) == null)
			varName = DefineObjectsTag.CURRENT_OBJECT_VN;
		// Each variable is newly declared and visible from the start tag on; the current zone that
		// the tag may also store gets no scripting variable.
		info[0] = new VariableInfo(varName,
				"com.evmefen.wa.render.WebObjectImpl",
				true,
				VariableInfo.AT_BEGIN);

		// the URL generator
		if((varName = data.getAttributeString(DefineObjectsTag.URL_GENERATOR_VN_ATTR)) == null)
			varName = DefineObjectsTag.URL_GENERATOR_VN;
		info[1] = new VariableInfo(varName,
				"com.evmefen.wa.render.URLGenerator",
				true,
				VariableInfo.AT_BEGIN);

		// the request context
		if((varName = data.getAttributeString(DefineObjectsTag.REQUEST_CONTEXT_VN_ATTR)) == null)
			varName = DefineObjectsTag.REQUEST_CONTEXT_VN;
		info[2] = new VariableInfo(varName,
				"com.evmefen.wa.render.RequestContextImpl",
				true,
				VariableInfo.AT_BEGIN);

		// the request interpreter
		if((varName = data.getAttributeString(DefineObjectsTag.REQUEST_INTERPRETER_VN_ATTR)) == null)
			varName = DefineObjectsTag.REQUEST_INTERPRETER_VN;
		info[3] = new VariableInfo(varName,
				"com.evmefen.wa.render.RequestInterpreter",
				true,
				VariableInfo.AT_BEGIN);
		return info;
	}
}
