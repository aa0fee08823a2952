/*
 * Stand-in for the module framework, which can't be had here: the interface every module
 * implements; the scheduling server calls execute with each request.
 */
package de.softquadrat.datasqill.modules;

import de.softquadrat.datasqill.entity.variable.Variable;
import de.softquadrat.datasqill.variables.FmVariableManager;

public interface datasqillProgram {

	/** Runs or validates a request
	 * @param request	The request
	 * @return	The answer
	 * @throws Exception In case of error
	 */
	datasqillTransformationAnswer execute(datasqillTransformationRequest request) throws Exception;

	/** A variable manager holding the request's variables
	 * @param request	The request
	 * @return	The variable manager
	 */
	default FmVariableManager getVariableManager(datasqillTransformationRequest request) {
		FmVariableManager variableManager = new FmVariableManager(null);
		if (request.getVariables() != null) {
			for (Variable variable : request.getVariables()) variableManager.addVariable(variable);
		}
		return variableManager;
	}
}
