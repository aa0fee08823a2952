/*
 * Stand-in for the module framework, which can't be had here: one database object a statement
 * depends on.
 */
package de.softquadrat.datasqill.modules;

public class datasqillPhysActionDep {
	private final Long serverId;
	private final String owner;
	private final String name;
	private final String objectType;
	private final String usage;

	/**
	 * @param serverId		The database ID
	 * @param owner			The schema
	 * @param name			The object name
	 * @param objectType	The object type, e.g. "TABLE", or "UNKNOWN"
	 * @param usage			How the statement uses the object, e.g. "READ"
	 */
	public datasqillPhysActionDep(Long serverId, String owner, String name, String objectType, String usage) {
		this.serverId = serverId;
		this.owner = owner;
		this.name = name;
		this.objectType = objectType;
		this.usage = usage;
	}

	@Override
	public String toString() {
		return usage + " " + objectType + " " + owner + "." + name + " on database " + serverId;
	}
}
