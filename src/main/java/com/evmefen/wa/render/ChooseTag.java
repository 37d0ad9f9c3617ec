/*
 * Keeps a flag for a choice block: it is reset to false each time the tag starts and set by
 * setChoosed, so getChoosed tells whether a branch was taken since then.
 */
package com.evmefen.wa.render;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class ChooseTag extends TagSupport {
	boolean choosed;

	public int doStartTag() throws JspException {
		choosed =false;
		return EVAL_BODY_INCLUDE;
	}
	
	public boolean getChoosed() {
		return choosed;
	}
	
	public void setChoosed() {
		choosed = true;
	}
}
