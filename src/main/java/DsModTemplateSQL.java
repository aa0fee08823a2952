import de.datasqill.dsproxy.DsProxyConnection;
import de.softquadrat.datasqill.entity.trigger.TriggerStatement;
import de.softquadrat.datasqill.entity.validate.Action;
import de.softquadrat.datasqill.entity.validate.ActionAttribute;
import de.softquadrat.datasqill.entity.validate.ObjectDs;
import de.softquadrat.datasqill.entity.variable.Variable;
import de.softquadrat.datasqill.modulelibrary.DatabaseRuntimeInterface;
import de.softquadrat.datasqill.modules.datasqillDBValidate;
import de.softquadrat.datasqill.modules.datasqillPhysActionDep;
import de.softquadrat.datasqill.modules.datasqillProgram;
import de.softquadrat.datasqill.modules.datasqillProgramStart;
import de.softquadrat.datasqill.modules.datasqillStatistic;
import de.softquadrat.datasqill.modules.datasqillTransformationAnswer;
import de.softquadrat.datasqill.modules.datasqillTransformationRequest;
import de.softquadrat.datasqill.variables.FmVariableManager;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import static java.util.Map.entry;

public class DsModTemplateSQL implements datasqillProgram {
	private static final Logger LOGGER = Logger.getLogger("de.softquadrat.datasqill.modules"); // $NON-NLS$

	/**
	 * Maps JDBC type codes to Java type names; codes not listed fall back to "Object" where looked
	 * up.
	 */
	public static final Map<Integer,String> SQL_TO_JAVA_TYPE_MAP = Map.ofEntries(
		    // Numerische Typen
		    entry(Types.BIT, "Boolean"),
		    entry(Types.BOOLEAN, "Boolean"),
		    entry(Types.TINYINT, "Byte"),
		    entry(Types.SMALLINT, "Short"),
		    entry(Types.INTEGER, "Integer"),
		    entry(Types.BIGINT, "Long"),
		    entry(Types.FLOAT, "Float"),
		    entry(Types.DOUBLE, "Double"),
		    entry(Types.REAL, "Double"),
		    entry(Types.NUMERIC, "java.math.BigDecimal"),
		    entry(Types.DECIMAL, "java.math.BigDecimal"),
		    // Zeichenfolgentypen
		    entry(Types.CHAR, "String"),
		    entry(Types.VARCHAR, "String"),
		    entry(Types.LONGVARCHAR, "String"),
		    entry(Types.NCHAR, "String"),
		    entry(Types.NVARCHAR, "String"),
		    entry(Types.LONGNVARCHAR, "String"),
		    // Datum/Zeit-Typen
		    entry(Types.DATE, "java.sql.Date"),
		    entry(Types.TIME, "java.sql.Time"),
		    entry(Types.TIMESTAMP, "java.sql.Timestamp"),
		    // Binäre Typen
		    entry(Types.BINARY, "byte[]"),
		    entry(Types.VARBINARY, "byte[]"),
		    entry(Types.LONGVARBINARY, "byte[]"),
		    // LOB-Typen (große Objekte)
		    entry(Types.BLOB, "java.sql.Blob"),
		    entry(Types.CLOB, "java.sql.Clob"),
		    entry(Types.ARRAY, "java.sql.Array"),
		    entry(Types.STRUCT, "java.sql.Struct"),
		    entry(Types.REF, "java.sql.Ref"),
		    entry(Types.ROWID, "java.sql.RowId"),
		    entry(Types.SQLXML, "java.sql.SQLXML"),
		    // Andere
		    entry(Types.NULL, "String"), // Fallback für NULL-Spalten
		    entry(Types.OTHER, "Object"), // Fallback für unbekannte/spezielle Typen
				entry(Types.JAVA_OBJECT, "Object") // Fallback für komplexe Java-Objekte
		);
	
	/**
	 * These fields are not reset at the start of execute, so values carry over if the same
	 * instance handles more than one request.
	 */
	private long startTime, writeTime=0, convertTime=0, deleteTime=0, overallTime;
	private long iterations=0;
	private long rowsDeleted=0;
	
	private List<datasqillStatistic> statList = new ArrayList<datasqillStatistic>();

	/**
	 * Only the column name is kept; type arguments are accepted but not stored.
	 */
	private static class datasqillColumnDefinition {
		public String columnName;
		public datasqillColumnDefinition(String columnName, String columnType, String javaType) {this.columnName = columnName;}
	}
	
	/** Extract column Set from string
	 * @param columnList	List of columns separated by comma
	 * @return	the set of columns
	 */
	private static Set<String> extractColumns(String columnList) {
		if (columnList == null) return null;
		// The pattern also swallows blanks around each comma: "a , b,c" gives a, b, c.
		String[] columns = columnList.split("\\s*,\\s*");
		// Only commas, e.g. ",,", splits to an empty array; callers get null, never an empty set,
		// for null, empty or comma-only input.
		if (columns.length == 0) return null;
		if (columns.length == 1 && columns[0].isEmpty()) return null;
		// LinkedHashSet keeps the listed order and drops repeated names.
		return new LinkedHashSet<>(Arrays.asList(columns));
	}
	

	/** Check whether a string has a given character at a given position
	 * @param str		String to check
	 * @param index		Index to check at
	 * @param ch		Character to check against
	 * @return	true if match
	 */
	private static boolean equalsAt(String str, int index, char ch) {
		// Out-of-range positions give false, so short values like "Y" simply fail the format
		// checks.
		if (str == null || index < 0 || str.length()-1 < index) return false;
		return str.charAt(index) == ch;
	}


