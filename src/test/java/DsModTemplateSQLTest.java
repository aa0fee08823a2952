/*
 * Runs the template SQL module end to end on two H2 in-memory databases. System properties map
 * database IDs 1 and 2 to those databases and ID 3 to "dummy", for which
 * DsProxyConnection.createConnection returns null. Each test builds a request through the helpers
 * action and execute, runs it as Run or Validate, and checks the answer's error code, statement,
 * dependencies or statistics, and the rows left in tgt. createTables rebuilds both databases
 * before every test, so each test starts from the same src and batches rows and an empty tgt.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.softquadrat.datasqill.entity.trigger.TriggerStatement;
import de.softquadrat.datasqill.entity.validate.Action;
import de.softquadrat.datasqill.entity.validate.ActionAttribute;
import de.softquadrat.datasqill.entity.validate.ObjectDs;
import de.softquadrat.datasqill.entity.variable.Variable;
import de.softquadrat.datasqill.modules.datasqillStatistic;
import de.softquadrat.datasqill.modules.datasqillTransformationAnswer;
import de.softquadrat.datasqill.modules.datasqillTransformationRequest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The module's jobs on two H2 in-memory databases: 1 holds src and tgt, 2 holds batches. */
class DsModTemplateSQLTest {
	/**
	 * ${action} is where the module puts the action SQL; the Validate test shows the rendered form
	 * "INSERT INTO tgt (id, name, amount) SELECT id, name, amount FROM src".
	 */
	private static final String INSERT = "INSERT INTO tgt (id, name, amount) ${action}";
	/**
	 * The tests use these shared connections to seed and read tables, while the module opens its
	 * own connections from the same URLs.
	 */
	private static Connection db1, db2;

