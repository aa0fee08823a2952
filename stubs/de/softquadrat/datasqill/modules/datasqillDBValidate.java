/*
 * Stand-in for the module framework, which can't be had here: validates a statement on the
 * database without running it, and finds the tables a statement reads with JSqlParser.
 */
package de.softquadrat.datasqill.modules;

import de.datasqill.dsproxy.DsProxyConnection;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.util.TablesNamesFinder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class datasqillDBValidate {

	/** Prepares a statement, without running it
	 * @param dbCon		The connection
	 * @param answer	Gets the statement on success, else the error
	 * @param sql		The statement
	 * @return	true if the database accepts the statement
	 */
	public static boolean validateSQLStatement(DsProxyConnection dbCon, datasqillTransformationAnswer answer, String sql) {
		try (PreparedStatement statement = dbCon.prepareStatement(sql)) {
			statement.getMetaData();
		} catch (SQLException e) {
			answer.setErrorCode(-Math.max(1L, Math.abs((long) e.getErrorCode())));
			answer.setErrorMessage(e.getMessage());
			return false;
		}
		answer.setResultingStatement(sql);
		return true;
	}

	/** Adds a READ dependency for each table the statement reads
	 * @param dbCon		The connection the statement runs on
	 * @param answer	Gets the dependencies
	 * @param sql		The statement
	 * @throws Exception If the statement can't be parsed
	 */
	public static void updateStatementDependency(DsProxyConnection dbCon, datasqillTransformationAnswer answer, String sql) throws Exception {
		if (answer.getDependencyList() == null) answer.setDependencyList(new ArrayList<>());
		boolean hasSchema = dbCon.getHasSchemaTerm();
		for (String tableName : TablesNamesFinder.findTables(sql)) {
			Table table = new Table(tableName);
			String owner = table.getUnquotedSchemaName();
			String objectType = "UNKNOWN"; //$NON-NLS$
			String schema = dbCon.identifierToMetadata(owner);
			try (ResultSet resultSet = dbCon.getMetaData().getTables(hasSchema ? null : schema, hasSchema ? schema : null, dbCon.identifierToMetadata(table.getUnquotedName()), null)) {
				if (resultSet.next()) {
					objectType = resultSet.getString("TABLE_TYPE"); //$NON-NLS$
					owner = resultSet.getString(hasSchema ? "TABLE_SCHEM" : "TABLE_CAT"); //$NON-NLS$
				}
			}
			answer.getDependencyList().add(new datasqillPhysActionDep(dbCon.getDatabaseID(), dbCon.identifierToLower(owner), dbCon.identifierToLower(table.getUnquotedName()), objectType, "READ")); //$NON-NLS$
		}
	}
}