	/** Get all columns selected by a QUERY
	 * @param dbCon		The database connection
	 * @param query		The query to check the columns of
	 * @return			The list of columns as concatenated string
	 * @throws Exception An exception object in case of error
	 */
	private String getColumns(DsProxyConnection dbCon, String query) throws Exception {
		String columns = "";
		if (query == null || query.isEmpty()) return columns;
		LOGGER.log(Level.FINEST, "getColumns: !" + query + "!"); //$NON-NLS$
		// The query is only prepared, not executed; columns come from the statement metadata.
		try (PreparedStatement columnStatement = dbCon.prepareStatement(query);) {
			ResultSetMetaData rsMetaData = columnStatement.getMetaData();
			// Drivers that cannot describe an unexecuted statement yield an empty column string.
			if (rsMetaData == null) return columns;
			for (int i = 1; i <= rsMetaData.getColumnCount(); i++) {
				// Example: labels A and B give "a, b" after identifierToLower.
				if (i != 1) columns += ", "; //$NON-NLS$
				columns += dbCon.identifierToLower(rsMetaData.getColumnLabel(i));
			}
		}
		return columns;
	}


	/** Escape underline for LIKE search
	 * @param s	String to escape
	 * @param escapeChar	The escape string of the database
	 * @return the escaped string
	 */
	private String escapeUnderline(String s, String escapeChar) {
		// In metadata search patterns "_" matches any single character, so "my_tab" must become
		// e.g. "my\_tab" to match only itself.
		return s == null ? null : s.replace("_", escapeChar + "_");
	}

	
	/** Add all columns of a table to a list, that can be null
	 * @param dbCon			The database connection
	 * @param schemaname	The schemaname of the table
	 * @param tablename		The tablename of the table
	 * @param columnList	The list to add the name to
	 * @throws Exception An exception object in case of error
	 */
	private void addNullableColumns(DsProxyConnection dbCon, String schemaname, String tablename, Set<String> columnList) throws Exception {
		String mySchema = dbCon.identifierToMetadata(schemaname);
		String myTable = dbCon.identifierToMetadata(tablename);
		String myCatalog = null;
		// Without a schema term the owner is looked up as the catalog.
		if (! dbCon.getHasSchemaTerm()) {
			myCatalog = mySchema;
			mySchema = null;
		}
		DatabaseMetaData databaseMetaData = dbCon.getMetaData();
		String escapeChar = "";
		// If the escape string cannot be read, it stays empty and names are passed without
		// escaping.
		try {
			escapeChar = databaseMetaData.getSearchStringEscape();
		} catch(Exception e) {}
		try (ResultSet resultSet = databaseMetaData.getColumns(
				myCatalog,
				escapeUnderline(mySchema, escapeChar),
				escapeUnderline(myTable, escapeChar),
				"%")) {
			while(resultSet.next()) {
				String columnName = dbCon.identifierToLower(resultSet.getString("COLUMN_NAME"));
				// Columns reported as nullable-unknown are not added.
				if (resultSet.getInt("NULLABLE") == DatabaseMetaData.columnNullable) columnList.add(columnName);
			}
		}
	}

	
	/** Removes a column from a key column list
	 * @param dbCon			The database connection
	 * @param columnList	The list of columns to remove the name from
	 * @param column		The name of the colum to remove
	 */
	private void removeFromList(DsProxyConnection dbCon, Set<String> columnList, String column) {
		if (column == null || column.isEmpty() || columnList == null) return;
		columnList.removeIf(listCol -> dbCon.identifierEquals(column, listCol));
	}

	
	/** Easy name/content Map for FreeMarker
	 */
	private List<TemplateColumn> setToTemplateColumns(DsProxyConnection dbCon, Set<String> columnSet, Set<String> nullableColumns) {
		List<TemplateColumn> tempCol = new ArrayList<>();
		if (columnSet == null) return tempCol;
		for (String column : columnSet) {
			String quotedColumn = dbCon.identifierToQuoted(column);
			// nullableColumns must not be null; lookup is by the exact lowercase name.
			boolean nullable = nullableColumns.contains(column);
			tempCol.add(new TemplateColumn(quotedColumn, column, nullable));
		}
		return tempCol;
	}
	
	
	/** Constructs a list of columns that exist in source and target column list
	 * @param dbCon			The database connection
	 * @param srcColumns	List of source column names, delimited with comma
	 * @param tgtColumns	List of target column names, delimited with comma
	 * @return				The common column list
	 * @throws Exception An exception object in case of error
	 */
	private String getCommonColumnList(DsProxyConnection dbCon, String srcColumns, String tgtColumns) throws Exception {
		Set<String> tgtColumnsSet = extractColumns(tgtColumns);
		String columnList = "";
		Set<String> allSrcColumns = extractColumns(srcColumns); 
		// Both column strings must contain at least one column, because extractColumns returns
		// null for empty input.
		for (String column : allSrcColumns) {
			if (tgtColumnsSet.contains(column)) {
				// Builds an aligned select list: for source "a, b, c" and target "b, c, d" the
				// result is quoted b, then a line "     , " with quoted c, each ending in a
				// newline.
				if (! columnList.isEmpty()) columnList += "     , "; //$NON-NLS$
				columnList += dbCon.identifierToQuoted(dbCon.identifierToLower(column)) + "\n"; //$NON-NLS$
			}
		}
		
		return columnList;
	}
	

