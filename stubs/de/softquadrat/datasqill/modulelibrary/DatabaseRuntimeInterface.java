/*
 * Stand-in for the module framework, which can't be had here: the common request variables, the
 * triggers of a request and the delete of a target table.
 */
package de.softquadrat.datasqill.modulelibrary;

import de.datasqill.dsproxy.DsProxyConnection;
import de.softquadrat.datasqill.entity.trigger.TriggerStatement;
import de.softquadrat.datasqill.entity.variable.Variable;
import de.softquadrat.datasqill.modules.datasqillStatistic;
import de.softquadrat.datasqill.modules.datasqillTransformationRequest;
import de.softquadrat.datasqill.variables.FmVariableManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Objects;

public class DatabaseRuntimeInterface {

	/** Adds the variables every request has: request_id
	 * @param request			The request
	 * @param variableManager	The variable manager to add to
	 * @param dbCon				The target connection, may be null
	 * @param dbConLoop			The loop connection, may be null
	 */
	public static void setCommonVariables(datasqillTransformationRequest request, FmVariableManager variableManager, DsProxyConnection dbCon, DsProxyConnection dbConLoop) {
		variableManager.addVariable(new Variable("request_id", "Long", request.getRequestId())); //$NON-NLS$
	}

	/** Runs the triggers of an event on a database; each row a trigger returns adds a statistic
	 * (first column the name, second the value)
	 * @param dbCon				The connection to run on
	 * @param event				The event, e.g. "Before Commit"
	 * @param databaseId		The database the triggers must be for
	 * @param triggers			The triggers of the request, may be null
	 * @param variableManager	Renders each trigger statement
	 * @param statList			Gets the statistics
	 * @throws Exception In case of error
	 */
	public static void runTrigger(DsProxyConnection dbCon, String event, Long databaseId, List<TriggerStatement> triggers, FmVariableManager variableManager, List<datasqillStatistic> statList) throws Exception {
		if (triggers == null) return;
		for (TriggerStatement trigger : triggers) {
			if (! event.equals(trigger.getEvent()) || ! Objects.equals(databaseId, trigger.getDatabaseId())) continue;
			try (PreparedStatement statement = dbCon.prepareStatement(variableManager.processTemplate(trigger.getStatement()))) {
				if (! statement.execute()) continue;
				try (ResultSet resultSet = statement.getResultSet()) {
					while (resultSet.next()) statList.add(new datasqillStatistic(0, resultSet.getString(1), resultSet.getLong(2)));
				}
			}
		}
	}

	/** Deletes the rows of a table
	 * @param dbCon				The connection
	 * @param whereCondition	Deletes only the rows matching it, all if null
	 * @param schema			The schema as the database stores it, may be null
	 * @param table				The table as the database stores it
	 * @param triggers			The triggers of the request
	 * @param variableManager	The variable manager
	 * @param statList			The statistics
	 * @return	The number of deleted rows
	 * @throws Exception In case of error
	 */
	public static long dbDelete(DsProxyConnection dbCon, String whereCondition, String schema, String table, List<TriggerStatement> triggers, FmVariableManager variableManager, List<datasqillStatistic> statList) throws Exception {
		String sql = "DELETE FROM " + (schema == null ? "" : dbCon.identifierToQuoted(schema) + ".") + dbCon.identifierToQuoted(table) //$NON-NLS$
				+ (whereCondition == null ? "" : " WHERE " + whereCondition); //$NON-NLS$
		try (PreparedStatement statement = dbCon.prepareStatement(sql)) {
			return statement.executeUpdate();
		}
	}
}
