/*
 * Stand-in for the module framework, which can't be had here: a scope of variables over a parent
 * scope, and the FreeMarker rendering of a template over all variables it sees.
 */
package de.softquadrat.datasqill.variables;

import de.softquadrat.datasqill.entity.variable.Variable;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FmVariableManager {
	private static final Configuration CONFIGURATION = new Configuration(Configuration.VERSION_2_3_34);
	static {
		// Templates may use [#...] or <#...> tags; includes load from the class path root.
		CONFIGURATION.setTagSyntax(Configuration.AUTO_DETECT_TAG_SYNTAX);
		CONFIGURATION.setClassLoaderForTemplateLoading(FmVariableManager.class.getClassLoader(), "");
		// Numbers go into SQL text, so no grouping: 12345, not 12,345.
		CONFIGURATION.setNumberFormat("computer");
		// A template error reaches the module's answer; FreeMarker need not log it too.
		CONFIGURATION.setLogTemplateExceptions(false);
	}

	private final FmVariableManager parent;
	private final Map<String, Variable> variables = new LinkedHashMap<>();

	/**
	 * @param parent	The scope below this one, may be null
	 */
	public FmVariableManager(FmVariableManager parent) {
		this.parent = parent;
	}

	/** Adds a variable, replacing one of the same name in this scope
	 * @param variable	The variable
	 */
	public void addVariable(Variable variable) {
		variables.put(variable.getVariableName(), variable);
	}

	/** Finds a variable here or in the parent scopes
	 * @param name	The name
	 * @return	The variable, null if not found
	 */
	public Variable findVariable(String name) {
		Variable found = variables.get(name);
		if (found == null && parent != null) return parent.findVariable(name);
		return found;
	}

	/** All variables seen from this scope, a name only once
	 * @return	The variables
	 */
	public List<Variable> allVisibleVariables() {
		Map<String, Variable> visible = new LinkedHashMap<>(variables);
		if (parent != null) parent.allVisibleVariables().forEach(v -> visible.putIfAbsent(v.getVariableName(), v));
		return new ArrayList<>(visible.values());
	}

	/** Renders a FreeMarker template over all visible variables
	 * @param text	The template
	 * @return	The rendered text
	 * @throws Exception In case of a template error
	 */
	public String processTemplate(String text) throws Exception {
		Map<String, Object> model = new HashMap<>();
		for (Variable variable : allVisibleVariables()) model.put(variable.getVariableName(), variable.getVariableValue());
		StringWriter out = new StringWriter();
		new Template("template", text, CONFIGURATION).process(model, out);
		return out.toString();
	}
}
