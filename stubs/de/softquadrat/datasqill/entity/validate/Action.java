/*
 * Stand-in for the module framework, which can't be had here: the action of a request, with its
 * SQL, attributes, sources and targets.
 */
package de.softquadrat.datasqill.entity.validate;

import java.util.List;

public class Action {
	private final String action;
	private final List<ActionAttribute> attributes;
	private final List<ObjectDs> sources;
	private final List<ObjectDs> targets;
	private final long executingHostId;

	/**
	 * @param action			The action SQL, may be null
	 * @param attributes		The attributes of the action
	 * @param sources			The source objects
	 * @param targets			The target objects
	 * @param executingHostId	The host that runs the action
	 */
	public Action(String action, List<ActionAttribute> attributes, List<ObjectDs> sources, List<ObjectDs> targets, long executingHostId) {
		this.action = action;
		this.attributes = attributes;
		this.sources = sources;
		this.targets = targets;
		this.executingHostId = executingHostId;
	}

	public String getAction() {
		return action;
	}

	public List<ActionAttribute> getAttributes() {
		return attributes;
	}

	public List<ObjectDs> getSources() {
		return sources;
	}

	public long getExecutingHostId() {
		return executingHostId;
	}

	/** The value of an attribute, or the default when the action has no attribute of that name
	 * @param name			The attribute name
	 * @param defaultValue	The value if the attribute is missing
	 * @return	The attribute value
	 */
	public String getAttributesString(String name, String defaultValue) {
		for (ActionAttribute attribute : attributes) {
			if (attribute.getAttributeName().equals(name)) return attribute.getAttributeValue();
		}
		return defaultValue;
	}

	/** The attribute as a number
	 * @param name			The attribute name
	 * @param defaultValue	The value if the attribute is missing
	 * @return	The attribute value
	 */
	public Long getAttributesNumber(String name, Long defaultValue) {
		String value = getAttributesString(name, null);
		return value == null ? defaultValue : Long.valueOf(value.trim());
	}

	/** The first character of the attribute
	 * @param name			The attribute name
	 * @param defaultValue	The value if the attribute is missing or empty
	 * @return	The first character of the attribute value
	 */
	public char getAttributesChar(String name, char defaultValue) {
		String value = getAttributesString(name, null);
		return value == null || value.isEmpty() ? defaultValue : value.charAt(0);
	}

	/** The one target of the given type
	 * @param typeId	The object type
	 * @return	The target, null if there is none or more than one
	 */
	public ObjectDs getSingleTargetObject(Long typeId) {
		ObjectDs found = null;
		for (ObjectDs target : targets) {
			if (target.getSqtsObjectTypeId() != typeId) continue;
			if (found != null) return null;
			found = target;
		}
		return found;
	}
}
