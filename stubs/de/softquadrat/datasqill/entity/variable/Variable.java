/*
 * Stand-in for the module framework, which can't be had here: a named variable that templates
 * can use.
 */
package de.softquadrat.datasqill.entity.variable;

public class Variable {
	private final String variableName;
	private final Object variableValue;

	/**
	 * @param variableName	The name
	 * @param variableType	The type name, e.g. "Object" or "Long"; not kept here
	 * @param variableValue	The value
	 */
	public Variable(String variableName, String variableType, Object variableValue) {
		this.variableName = variableName;
		this.variableValue = variableValue;
	}

	public String getVariableName() {
		return variableName;
	}

	public Object getVariableValue() {
		return variableValue;
	}
}
