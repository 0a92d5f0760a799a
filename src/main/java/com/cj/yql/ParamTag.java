package com.cj.yql;

import javax.servlet.jsp.tagext.TagSupport;

/**
 * This is the class that implements the param tag, which gives its enclosing yql tag a form
 * name/value param
 */
public class ParamTag extends TagSupport {
	protected String name = null;
	protected String value = null;

	/**
	 * Set the name of the param
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Set the value of the param
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Hand the name/value pair to the enclosing yql tag
	 */
	public int doStartTag() {
		set((YqlTag) findAncestorWithClass(this, YqlTag.class));
		return (SKIP_BODY);
	}

	/**
	 * Give the pair to the yql tag as a param
	 */
	protected void set(YqlTag yql) {
		yql.setParam(name, value);
	}
}
