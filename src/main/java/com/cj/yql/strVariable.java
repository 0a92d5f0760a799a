package com.cj.yql;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * This class defines the id variable for the yql tag
 */
public class strVariable extends TagExtraInfo {
	/**
	 * This routine specifies the variable id for the variable which will
	 * contain the data from the tag
	 */
	public VariableInfo[] getVariableInfo(TagData data) {
		// get the name if any to differentiate this query
		String name = data.getAttributeString("id");
		// didn't provide a unique name so produce no variable
		if (name == null) {
			// Without an id, no variable is declared. Otherwise a new String named by id is
			// declared and becomes visible after the end tag.
			return (null);
		}
		// create the variable , the third parameter 'true' means its new
		VariableInfo vi = new VariableInfo(name, "java.lang.String", true,
				VariableInfo.AT_END);
		// return it
		return (new VariableInfo[] { vi });
	}
}
