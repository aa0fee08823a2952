/*
 * Stand-in for the module framework, which can't be had here: one source or target object of an
 * action, as the scheduling server hands it in.
 */
package de.softquadrat.datasqill.entity.validate;

public class ObjectDs {
	private final long sqtsObjectTypeId;
	private final Long serverId;
	private final String objectOwner;
	private final String objectName;

	/**
	 * @param sqtsObjectTypeId	The object type, 1 is a database table
	 * @param serverId			The ID of the database holding the object
	 * @param objectOwner		The schema, may be null
	 * @param objectName		The table name
	 */
	public ObjectDs(long sqtsObjectTypeId, Long serverId, String objectOwner, String objectName) {
		this.sqtsObjectTypeId = sqtsObjectTypeId;
		this.serverId = serverId;
		this.objectOwner = objectOwner;
		this.objectName = objectName;
	}

	public long getSqtsObjectTypeId() {
		return sqtsObjectTypeId;
	}

	public Long getServerId() {
		return serverId;
	}

	public String getObjectOwner() {
		return objectOwner;
	}

	public String getObjectName() {
		return objectName;
	}
}
