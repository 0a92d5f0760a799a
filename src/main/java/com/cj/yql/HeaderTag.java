package com.cj.yql;

/**
 * This is the class that implements the header tag, which gives its enclosing yql tag a header
 * name/value for the request
 */
public class HeaderTag extends ParamTag {
	/**
	 * Give the pair to the yql tag as a header
	 */
	protected void set(YqlTag yql) {
		yql.setHeader(name, value);
	}
}