	/** Builds a statement by applying the template to the action attributes and column lists
	 * @param dbCon				The database connection
	 * @param selectString		The select to add the insert to
	 * @param dsAction			The dsAction from which the variables come
	 * @param template			The template to apply
	 * @param targetSchema		The schema of the target, even if directly_from is chosen
	 * @param targetTable		The table  of the target, even if directly_from is chosen
	 * @param requestId			The requestId of the question
	 * @param variableManager	The variable manager
	 * @param templateQuery		Text appended to the template, could be null
	 * @param tgtColumns		List of target columns
	 * @return					The processed statement
	 * @throws Exception An exception object in case of error
	 */
	private String buildQuery(DsProxyConnection dbCon, String selectString, Action dsAction, String template, String targetSchema, String targetTable, Long requestId, FmVariableManager variableManager, String templateQuery, String tgtColumns) throws Exception {
		List<ActionAttribute> dsAttributes = dsAction.getAttributes();
		Map<String, Object> templateModel = new HashMap<>();
		Set<String> otherTgtColumns = extractColumns(tgtColumns);
		final String query = variableManager.processTemplate(selectString);
		final String srcColumns = getColumns(dbCon, query);
		Set<String> otherSrcColumns = extractColumns(srcColumns);
		String pkTargetColumns = dbCon.getPkColumns(targetSchema, targetTable);
		Set<String> nullableColumns = new HashSet<>();
		addNullableColumns(dbCon, targetSchema, targetTable, nullableColumns);
		
		String pkColumns = "";
		Set<String> pkColumnList = extractColumns(pkTargetColumns);
		if (pkColumnList != null && ! pkColumnList.isEmpty()) {
			// First pass: a single-column attribute such as "RC:id" takes that column out of the
			// primary key list, so ${tgt_pk_list} expands to the remaining key columns only.
			for (ActionAttribute dsAttribute : dsAttributes) {
				String name = dsAttribute.getAttributeName();
				if (! "Template".equals(name) && ! "Loop Query".equals(name)) {
					String valueList = dsAttribute.getAttributeValue();
					// Attribute values are read by position: index 0 is 'O' (optional) or 'R'
					// (required), index 1 is 'C' (single column) or 'L' (list), index 2 must be
					// ':'.
					boolean isOptional = equalsAt(valueList,0,'O');
					boolean isRequired = equalsAt(valueList,0,'R');
					boolean isColumn   = equalsAt(valueList,1,'C');
					boolean hasColon   = equalsAt(valueList,2,':');
					if (isOptional == isRequired || ! isColumn || ! hasColon) continue;
					// Columns are lowercased before matching, so they compare against the
					// lowercased names from getColumns.
					valueList = valueList.substring(3).toLowerCase();
					Set<String> columns = extractColumns(valueList);
					if (columns != null && columns.size() == 1) {
						String column = columns.iterator().next();
						removeFromList(dbCon, pkColumnList, column);
					}
				}
			}
			if (! pkColumnList.isEmpty()) pkColumns = String.join(", ", pkColumnList);
		}

		for (ActionAttribute dsAttribute : dsAttributes) {
			String name = dsAttribute.getAttributeName();
			String valueList = dsAttribute.getAttributeValue();
			LOGGER.log(Level.FINEST, "Attribute " + name + " = " + valueList); //$NON-NLS$
			if (! "Template".equals(name) && ! "Loop Query".equals(name)) {
				boolean isOptional = equalsAt(valueList,0,'O');
				boolean isRequired = equalsAt(valueList,0,'R');
				boolean isColumn   = equalsAt(valueList,1,'C');
				boolean isList     = equalsAt(valueList,1,'L');
				boolean hasColon   = equalsAt(valueList,2,':');
				// A value not shaped like "OC:", "RC:", "OL:" or "RL:" followed by columns is
				// passed to the template as is: "Y" and "N" become booleans, other text gets
				// ${request_id} replaced, e.g. "t_${request_id}" with request 42 gives "t_42".
				if (isOptional == isRequired || isColumn == isList || ! hasColon) {
					if ("Y".equals(valueList)) {
						templateModel.put(name, true);
					} else if ("N".equals(valueList)) {
						templateModel.put(name, false);
					} else if (valueList != null) {
						templateModel.put(name, valueList.replaceAll("\\$\\{request_id\\}", Long.toString(requestId)));
					} else {
						templateModel.put(name, valueList);
					}
					continue;
				}
				valueList = valueList.substring(3).toLowerCase();
				// ${tgt_pk_list} is expanded before the removal below, so primary key columns
				// named this way are also dropped from other_src and other_tgt.
				valueList = valueList.replaceAll("\\$\\{tgt_pk_list\\}", Matcher.quoteReplacement(pkColumns));
				Set<String> columns = extractColumns(valueList);
				if (columns != null) {
					for (String column : columns) {
						removeFromList(dbCon, otherSrcColumns, column);
						removeFromList(dbCon, otherTgtColumns, column);
					}
				}
				// The full-list placeholders are expanded only after the removal, so
				// "${src_col_list}" or "${tgt_col_list}" never empties other_src or other_tgt.
				valueList = valueList.replaceAll("\\$\\{src_col_list\\}", Matcher.quoteReplacement(srcColumns));
				valueList = valueList.replaceAll("\\$\\{tgt_col_list\\}", Matcher.quoteReplacement(tgtColumns));
				columns = extractColumns(valueList);
				// A required attribute must resolve to at least one column after placeholder
				// expansion.
				if (isRequired && columns == null) throw new Exception("Missing columns for name=\"" + name + "\"");
				// 'C' attributes allow exactly one column; 'L' attributes allow any number.
				if (columns != null && columns.size() > 1 && isColumn) throw new Exception("Too many columns given for name=\"" + name + "\"");
				// An optional single column counts only if it is one of the target columns;
				// otherwise it is treated as not given and the template gets an empty list.
				if (columns != null && isColumn && isOptional && ! (", " + tgtColumns + ", ").contains(", " + columns.iterator().next() + ", ")) columns = null;
				List<TemplateColumn> tempCol = setToTemplateColumns(dbCon, columns, nullableColumns);
				templateModel.put(name, tempCol);
			}
		}
		// These fixed keys are put after the attribute loop, so they replace any attribute of the
		// same name.
		templateModel.put("all_src", setToTemplateColumns(dbCon, extractColumns(srcColumns), nullableColumns)); //$NON-NLS$
		templateModel.put("all_tgt", setToTemplateColumns(dbCon, extractColumns(tgtColumns), nullableColumns)); //$NON-NLS$
		templateModel.put("other_src", setToTemplateColumns(dbCon, otherSrcColumns, nullableColumns)); //$NON-NLS$
		templateModel.put("other_tgt", setToTemplateColumns(dbCon, otherTgtColumns, nullableColumns)); //$NON-NLS$
		templateModel.put("action", selectString); //$NON-NLS$
		templateModel.put("database_product_name", dbCon.getDatabaseProductName()); //$NON-NLS$
		// The model goes into a new FmVariableManager built from variableManager, not into
		// variableManager itself.
		FmVariableManager vm = new FmVariableManager(variableManager);
		for (Map.Entry<String, Object> entry : templateModel.entrySet()) {
			vm.addVariable(new Variable(entry.getKey(), "Object", entry.getValue()));
		}
		for (Variable v :vm.allVisibleVariables()) {
			LOGGER.log(Level.FINEST, "Variable " + v.getVariableName() + " = " + v.getVariableValue()); //$NON-NLS$
		}
		// templateQuery is appended after the template text, so the loop query and the validate
		// query are themselves rendered with the same model.
		return vm.processTemplate(template + (templateQuery == null? "" : templateQuery));
	}

	
	/**	Common way to run a SQL statement with measuring the time
	 * @param dbCon		The database connection to use for the statement
	 * @param SQLStatement	The SQL statement to run
	 * @return	Number of processed rows
	 * @throws Exception An exception object in case of error
	 */
	private int executeStatement(DsProxyConnection dbCon, String SQLStatement) throws Exception {
		int rowsProcessed = 0;
		// writeTime adds up all statements; convertTime is assigned, so it holds only the last
		// interval. startTime is reset after each measurement.
		convertTime = System.nanoTime() - startTime;
		startTime = System.nanoTime();
		try (PreparedStatement prepareStatement = dbCon.prepareStatement(SQLStatement); ) {
			rowsProcessed = prepareStatement.executeUpdate();
		}
		writeTime += System.nanoTime() - startTime;
		startTime = System.nanoTime();
		return rowsProcessed;
	}
	
	
	/** Loop to be run either once or in a loop
	 * @param dbConLoop			The database connection for the loop, could be the same we use for running.
	 * @param dbCon				The database connection where the modification should run.
	 * @param loopQuery			The loop query, could be null.
	 * @param query				The select query, could be the directly_from or a default if none is given.
	 * @param isRun				validate or run?
	 * @param targetSchema		The target schema
	 * @param targetTable		The target table or view.
	 * @param dsAction			The dsAction from which the variables come
	 * @param templateHead		The header to prepend
	 * @param templateList		The template list to apply for each loop.
	 * @param requestId			The requestId of the question
	 * @param variableManager	The variable manager
	 * @param response			Answer for errorMessage, updates the dependency and the final statement
	 * @param truncateBefore	Delete data before running
	 * @param trigStmt			List of triggers to use
	 * @param tgtColumns		List of target columns
	 * @param errorIfLoopEmpty	Set an error if the loop query returns no rows
	 * @throws Exception An exception object in case of error
	 */
	private void runInLoop(DsProxyConnection dbConLoop, DsProxyConnection dbCon, String loopQuery, String query, boolean isRun, String targetSchema, String targetTable, Action dsAction, String templateHead, List<String> templateList, Long requestId, FmVariableManager variableManager, datasqillTransformationAnswer response, boolean truncateBefore, List<TriggerStatement> trigStmt, String tgtColumns, boolean errorIfLoopEmpty) throws 	Exception {
		// Definitions for loop
		List<datasqillColumnDefinition> loopVariables = new ArrayList<datasqillColumnDefinition>();
		PreparedStatement loopStatement = null;
		LOGGER.fine("Entering"); //$NON-NLS$

		// Build and run loopQuery, if any
		if (loopQuery != null) {
			loopQuery = dbConLoop.replaceSchema(loopQuery);
			// The loop query is rendered with an empty select and the template head, so it may use
			// FreeMarker and the attribute model.
			loopQuery =	buildQuery(dbCon, "", dsAction, templateHead, dbCon.identifierToLower(targetSchema), dbCon.identifierToLower(targetTable), requestId, variableManager, loopQuery, tgtColumns); //$NON-NLS$
			// On a failed validation the error is already in response and nothing else runs.
			if (! datasqillDBValidate.validateSQLStatement(dbConLoop, response, loopQuery)) return;
			loopStatement = dbConLoop.prepareStatement(loopQuery);
			ResultSetMetaData loopMetaData = loopStatement.getMetaData();
			for (int colNo = 0; colNo < loopMetaData.getColumnCount(); colNo++) {
				// Loop column names are lowercased, so ${name} placeholders in the query must be
				// lowercase.
				String columnName = loopMetaData.getColumnName(colNo + 1).toLowerCase();
				String columnType = loopMetaData.getColumnTypeName(colNo + 1).toLowerCase();
				int sqlType = loopMetaData.getColumnType(colNo + 1);
				String javaType = SQL_TO_JAVA_TYPE_MAP.getOrDefault(sqlType, "Object");
				loopVariables.add(new datasqillColumnDefinition(columnName, columnType, javaType));
			}
		LOGGER.fine("loopQuery colums loaded"); //$NON-NLS$
		}
		
		if (query != null) query = dbCon.replaceSchema(query);
		
		if (! isRun) {
			// Validate the statements -> VALIDATE mode
			if (loopStatement != null) loopStatement.close();
			String validateQuery = query;
			Map<String, Object> loopVars = new HashMap<>();
			if (! loopVariables.isEmpty()) {
				// Replace all placeholders, because validate cannot work with placeholders. Run will still process.
				for (int colNo = 1; colNo <= loopVariables.size(); colNo++) {
					String columnName = loopVariables.get(colNo-1).columnName;
					// Validation cannot bind placeholders, so each ${column} is replaced by the
					// text NULL and loopVariable maps every column to null.
					validateQuery = validateQuery.replace("${" + columnName + "}", "NULL"); //$NON-NLS$ //$NON-NLS$
					loopVars.put(columnName, null);
				}
			}
			variableManager.addVariable(new Variable("loopVariable", "Object", loopVars)); //$NON-NLS$

			String allStatements = "";
			// The resulting statement is read before the main query is validated, so it still
			// refers to the loop-query validation.
			if (loopQuery != null) allStatements = "/* Effective Loop Query */\r\n" + response.getResultingStatement() + "\r\n" + "/* Effective Main Query */"; //$NON-NLS$ //$NON-NLS$
			
			DatabaseRuntimeInterface.runTrigger(dbCon, "Before Validate", dbCon.getDatabaseID(), trigStmt, variableManager, statList); //$NON-NLS$
			String mainQuery =
				buildQuery(dbCon, "", dsAction, templateHead, dbCon.identifierToLower(targetSchema), dbCon.identifierToLower(targetTable), requestId, variableManager, validateQuery, tgtColumns); //$NON-NLS$
			boolean validateOk = datasqillDBValidate.validateSQLStatement(dbCon, response, mainQuery);
			if (validateOk) {
				
				// Loop statements and validate them
				int queryNo = 0;
				for (String template : templateList) {
					String SQLStatement =
							buildQuery(dbCon, mainQuery, dsAction, templateHead + template, dbCon.identifierToLower(targetSchema), dbCon.identifierToLower(targetTable), requestId, variableManager, null, tgtColumns); //$NON-NLS$
					// Templates rendering to only whitespace are skipped and not numbered.
					if (SQLStatement.replaceAll("\\s","").isEmpty()) continue;
					validateOk = datasqillDBValidate.validateSQLStatement(dbCon, response, SQLStatement);
					if (! validateOk) break;
					queryNo++;
					// Without a loop query the first statement gets no header, because
					// allStatements is still empty.
					if (! allStatements.isEmpty()) allStatements += "\r\n\r\n" + "/* SQL statement number " + queryNo + "*/" + "\r\n"; //$NON-NLS$ //$NON-NLS$
					allStatements += response.getResultingStatement();
				}				
				if (validateOk) {
					// If all fine...
					try {
						if (loopQuery != null) datasqillDBValidate.updateStatementDependency(dbConLoop, response, loopQuery);
						datasqillDBValidate.updateStatementDependency(dbCon, response, mainQuery);
					}
					catch (Throwable ex) {
						response.setErrorCode(-214L);
						response.setErrorMessage("Error during Validation: " + ex.getMessage());
					}
					response.setResultingStatement(allStatements);
				}
			}
			DatabaseRuntimeInterface.runTrigger(dbCon, "After Validate", dbCon.getDatabaseID(), trigStmt, variableManager, statList); //$NON-NLS$

		}
		else {
			// Modify data -> RUN mode
			String targetSchemaMeta = dbCon.identifierToMetadata(targetSchema);
			String targetTableMeta = dbCon.identifierToMetadata(targetTable);
			int rowsProcessed = 0;
			// The delete runs once before the loop, not per iteration.
			if (truncateBefore) {
				// Table cleaning
				convertTime = System.nanoTime() - startTime;
				startTime = System.nanoTime();
				LOGGER.fine("before delete");
				rowsDeleted = DatabaseRuntimeInterface.dbDelete(dbCon, null, targetSchemaMeta, targetTableMeta, trigStmt, variableManager, statList);
				LOGGER.fine("after delete");
				deleteTime += System.nanoTime() - startTime;
				startTime = System.nanoTime();
			}

			if (loopQuery != null) {
				LOGGER.fine("Loop Query start");
				DatabaseRuntimeInterface.runTrigger(dbConLoop, "Before Loop", dbConLoop.getDatabaseID(), trigStmt, variableManager, statList); //$NON-NLS$
				ResultSet loopResultSet = loopStatement.executeQuery();
				// Loop through each row returned by loopQuery
				while(loopResultSet.next()) {
					// iterations is a field counting from 1 and is exposed to templates as
					// "iteration".
					iterations++;
					variableManager.addVariable(new Variable("iteration", "Long", iterations)); //$NON-NLS$
					DatabaseRuntimeInterface.runTrigger(dbCon, "Before Iteration", dbCon.getDatabaseID(), trigStmt, variableManager, statList); //$NON-NLS$
					String iterationQuery = query;
					Map<String, Object> loopVars = new HashMap<>();
					for (int colNo = 1; colNo <= loopVariables.size(); colNo++) {
						String columnName = loopVariables.get(colNo-1).columnName;
						String stringValue = loopResultSet.getString(colNo);
						Object value = loopResultSet.getObject(colNo);
						// The placeholder gets the text form of the value, or NULL as in validate
						// mode, while loopVariable holds the typed object.
						iterationQuery = iterationQuery.replace("${" + columnName + "}", stringValue == null ? "NULL" : stringValue); //$NON-NLS$ //$NON-NLS$
						loopVars.put(columnName, value);
					}
					variableManager.addVariable(new Variable("loopVariable", "Object", loopVars)); //$NON-NLS$
					
					// Loop statements and execute them
					int queryNo = 0;
					for (String template : templateList) {
						queryNo++;
						LOGGER.fine("before buildQuery " + queryNo);
						String SQLStatement =
							buildQuery(dbCon, iterationQuery, dsAction, templateHead + template, dbCon.identifierToLower(targetSchema), dbCon.identifierToLower(targetTable), requestId, variableManager, null, tgtColumns); //$NON-NLS$
						LOGGER.fine("after buildQuery " + queryNo);
						if (! SQLStatement.replaceAll("\\s","").isEmpty()) {
							long executeStart = System.nanoTime();
							int rows = executeStatement(dbCon, SQLStatement);
							rowsProcessed += rows;
							long executeDuration = System.nanoTime() - executeStart;
							// Example: 83,456,000,000 ns gives "01:23.456"
							// (minutes:seconds.milliseconds).
							String logString = String.format("after execute %d. Rows: %d. Duration: %02d:%02d.%03d", queryNo, rows, executeDuration/1000/1000/1000/60, executeDuration/1000/1000/1000%60, executeDuration/1000/1000%1000);
							LOGGER.fine(logString);
						}
					}
					DatabaseRuntimeInterface.runTrigger(dbCon, "After Iteration", dbCon.getDatabaseID(), trigStmt, variableManager, statList); //$NON-NLS$
				}
				loopResultSet.close();
				loopStatement.close();
				DatabaseRuntimeInterface.runTrigger(dbConLoop, "After Loop", dbConLoop.getDatabaseID(), trigStmt, variableManager, statList); //$NON-NLS$
				// Only the loop branch checks this; without a loop query iterations is always 1.
				if (iterations == 0 && errorIfLoopEmpty) {
					response.setErrorCode(-119L);
					response.setErrorMessage("The loop query returned no rows.");
				}
				LOGGER.fine("Loop Query end");
			}
			else {
				// Without a loop query the templates run exactly once, with the same triggers as
				// one loop iteration.
				iterations = 1;
				variableManager.addVariable(new Variable("iteration", "Long", iterations)); //$NON-NLS$
				DatabaseRuntimeInterface.runTrigger(dbCon, "Before Iteration", dbCon.getDatabaseID(), trigStmt, variableManager, statList); //$NON-NLS$
				
				// Loop statements and execute them
				int queryNo = 0;
				for (String template : templateList) {
					queryNo++;
					LOGGER.fine("before buildQuery " + queryNo);
					String SQLStatement =
						buildQuery(dbCon, query, dsAction, templateHead + template, dbCon.identifierToLower(targetSchema), dbCon.identifierToLower(targetTable), requestId, variableManager, null, tgtColumns); //$NON-NLS$
					LOGGER.fine("after buildQuery " + queryNo);
					if (! SQLStatement.replaceAll("\\s","").isEmpty()) {
						long executeStart = System.nanoTime();
						int rows = executeStatement(dbCon, SQLStatement);
						rowsProcessed += rows;
						long executeDuration = System.nanoTime() - executeStart;
						String logString = String.format("after execute %d. Rows: %d. Duration: %02d:%02d.%03d", queryNo, rows, executeDuration/1000/1000/1000/60, executeDuration/1000/1000/1000%60, executeDuration/1000/1000%1000);
						LOGGER.fine(logString);
					}
				}
				DatabaseRuntimeInterface.runTrigger(dbCon, "After Iteration", dbCon.getDatabaseID(), trigStmt, variableManager, statList); //$NON-NLS$
			}
			response.setRowsProcessed(rowsProcessed);
			LOGGER.fine("Before Commit");
			DatabaseRuntimeInterface.runTrigger(dbCon, "Before Commit", dbCon.getDatabaseID(), trigStmt, variableManager, statList); //$NON-NLS$
			// A single commit after all iterations and templates.
			dbCon.commit();
			DatabaseRuntimeInterface.runTrigger(dbCon, "After Commit", dbCon.getDatabaseID(), trigStmt, variableManager, statList); //$NON-NLS$
			LOGGER.fine("After Commit");
		}
	}

	
	/**
	 * Builds the statements from the templates of the action and validates or executes them against the target.
	 * @param request	The transformation request to process
	 * @return			The transformation answer object
	 * @throws Exception In case of error
	 */
	@Override
	public datasqillTransformationAnswer execute(datasqillTransformationRequest request)	throws Exception {
		// Initialize delivery channel object
		datasqillTransformationAnswer response = new datasqillTransformationAnswer(request.getRequestId(), 0L, "DsModTemplateSQL", null, 0L, null, -1L, null, null);
		LOGGER.fine("Entering with command " + request.getCommand());
		List<TriggerStatement> trigStmt = request.getTriggerStatementList();
		DsProxyConnection dbCon = null, dbConLoop = null;
		try {
			startTime = System.nanoTime();
			overallTime = startTime;
			
			// Get transformation parameters
			boolean isRun = "Run".equals(request.getCommand()); //$NON-NLS$

			Action dsAction = request.getAction();
			if (dsAction == null) {
				response.setErrorCode(-101L);
				response.setErrorMessage("Missing action details in request");
				return response;
			}
			String selectString = dsAction.getAction();
			if (selectString != null) {
				// Remove trailing semicolons and whitespace
				selectString = selectString.replaceAll("[; \r\n\t]*$",""); //$NON-NLS$
				if (selectString.isEmpty()) selectString = null;
			}
			ObjectDs target = dsAction.getSingleTargetObject(1L);
			if (target == null) {
				response.setErrorCode(-103L);
				response.setErrorMessage("Missing target table or too many database targets given");
				return response;
			}
			Long targetDatabaseID = target.getServerId();
			String targetSchema = target.getObjectOwner();
			String targetTable = target.getObjectName();

			FmVariableManager variableManager = new FmVariableManager(this.getVariableManager(request));

			String loopQuery = dsAction.getAttributesString("Loop Query", null);
			if (loopQuery != null) {
				loopQuery = loopQuery.replaceAll("[; \r\n\t]*$","");
				if (loopQuery.isEmpty()) loopQuery = null;
			}

			// Loop though sources for rules
			ObjectDs source = null;
			boolean sourceFound = false;
			Long loopDatabaseID = null;
			List<ObjectDs> sourceList = dsAction.getSources();
			if (sourceList != null) {
				for (ObjectDs obj : sourceList) {
					// Only sources with type id 1 count. The first source on a server other than
					// the target sets the loop database; a source on a third server is rejected.
					if (obj.getSqtsObjectTypeId() == 1L) {
						if (loopDatabaseID == null && ! Objects.equals(targetDatabaseID, obj.getServerId())) {
							loopDatabaseID = obj.getServerId();
						} else if (! Objects.equals(loopDatabaseID, obj.getServerId()) && ! Objects.equals(obj.getServerId(), targetDatabaseID)) {
							response.setErrorCode(-104L);
							response.setErrorMessage("Sources in more than 2 different databases are not supported");
							return response;
						}
						if (Objects.equals(targetDatabaseID, obj.getServerId())) {
							// More than one source on the target database leaves source null, so
							// no default select can be built from it.
							if (sourceFound) {
								source = null;
								continue;
							}
							source = obj;
							sourceFound = true;
						}
					}
				}
			}
			
			// Default loop database to target ID
			if (loopDatabaseID == null) loopDatabaseID = targetDatabaseID;
			// An explicit "Loop Database ID" attribute overrides the derived value.
			loopDatabaseID = dsAction.getAttributesNumber("Loop Database ID", loopDatabaseID);

			if (source == null && selectString == null) {
				response.setErrorCode(-102L);
				response.setErrorMessage("Missing action SQL in request. Query is empty");
				return response;
			}
			boolean truncateBefore = (dsAction.getAttributesChar("Truncate Before", 'N') == 'Y');
			boolean skipIfEmpty = (dsAction.getAttributesChar("Skip if empty", 'N') == 'Y');
			boolean errorIfEmpty = (dsAction.getAttributesChar("Error if empty", 'N') == 'Y');
			boolean errorIfLoopEmpty = (dsAction.getAttributesChar("Error if Loop Query empty", 'N') == 'Y');
			// Empty checks cannot be combined with a loop query, since the select depends on loop
			// values.
			if (loopQuery != null && (skipIfEmpty | errorIfEmpty)) {
				response.setErrorCode(-107L);
				response.setErrorMessage("Cannot apply \"Skip if empty\" or \"Error if empty\" with loop query " + loopQuery);
				return response;
			}
			
			String templateHead = "[#include \"dsmod_template.ftl\"]\n"; //$NON-NLS$
			Variable found = variableManager.findVariable("BaseTemplate");
			if (found != null) templateHead += (String) found.getVariableValue() + "\n";

			List<String> templateList = new ArrayList<>();
			// A plain "Template" variable wins; otherwise Template[1], Template[2]... are read
			// until the first missing number, skipping empty texts.
			found = variableManager.findVariable("Template"); //$NON-NLS$
			if(found != null) {
				String templateText = (String) found.getVariableValue();
				if (templateText != null && ! templateText.isEmpty()) {
					templateList.add(templateText);
					LOGGER.log(Level.FINEST, "TEMPLATE\n" + templateHead + templateText);
				}
			} else {
				int templateNo = 1;
				while((found = variableManager.findVariable("Template[" + templateNo++ + "]")) != null) {
					String templateText = (String) found.getVariableValue();
					if (templateText != null && ! templateText.isEmpty()) {
						templateList.add(templateText);
						LOGGER.log(Level.FINEST, "TEMPLATE[" + (templateNo-1) + "]\n" + templateHead + templateText);
					}
				}
			}
			if (templateList.isEmpty()) {
				response.setErrorCode(-105L);
				response.setErrorMessage("Missing template");
				return response;
			}
			
			try {
				LOGGER.fine("Before Open DB");

				// Connect Database
				dbCon = DsProxyConnection.createConnection(targetDatabaseID);
				DatabaseRuntimeInterface.setCommonVariables(request, variableManager, dbCon, dbCon);
				String sourceSchema = null;
				String sourceTable = null;
				// A null connection is tolerated; in validate mode a placeholder dependency is
				// reported below and in run mode nothing is executed.
				if (dbCon != null) {
					if (source != null) {
						// If we have a source
						sourceSchema = source.getObjectOwner();
						sourceTable = source.getObjectName();
					}
					DatabaseRuntimeInterface.runTrigger(dbCon, "After Database Open", dbCon.getDatabaseID(), trigStmt, variableManager, statList); //$NON-NLS$
				}
				LOGGER.fine("After Open DB");
				
				// A second connection is opened only for a different database; otherwise both
				// names refer to the same connection.
				if (loopDatabaseID != null && ! loopDatabaseID.equals(targetDatabaseID)) {
					LOGGER.fine("Before Open Loop DB");
					dbConLoop = DsProxyConnection.createConnection(loopDatabaseID);
					if (dbConLoop != null) DatabaseRuntimeInterface.runTrigger(dbConLoop, "After Database Open", dbConLoop.getDatabaseID(), trigStmt, variableManager, statList); //$NON-NLS$
					LOGGER.fine("After Open Loop DB");
				}
				else {
					dbConLoop = dbCon;
				}
				
				if (dbCon != null && dbConLoop != null) {
					String targetSchemaTable = ((targetSchema != null) ? dbCon.identifierToQuoted(targetSchema) + "." : "") + dbCon.identifierToQuoted(targetTable); //$NON-NLS$
					String tgtColumns = getColumns(dbCon, "SELECT * FROM " + targetSchemaTable); // List of target columns
					// With no action SQL, the select is built from the columns common to source
					// and target.
					if (selectString == null && source != null) {
						// Build a Statement in this way
						String sourceSchemaTable = ((sourceSchema != null) ? dbCon.identifierToQuoted(sourceSchema) + "." : "") + dbCon.identifierToQuoted(sourceTable); //$NON-NLS$
						String srcColumns = getColumns(dbCon, "SELECT * FROM " + sourceSchemaTable);
						String columnList = getCommonColumnList(dbCon, srcColumns, tgtColumns);
						selectString = "SELECT " + columnList + "   FROM " + sourceSchemaTable; //$NON-NLS$ //$NON-NLS$
					}
				
					// Checks for "Skip if empty" or "Error if empty"
					if (isRun && skipIfEmpty | errorIfEmpty) {
						boolean isEmpty = dbCon.queryReturnsNoRows(selectString);
						if (isEmpty) {
							if (errorIfEmpty) {
								response.setErrorCode(-108L);
								response.setErrorMessage("Source was empty");
							}
							else {
								response.setErrorCode(0L);
								response.setErrorMessage("Action skipped because source was empty");
								System.out.println("Action skipped because source was empty");
							}
							return response;
						}
					}
	

					runInLoop(dbConLoop, dbCon, loopQuery, selectString, isRun, targetSchema, targetTable, dsAction, templateHead, templateList, request.getRequestId(), variableManager, response, truncateBefore, trigStmt, tgtColumns, errorIfLoopEmpty);
				} else if (! isRun) {
					// Dummy call to get all objects. It will never update any object anyway.
					List<datasqillPhysActionDep> depList = response.getDependencyList();
					if (depList == null) depList = new ArrayList<datasqillPhysActionDep>();
					depList.add(new datasqillPhysActionDep(targetDatabaseID, null, null, "UNKNOWN", null));
					response.setResultingStatement("/* WARNING: The query is not validated, because a connection is set to dummy!*/");
					response.setDependencyList(depList);
				}
			} finally {
				// The loop connection is closed only when it is distinct, so a shared connection
				// is not closed twice.
				if (dbConLoop != null && dbConLoop != dbCon) {
					try {
						dbConLoop.close();
					} catch(Exception e) {
						LOGGER.log(Level.SEVERE, e.getMessage(), e);
					}
				}
				if (dbCon != null) {
					try {
						dbCon.close();
					} catch(Exception e) {
						LOGGER.log(Level.SEVERE, e.getMessage(), e);
					}
				}
			}
			
			// Set statistic values
			long hostId = dsAction.getExecutingHostId();
			overallTime = System.nanoTime() - overallTime;
			// Time since the last mark is booked as convert time.
			convertTime = System.nanoTime() - startTime;
			if (writeTime != 0) statList.add(new datasqillStatistic(hostId, "write_duration", writeTime));	//$NON-NLS$
			if (convertTime != 0) statList.add(new datasqillStatistic(hostId, "convert_duration", convertTime));	//$NON-NLS$
			if (deleteTime != 0) statList.add(new datasqillStatistic(hostId, "delete_duration", deleteTime));	//$NON-NLS$
			if (overallTime != 0) statList.add(new datasqillStatistic(hostId, "module_duration", overallTime));	//$NON-NLS$
			if (iterations != 0) statList.add(new datasqillStatistic(hostId, "iterations", iterations));	//$NON-NLS$
			if (rowsDeleted != 0) statList.add(new datasqillStatistic(hostId, "rows_deleted", rowsDeleted));	//$NON-NLS$
			if(!statList.isEmpty()) response.setStatistics(statList);
		} catch (Exception e) {
			LOGGER.info("Unexpected Exception: " + Arrays.toString(e.getStackTrace()));
			response.setErrorCode(-106L);
			response.setErrorMessage("Unexpected Exception: " + e.getMessage());
		}
		// If a statistic entry "rows_processed" is present, then transfer the value to response
		for(int i = 0; i < statList.size(); i++) {
			if(statList.get(i).getName().equals("rows_processed")) {
				response.setRowsProcessed(statList.get(i).getValue());
				statList.remove(i);
				break;
			}
		}
		LOGGER.fine("Leaving from command " + request.getCommand());
		return response;
	}
	
	/**
	 * This is the main method of a module.
	 * @param args	Passed to the module starter
	 */
	public static void main(String[] args) {
		datasqillProgramStart.init(args, new DsModTemplateSQL());
	}
}