	@BeforeAll
	static void openDatabases() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps each in-memory database alive between connections, so the
		// module's connections see the tables these connections create.
		System.setProperty("database.1.url", "jdbc:h2:mem:db1;DB_CLOSE_DELAY=-1");
		System.setProperty("database.2.url", "jdbc:h2:mem:db2;DB_CLOSE_DELAY=-1");
		// Database 3 gets no real connection; only the last test uses it.
		System.setProperty("database.3.url", "dummy");
		db1 = DriverManager.getConnection(System.getProperty("database.1.url"));
		db2 = DriverManager.getConnection(System.getProperty("database.2.url"));
	}

	@BeforeEach
	void createTables() throws Exception {
		// Clears tables left by an earlier test, including rows the module committed.
		sql(db1, "DROP ALL OBJECTS");
		sql(db1, "CREATE TABLE src (id INT PRIMARY KEY, name VARCHAR(20), amount INT, note VARCHAR(20))");
		// name is NOT NULL, so any template that copies src row 3, whose name is NULL, must
		// substitute a value, as the COALESCE and tag templates do.
		sql(db1, "CREATE TABLE tgt (id INT PRIMARY KEY, name VARCHAR(20) NOT NULL, amount INT)");
		sql(db1, "INSERT INTO src VALUES (1, 'one', 10, 'x'), (2, 'two', 20, 'y'), (3, NULL, NULL, 'z')");
		sql(db2, "DROP ALL OBJECTS");
		sql(db2, "CREATE TABLE batches (id INT, label VARCHAR(10))");
		// Batch ids 1 and 3 match src rows, but 5 matches none, so the loop test gets one
		// iteration that writes nothing.
		sql(db2, "INSERT INTO batches VALUES (1, 'a'), (3, 'c'), (5, NULL)");
	}

	/**
	 * These connections use the JDBC default of auto-commit, so seeded rows are committed before
	 * the module reads them with its own connection.
	 */
	private static void sql(Connection db, String sql) throws Exception {
		try (Statement statement = db.createStatement()) {
			statement.execute(sql);
		}
	}

	/** The target's rows as "id name amount", ordered by id */
	private static List<String> target() throws Exception {
		List<String> rows = new ArrayList<>();
		// getObject returns null for a NULL amount, so row 3 appears as "3 - null".
		try (Statement statement = db1.createStatement(); ResultSet rs = statement.executeQuery("SELECT * FROM tgt ORDER BY id")) {
			while (rs.next()) rows.add(rs.getInt(1) + " " + rs.getString(2) + " " + rs.getObject(3));
		}
		return rows;
	}

	/** An action on the target tgt of database 1; attributes as "name=value" */
	private static Action action(String sql, List<ObjectDs> sources, String... attributes) {
		List<ActionAttribute> list = new ArrayList<>();
		// split with limit 2 keeps any further '=' in the value; an attribute without '=' would
		// throw ArrayIndexOutOfBoundsException.
		for (String attribute : attributes) list.add(new ActionAttribute(attribute.split("=", 2)[0], attribute.split("=", 2)[1]));
		// Every action has one target of type 1, tgt on database 1, so getSingleTargetObject(1)
		// finds it; owner null leaves the schema to the database.
		return new Action(sql, list, sources, List.of(new ObjectDs(1, 1L, null, "tgt")), 7);
	}

	/** Runs the module on a request; variables as "name=value" */
	private static datasqillTransformationAnswer execute(String command, Action action, List<TriggerStatement> triggers, String... variables) throws Exception {
		List<Variable> list = new ArrayList<>();
		// The limit of 2 matters here because templates contain '=' themselves, such as "UPDATE
		// tgt SET amount = ...".
		for (String variable : variables) list.add(new Variable(variable.split("=", 2)[0], "String", variable.split("=", 2)[1]));
		// Request id 1234 is the value that ${request_id} renders to in the templates and triggers
		// below.
		return new DsModTemplateSQL().execute(new datasqillTransformationRequest(1234L, command, action, triggers, list));
	}

	private static long statistic(datasqillTransformationAnswer answer, String name) {
		// Returns -1 when no statistic has that name, which the trigger test uses to show a name
		// is absent.
		return answer.getStatistics().stream().filter(s -> s.getName().equals(name)).mapToLong(datasqillStatistic::getValue).findFirst().orElse(-1);
	}

	@Test
	void mainRunsTheRequestFileAndPrintsTheAnswer(@TempDir Path dir) throws Exception {
		Path request = dir.resolve("request.properties");
		// COALESCE turns row 3's NULL name into '-', which the NOT NULL column accepts.
		Files.writeString(request, "command=Run\nrequestId=5\ntarget.1=1,1,,tgt\naction=SELECT id, COALESCE(name, '-'), amount FROM src\nvariable.Template=" + INSERT + "\n");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
			DsModTemplateSQL.main(new String[] {request.toString()});
		} finally {
			// Restoring in finally keeps later tests printing to the real stdout even when main
			// throws.
			System.setOut(out);
		}
		assertEquals(List.of("1 one 10", "2 two 20", "3 - null"), target());
		assertTrue(printed.toString(StandardCharsets.UTF_8).contains("errorCode=0\n"), printed::toString);
		assertTrue(printed.toString(StandardCharsets.UTF_8).contains("rowsProcessed=3\n"), printed::toString);
	}

	@Test
	void runExecutesEachTemplateAfterTheBaseTemplate() throws Exception {
		// Template[1] calls the columns macro from BaseTemplate, which lists all_tgt names joined
		// by ", ". Template[2] then sets row 1's amount to 1234.
		datasqillTransformationAnswer answer = execute("Run", action("SELECT id, name, amount FROM src WHERE id < 3;", null), null,
				"BaseTemplate=[#macro columns][#list all_tgt as c]${c.name}[#sep], [/#list][/#macro]",
				"Template[1]=INSERT INTO tgt ([@columns/]) ${action}", "Template[2]=UPDATE tgt SET amount = ${request_id} WHERE id = 1");
		assertEquals(0L, answer.getErrorCode(), answer.getErrorMessage());
		assertEquals(List.of("1 one 1234", "2 two 20"), target());
		// 3 rows processed: 2 inserted plus 1 updated.
		assertEquals(3, answer.getRowsProcessed());
		// With no Loop Query, the templates run in a single iteration.
		assertEquals(1, statistic(answer, "iterations"));
		for (String name : List.of("write_duration", "convert_duration", "module_duration")) assertTrue(statistic(answer, name) > 0, name);
	}

	@Test
	void validateNumbersTheStatementsWithoutRunningThem() throws Exception {
		Action action = action("SELECT id, name, amount FROM src", null);
		// Validate joins the rendered statements, putting a numbered comment before the second. It
		// runs neither, so tgt stays empty.
		datasqillTransformationAnswer answer = execute("Validate", action, null, "Template[1]=DELETE FROM tgt", "Template[2]=" + INSERT);
		assertEquals(0L, answer.getErrorCode(), answer.getErrorMessage());
		assertEquals("DELETE FROM tgt\r\n\r\n/* SQL statement number 2*/\r\nINSERT INTO tgt (id, name, amount) SELECT id, name, amount FROM src", answer.getResultingStatement());
		// The dependency comes from the action SQL. H2 returns schema PUBLIC, which
		// identifierToLower turns into "public".
		assertEquals("[READ BASE TABLE public.src on database 1]", answer.getDependencyList().toString());
		assertEquals(List.of(), target());

		// H2 rejects the unknown table with a message in upper case. validateSQLStatement makes
		// the code -max(1, |SQL error code|), which is always negative.
		answer = execute("Validate", action, null, "Template=INSERT INTO nosuch ${action}");
		assertTrue(answer.getErrorCode() < 0);
		assertTrue(answer.getErrorMessage().contains("NOSUCH"), answer.getErrorMessage());
	}

	@Test
	void loopQueryRunsTheTemplatesOncePerRowOfTheLoopDatabase() throws Exception {
		String select = "SELECT id, name, amount FROM src WHERE id = ${id}";
		// The FreeMarker '!' default renders a missing loop value or iteration as empty, and '?'
		// replaces the NULL name.
		String template = "Template=INSERT INTO tgt SELECT id, COALESCE(name, '?') || '-${loopVariable.label!}${iteration!}', amount FROM (${action})";
		List<ObjectDs> batches = List.of(new ObjectDs(1, 2L, null, "batches"));
		// The rows of batches, ordered by id, drive the iterations. Id 1 (label a, iteration 1)
		// gives "one-a1". Id 3 (label c, iteration 2) gives "?-c2". Id 5 matches no src row but
		// still counts as iteration 3.
		datasqillTransformationAnswer answer = execute("Run", action(select, batches, "Loop Query=SELECT id, label FROM batches ORDER BY id"), null, template);
		assertEquals(0L, answer.getErrorCode(), answer.getErrorMessage());
		assertEquals(List.of("1 one-a1 10", "3 ?-c2 null"), target());
		assertEquals(3, statistic(answer, "iterations"));

		answer = execute("Validate", action(select, batches, "Loop Query=SELECT id, label FROM batches"), null, template);
		// Validate puts the effective loop query first. No loop row is read, so ${id} renders as
		// NULL in the action.
		assertTrue(answer.getResultingStatement().startsWith("/* Effective Loop Query */\r\nSELECT id, label FROM batches\r\n"), answer.getResultingStatement());
		assertTrue(answer.getResultingStatement().endsWith("FROM (SELECT id, name, amount FROM src WHERE id = NULL)"), answer.getResultingStatement());
		assertTrue(answer.getDependencyList().toString().contains("READ BASE TABLE public.batches on database 2"));

		// With no sources, Loop Database ID names database 2. id > 5 matches no batch, and the
		// flag turns that into error -119.
		answer = execute("Run", action(select, null, "Loop Query=SELECT id FROM batches WHERE id > 5", "Loop Database ID=2", "Error if Loop Query empty=Y"), null, template);
		assertEquals(-119L, answer.getErrorCode());
	}

	@Test
	void withoutActionSqlTheSourceColumnsThatTheTargetHasAreSelected() throws Exception {
		// Without action SQL, the module reads the src columns that tgt also has (id, name, amount
		// but not note), and all_src lists them.
		datasqillTransformationAnswer answer = execute("Run", action(null, List.of(new ObjectDs(1, 1L, null, "src"))), null,
				"Template=INSERT INTO tgt ([#list all_src as c]${c.name}[#sep], [/#list]) SELECT id, COALESCE(name, '-'), amount FROM (${action})");
		assertEquals(0L, answer.getErrorCode(), answer.getErrorMessage());
		assertEquals(List.of("1 one 10", "2 two 20", "3 - null"), target());
	}

	@Test
	void truncateBeforeDeletesTheTargetRowsFirst() throws Exception {
		// Truncate Before must remove these two rows before the insert, and rows_deleted counts
		// them.
		sql(db1, "INSERT INTO tgt VALUES (7, 'old', 1), (8, 'old', 2)");
		datasqillTransformationAnswer answer = execute("Run", action("SELECT id, name, amount FROM src WHERE id = 1", null, "Truncate Before=Y"), null, "Template=" + INSERT);
		assertEquals(List.of("1 one 10"), target());
		assertEquals(2, statistic(answer, "rows_deleted"));
	}

	@Test
	void anEmptySelectSkipsTheActionOrIsAnError() throws Exception {
		sql(db1, "INSERT INTO tgt VALUES (7, 'old', 1)");
		String empty = "SELECT id, name, amount FROM src WHERE id > 5";
		// The DELETE is skipped, so the old row 7 survives, as the final assertion shows.
		datasqillTransformationAnswer answer = execute("Run", action(empty, null, "Skip if empty=Y"), null, "Template=DELETE FROM tgt");
		assertEquals(0L, answer.getErrorCode());
		assertEquals("Action skipped because source was empty", answer.getErrorMessage());
		assertEquals(-108L, execute("Run", action(empty, null, "Error if empty=Y"), null, "Template=DELETE FROM tgt").getErrorCode());
		// Skip if empty together with a Loop Query is refused with -107, and the DELETE still
		// doesn't run.
		assertEquals(-107L, execute("Run", action(empty, null, "Skip if empty=Y", "Loop Query=SELECT 1"), null, "Template=DELETE FROM tgt").getErrorCode());
		assertEquals(List.of("7 old 1"), target());
	}

	@Test
	void triggersRunAtTheirStageAndMayReportRowsProcessed() throws Exception {
		// runTrigger only runs triggers whose database id matches, so the database 2 trigger never
		// runs and the amounts stay 1234. The After Commit query returns a row named
		// rows_processed with 2 * 100.
		List<TriggerStatement> triggers = List.of(new TriggerStatement("Before Commit", 1L, "UPDATE tgt SET amount = ${request_id}"),
				new TriggerStatement("Before Commit", 2L, "UPDATE tgt SET amount = 0"),
				new TriggerStatement("After Commit", 1L, "SELECT 'rows_processed', COUNT(*) * 100 FROM tgt"));
		datasqillTransformationAnswer answer = execute("Run", action("SELECT id, name, amount FROM src WHERE id < 3", null), triggers, "Template=" + INSERT);
		assertEquals(List.of("1 one 1234", "2 two 1234"), target());
		assertEquals(200, answer.getRowsProcessed());
		// That row sets rowsProcessed to 200 rather than being added as a statistic.
		assertEquals(-1, statistic(answer, "rows_processed"));
	}

	@Test
	void columnAttributesGiveTheTemplateItsColumnLists() throws Exception {
		sql(db1, "INSERT INTO tgt VALUES (1, 'old', 5)");
		// key[0] is the first column of the key attribute, and update chooses whether matched rows
		// are updated. Non-nullable tgt columns get COALESCE with tag, which renders as t_1234.
		String merge = "Template=MERGE INTO tgt t USING (${action}) s ON (t.${key[0].name} = s.${key[0].name})"
				+ " [#if update]WHEN MATCHED THEN UPDATE SET [#list other_tgt as c]t.${c.name} = s.${c.name}[#sep], [/#list][/#if]"
				+ " WHEN NOT MATCHED THEN INSERT VALUES ([#list all_tgt as c][#if c.nullable]s.${c.name}[#else]COALESCE(s.${c.name}, '${tag}')[/#if][#sep], [/#list])";
		datasqillTransformationAnswer answer = execute("Run", action("SELECT id, name, amount FROM src", null,
				"key=RC:${tgt_pk_list}", "kept=OL:amount", "update=Y", "tag=t_${request_id}"), null, merge);
		assertEquals(0L, answer.getErrorCode(), answer.getErrorMessage());
		assertEquals(List.of("1 one 5", "2 two 20", "3 t_1234 null"), target());
		// The computed column and the a$b alias have to pass through cols as names usable in the
		// outer select. The new row sorts fourth, after ids 1 to 3.
		answer = execute("Run", action("SELECT id + 10, name, amount AS a$b FROM src WHERE id = 1", null, "cols=RL:${src_col_list}"), null,
				"Template=INSERT INTO tgt SELECT [#list cols as c]${c.name}[#sep], [/#list] FROM (${action})");
		assertEquals(0L, answer.getErrorCode(), answer.getErrorMessage());
		assertEquals("11 one 10", target().get(3));

		// This key gives two columns, one more than allowed.
		answer = execute("Run", action("SELECT id, name FROM src", null, "key=RC:id, name"), null, merge);
		assertEquals("Unexpected Exception: Too many columns given for name=\"key\"", answer.getErrorMessage());
		// An empty column list is refused, and column-list errors use code -106.
		answer = execute("Run", action("SELECT id, name FROM src", null, "key=RL:"), null, merge);
		assertEquals("Unexpected Exception: Missing columns for name=\"key\"", answer.getErrorMessage());
		assertEquals(-106L, answer.getErrorCode());
	}

	@Test
	void incompleteRequestsAreRefused() throws Exception {
		String template = "Template=" + INSERT;
		// A request without an action is refused with -101.
		assertEquals(-101L, execute("Run", null, null, template).getErrorCode());
		// No action SQL, and the only source is on database 2 while the target is on database 1.
		assertEquals(-102L, execute("Run", action(null, List.of(new ObjectDs(1, 2L, null, "batches"))), null, template).getErrorCode());
		// The action has no target.
		assertEquals(-103L, execute("Run", new Action("SELECT 1", List.of(), null, List.of(), 0), null, template).getErrorCode());
		List<ObjectDs> threeDatabases = List.of(new ObjectDs(1, 2L, null, "a"), new ObjectDs(1, 3L, null, "b"));
		// Target on 1 and sources on 2 and 3 give three databases.
		assertEquals(-104L, execute("Run", action("SELECT 1", threeDatabases), null, template).getErrorCode());
		// Template[2] without Template[1] is refused with -105.
		assertEquals(-105L, execute("Run", action("SELECT 1", null), null, "Template[2]=" + INSERT).getErrorCode());
	}

	@Test
	void validateOnADummyConnectionReportsAnUnknownDependency() throws Exception {
		// The target is on database 3, whose "dummy" URL gives no connection, yet Validate still
		// answers with code 0 and a warning.
		Action action = new Action("SELECT 1", List.of(), null, List.of(new ObjectDs(1, 3L, null, "tgt")), 0);
		datasqillTransformationAnswer answer = execute("Validate", action, null, "Template=" + INSERT);
		assertEquals(0L, answer.getErrorCode());
		assertTrue(answer.getResultingStatement().startsWith("/* WARNING"));
		assertEquals("[null UNKNOWN null.null on database 3]", answer.getDependencyList().toString());
	}
}
