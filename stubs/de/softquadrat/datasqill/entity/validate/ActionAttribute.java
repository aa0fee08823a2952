/*
 * Stand-in for the module framework, which can't be had here: one name/value attribute of an
 * action.
 */
package de.softquadrat.datasqill.entity.validate;

public class ActionAttribute {
	private final String attributeName;
	private final String attributeValue;

	public ActionAttribute(String attributeName, String attributeValue) {
		this.attributeName = attributeName;
		this.attributeValue = attributeValue;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public String getAttributeValue() {
		return attributeValue;
	}
}
