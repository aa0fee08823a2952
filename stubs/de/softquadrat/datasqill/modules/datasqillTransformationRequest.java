/*
 * Stand-in for the module framework, which can't be had here: the request the scheduling server
 * hands to a module, with its command, action, triggers and variables.
 */
package de.softquadrat.datasqill.modules;

import de.softquadrat.datasqill.entity.trigger.TriggerStatement;
import de.softquadrat.datasqill.entity.validate.Action;
import de.softquadrat.datasqill.entity.variable.Variable;

import java.util.List;

public class datasqillTransformationRequest {
	private final Long requestId;
	private final String command;
	private final Action action;
	private final List<TriggerStatement> triggerStatementList;
	private final List<Variable> variables;

	/**
	 * @param requestId				The request ID
	 * @param command				"Run" runs the action, anything else validates it
	 * @param action				The action, may be null
	 * @param triggerStatementList	The triggers, may be null
	 * @param variables				The request's variables, e.g. Template
	 */
	public datasqillTransformationRequest(Long requestId, String command, Action action, List<TriggerStatement> triggerStatementList, List<Variable> variables) {
		this.requestId = requestId;
		this.command = command;
		this.action = action;
		this.triggerStatementList = triggerStatementList;
		this.variables = variables;
	}

	public Long getRequestId() {
		return requestId;
	}

	public String getCommand() {
		return command;
	}

	public Action getAction() {
		return action;
	}

	public List<TriggerStatement> getTriggerStatementList() {
		return triggerStatementList;
	}

	public List<Variable> getVariables() {
		return variables;
	}
}
