/*
 * Stand-in for the module framework, which can't be had here: a JDBC connection to the database
 * with an ID, opened from the system properties database.<id>.url, .user and .password, with the
 * identifier and metadata helpers the module uses.
 */
package de.datasqill.dsproxy;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.TreeMap;

public class DsProxyConnection {
	private final Long databaseID;
	private final Connection connection;

	private DsProxyConnection(Long databaseID, Connection connection) {
		this.databaseID = databaseID;
		this.connection = connection;
	}

	/** Opens the connection to a database, auto-commit off
	 * @param databaseId	The database ID
	 * @return	The connection, null if the URL is "dummy"
	 * @throws SQLException If no URL is set or the database can't be reached
	 */
	public static DsProxyConnection createConnection(Long databaseId) throws SQLException {
		String prefix = "database." + databaseId + "."; //$NON-NLS$
		String url = System.getProperty(prefix + "url"); //$NON-NLS$
		if (url == null) throw new SQLException("No URL set for database ID " + databaseId + " (system property " + prefix + "url)");
		if ("dummy".equals(url)) return null; //$NON-NLS$
		Connection connection = DriverManager.getConnection(url, System.getProperty(prefix + "user"), System.getProperty(prefix + "password")); //$NON-NLS$
		connection.setAutoCommit(false);
		return new DsProxyConnection(databaseId, connection);
	}

	public Long getDatabaseID() {
		return databaseID;
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return connection.prepareStatement(sql);
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		return connection.getMetaData();
	}

	public String getDatabaseProductName() throws SQLException {
		return getMetaData().getDatabaseProductName();
	}

	public void commit() throws SQLException {
		connection.commit();
	}

	public void close() throws SQLException {
		connection.close();
	}

	public String identifierToLower(String identifier) {
		return identifier == null ? null : identifier.toLowerCase(Locale.ROOT);
	}

	/** An unquoted identifier in the case the database stores it in */
	public String identifierToMetadata(String identifier) throws SQLException {
		if (identifier == null) return null;
		if (getMetaData().storesUpperCaseIdentifiers()) return identifier.toUpperCase(Locale.ROOT);
		if (getMetaData().storesLowerCaseIdentifiers()) return identifier.toLowerCase(Locale.ROOT);
		return identifier;
	}

	/** The identifier in the stored case, in the database's identifier quotes */
	public String identifierToQuoted(String identifier) {
		try {
			String quote = getMetaData().getIdentifierQuoteString().trim();
			return quote + identifierToMetadata(identifier) + quote;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean identifierEquals(String identifier1, String identifier2) {
		return identifier1.equalsIgnoreCase(identifier2);
	}

	/** Whether the database has schemas; else the owner of a table is its catalog */
	public boolean getHasSchemaTerm() throws SQLException {
		String schemaTerm = getMetaData().getSchemaTerm();
		return schemaTerm != null && ! schemaTerm.isEmpty();
	}

	/** The primary key columns of a table, lower case, comma separated in key order; empty if none */
	public String getPkColumns(String schema, String table) throws SQLException {
		String owner = identifierToMetadata(schema);
		boolean hasSchema = getHasSchemaTerm();
		TreeMap<Short, String> keyColumns = new TreeMap<>();
		try (ResultSet resultSet = getMetaData().getPrimaryKeys(hasSchema ? null : owner, hasSchema ? owner : null, identifierToMetadata(table))) {
			while (resultSet.next()) keyColumns.put(resultSet.getShort("KEY_SEQ"), identifierToLower(resultSet.getString("COLUMN_NAME"))); //$NON-NLS$
		}
		return String.join(", ", keyColumns.values());
	}

	/** Runs a query and tells whether it returned no row */
	public boolean queryReturnsNoRows(String sql) throws SQLException {
		try (PreparedStatement statement = prepareStatement(sql); ResultSet resultSet = statement.executeQuery()) {
			return ! resultSet.next();
		}
	}

	/** No schema names are mapped here: the text stays as given */
	public String replaceSchema(String sql) {
		return sql;
	}
}
