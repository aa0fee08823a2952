/*
 * Checks GenStatement in two ways: main reads a template from stdin and prints the statement it
 * generates, and gen fills ${...} placeholders from the maps passed to its constructor.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GenStatementTest {

	@Test
	void mainPrintsTheStatementOfTheTemplateOnStdin() {
		// The expected output shows the values main brings: my_table, data_col1 nullable,
		// data_col2 not, the else branch of test_cond1, and effective_from. No ", " trails the
		// last column.
		String template = "UPDATE ${target_table} SET ${for(data)}${if_nullable}${COLUMN} = NULL${else_nullable}${COLUMN} = 0${end_nullable}, ${end_for(data)}${for(REMOVE)}, ${end_for(REMOVE)}\n"
				+ "${if(test_cond1)}WHERE 1 = 0${else(test_cond1)}WHERE ${from_column} IS NULL${end_if(test_cond1)}";
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream(template.getBytes(StandardCharsets.UTF_8)));
			System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
			GenStatement.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		assertEquals("\nUPDATE my_table SET data_col1 = NULL, data_col2 = 0\nWHERE effective_from IS NULL\n", printed.toString(StandardCharsets.UTF_8));
	}

	@Test
	void variableValuesAreInsertedAsWritten() throws Exception {
		// The value holds '$' and '\', which are special in regex replacement strings; the
		// assertion expects them copied literally.
		GenStatement generator = new GenStatement(Map.of(), List.of(), Map.of("price", "'$1\\'"), Map.of());
		assertEquals("SELECT '$1\\' FROM t", generator.gen("SELECT ${price} FROM t"));
	}
}
