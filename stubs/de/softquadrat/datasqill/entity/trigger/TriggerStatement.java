/*
 * Stand-in for the module framework, which can't be had here: an SQL statement that runs on one
 * database when the module reaches the named event, e.g. "Before Commit".
 */
package de.softquadrat.datasqill.entity.trigger;

public class TriggerStatement {
	private final String event;
	private final Long databaseId;
	private final String statement;

	public TriggerStatement(String event, Long databaseId, String statement) {
		this.event = event;
		this.databaseId = databaseId;
		this.statement = statement;
	}

	public String getEvent() {
		return event;
	}

	public Long getDatabaseId() {
		return databaseId;
	}

	public String getStatement() {
		return statement;
	}
}
