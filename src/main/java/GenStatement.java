/*
 * Expands a text template by substituting named variables, repeating blocks once per column of
 * named sections, and choosing text by nullability and by yes/no conditions. gen calls
 * replaceColumns, which substitutes ${name} variables first, then expands for/end_for blocks
 * through replaceFor, forAllSectionKeys and forAllColumns, and finally resolves if/else/end_if
 * blocks in replaceIf. The section map, nullable list, variable map and condition map are set by
 * the constructor and only read afterwards. main builds these from a name-to-spec table, where a
 * prefix such as "RL:" or "OC:" marks a list or single column, and renders a template read from
 * standard input.
 */
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;

/*
Columns in sections defined by comma separated value list
 - E.g. map
   "all_columns" = "col1, col2"
  - access values by list = sections.get("all_columns");

Replacing columns in a template string
 - Replace ${var} variables first.
 - Replace ${for(section_key)} ... ${end_for(section_key)}
   Use sections.get(section_key) as value list, unknown section keys are an error.
   Replace ${COLUMN} in text with value, duplicate text if more columns in section.
   Section key REMOVE drops the directly preceding block if it has no column text.
   ${if_nullable} ... ${else_nullable} ... ${end_nullable} selects text by nullability of the column.
 - Replace ${if(condition_col)} ... ${else(condition_col)} ... ${end_if(condition_col)}
   Keep the text before the else tag if the condition is true, else the text after it.
*/
public class GenStatement {
	
	/**
	 * Puts a newline before every line, so non-empty input yields text that starts with "\n" and
	 * has no trailing line break, while empty input yields "". Closing the Scanner also closes
	 * inStream.
	 */
	public static String streamToString(InputStream inStream) {
		StringBuffer result = new StringBuffer();
		try (Scanner stdin = new Scanner(inStream, "UTF-8")) {
			while (stdin.hasNextLine()) {
				result.append("\n").append(stdin.nextLine());
			}
		}
		return result.toString();
	}

	/**
	 * The split trims whitespace around each comma, but not at the start or end of the whole
	 * string. For example, "pk1, pk2" gives [pk1, pk2]. Null input, or "" (which splits to [""]),
	 * gives null rather than an empty list, and callers test for that null. The returned list is
	 * fixed-size.
	 */
	private static List<String> extractColumns(String columnList) {
		if (columnList == null) return null;
		String[] columns= columnList.split("\\s*,\\s*");
		if (columns.length == 0) return null;
		if (columns.length == 1 && columns[0].length() == 0) return null;
		return Arrays.asList(columns);
	}

	/**
	 * Maps a section key to its column list. The list may be null, which expands to nothing.
	 */
	private Map<String, List<String>> sections;
	/**
	 * Columns named here take the if_nullable branch. The list must be non-null once a template
	 * uses ${if_nullable}.
	 */
	private List<String> isNullableList;
	private Map<String, String> variables;
	private Map<String, Boolean> conditionColumns;

	/**
	 * Emits one copy of the template per column, in list order, with every ${COLUMN} replaced by
	 * that column. Only the first if/else/end nullable markers are honoured. For example,
	 * "${COLUMN}${if_nullable} NULL${else_nullable} NOT NULL${end_nullable}, " over [pk1, pk2],
	 * with pk2 nullable, gives "pk1 NOT NULL, pk2 NULL, ". A null list gives "".
	 */
	private String forAllColumns(String template, List<String> colList) throws Exception {
		StringBuilder result = new StringBuilder("");
		String ifText = "${if_nullable}";
		String elseText = "${else_nullable}";
		String endText = "${end_nullable}";
		if (colList != null) {
			for (String column : colList) {
				String resTemplate;
				int ifNullPos = template.indexOf(ifText);
				if (ifNullPos != -1){
					int elsePos = template.indexOf(elseText);
					if (elsePos == -1) throw new Exception("Missing else token in template " + template);
					if (elsePos < ifNullPos) throw new Exception("Else token before if token in template " + template);
					int endPos = template.indexOf(endText);
					if (endPos == -1) throw new Exception("Missing end token in template " + template);
					if (endPos < elsePos) throw new Exception("End token before else token in template " + template);
					int fromPos, toPos;
					// The text outside the marker triple is kept either way. Only the part between
					// the chosen markers survives.
					if (isNullableList.contains(column)) {
						fromPos = ifNullPos + ifText.length();
						toPos = elsePos;
					} else {
						fromPos = elsePos + elseText.length();
						toPos = endPos;
					}
					resTemplate= "";
					if (ifNullPos != 0) {
						resTemplate = template.substring(0, ifNullPos);
					}
					resTemplate += template.substring(fromPos, toPos);
					if (endPos + endText.length() < template.length()) {
						resTemplate += template.substring(endPos + endText.length());
					}
				} else {
					resTemplate = template;
				}
				result.append(resTemplate.replaceAll("\\$\\{COLUMN\\}", column));
			}
		}
		return result.toString();
	}

	/**
	 * leading is all template text before the for tag. Building on it lets REMOVE inspect and trim
	 * what precedes the block. Keys are processed in the given order, and a known key whose list
	 * is null adds nothing.
	 */
	private String forAllSectionKeys(String leading, String template, String sectionKeyList) throws Exception{
		StringBuilder result = new StringBuilder(leading);
		List<String> sectionKeys = extractColumns(sectionKeyList);
		if (sectionKeys != null) {
			for (String sectionKey : sectionKeys) {
				// REMOVE trims one copy of the block text with ${COLUMN} blanked, but only if the
				// output ends with it. For example, leading "a, " and block "${COLUMN}, " trims ",
				// " to leave "a".
				if ("REMOVE".equals(sectionKey)) {
					String replacedTemplate = template.replaceAll("\\$\\{COLUMN\\}", "");
					int lastblock = result.lastIndexOf(replacedTemplate);
					if (lastblock == result.length() - replacedTemplate.length()) {
						result.setLength(lastblock);
					}
				} else
				if (!sections.containsKey(sectionKey)) {
					throw new Exception("Unknown section key " + sectionKey);
				}
				// This also runs for REMOVE, and adds nothing unless a section is actually named
				// REMOVE.
				result.append(forAllColumns(template, sections.get(sectionKey)));
			}
		}
		return result.toString();
	}

	/**
	 * Each round takes the first end_for tag in the text and pairs it with the first for tag
	 * carrying the identical key-list text, spacing included. With nested blocks the inner end tag
	 * comes first, so the inner block is expanded before the outer one repeats it. A for tag
	 * without a matching end_for stays in the output.
	 */
	private String replaceFor(String template) throws Exception {
		String forStart = "${for(";
		String forEnd = "${end_for(";
		String forText;
		int endPos = -1;
		while ((endPos = template.indexOf(forEnd)) != -1) {
			int closePos = template.indexOf(")}", endPos + forEnd.length());
			if (closePos == -1) throw new Exception("Missing closing bracket at position " + endPos);
			String sectionKeyList = template.substring(endPos + forEnd.length(), closePos);
			forText = forStart + sectionKeyList + ")}";
			int beginPos = template.indexOf(forText);
			// A for tag found after the end tag means the block has no opening tag before it.
			if (beginPos == -1) throw new Exception("Missing for(section) for end section \"" + sectionKeyList + "\" at position " + endPos);
			else if (beginPos > closePos + 1) throw new Exception("Missing preceeding for(section) for section \"" + sectionKeyList + "\" at position " + endPos);
			// replace for-end-for block
			template= forAllSectionKeys(template.substring(0, beginPos),
							template.substring(beginPos + forText.length(), endPos),
							sectionKeyList)
					+ template.substring(closePos + 2);
		}
		return template;
	}

	/**
	 * Each round resolves the first if tag it finds and splices the chosen branch back in place of
	 * the whole block. Any if tags inside the kept text are handled in later rounds. For example,
	 * with test_cond1 false, "${if(test_cond1)}A${else(test_cond1)}B${end_if(test_cond1)}" becomes
	 * "B".
	 */
	private String replaceIf(String template) throws Exception {
		String ifStart = "${if(";
		String elseStart = "${else(";
		String ifEnd = "${end_if(";
		String elseText, endIfText;
		int ifPos, endIfPos, closePos, elsePos;
		String condition, ifPart, elsePart;
		Boolean conditionValue;
		while ((ifPos = template.indexOf(ifStart)) != -1) {
			closePos = template.indexOf(")}", ifPos + ifStart.length());
			if (closePos == -1) throw new Exception("Missing closing bracket at position " + ifPos);
			condition = template.substring(ifPos + ifStart.length(), closePos);
			// closePos now points just past ")}", at the start of the if body.
			closePos += 2;
			if (!conditionColumns.containsKey(condition)) {
				throw new Exception("Unknown condition \"" + condition + "\"");
			}
			conditionValue = conditionColumns.get(condition);
			endIfText = ifEnd + condition + ")}";
			endIfPos = template.indexOf(endIfText);
			if (endIfPos == -1) throw new Exception("Missing end_if(condition) where condition=\"" + condition + "\" at position " + ifPos);
			else if (ifPos > endIfPos) throw new Exception("Missing preceeding if(condition) for end_if(condition) where condition=\"" + condition + "\" at position " + endIfPos);
			elseText = elseStart + condition + ")}";
			elsePos = template.indexOf(elseText);
			ifPart = "";
			elsePart = "";
			// An else tag found after the end_if belongs to a later block, so this block is
			// treated as having no else branch, and a false condition yields "".
			if (elsePos != -1 && elsePos <= endIfPos) {
				if (ifPos > elsePos) throw new Exception("Missing preceeding if(condition) for else(condition) where condition=\"" + condition + "\" at position " + elsePos);
				if (closePos != elsePos) {
					ifPart = template.substring(closePos, elsePos);
				}
				if (elsePos + elseText.length() != endIfPos) {
					elsePart = template.substring(elsePos + elseText.length(), endIfPos);
				}
			} else {
				if (closePos != endIfPos) {
					ifPart = template.substring(closePos, endIfPos);
				}
			}
			template = template.substring(0, ifPos) + (conditionValue ? ifPart: elsePart) + template.substring(endIfPos + endIfText.length());
		}
		return template;
	}

	/**
	 * The order is fixed. Variable values are substituted first, so they may themselves carry for
	 * or if tags. for blocks are expanded before if blocks, so if tags inside a repeated block are
	 * copied per column and resolved afterwards.
	 */
	private String replaceColumns(String template) throws Exception {
		String name, value;
		for (Map.Entry<String, String> entry : variables.entrySet()) {
			name = entry.getKey();
			value = entry.getValue();
			// The variable name goes into the pattern unescaped, while quoteReplacement makes any
			// $ or \ in the value literal.
			template = template.replaceAll("\\$\\{" + name + "\\}", Matcher.quoteReplacement(value));
		}
		// replace all for-end-for blocks
		template = replaceFor(template);
		// replace all if-else-end_if blocks
		template = replaceIf(template);
		return template;
	}

	/**
	 * Keeps the given collections by reference, so later changes by the caller affect later gen
	 * calls.
	 */
	GenStatement(Map<String, List<String>> sections, List<String> isNullableList, Map<String, String> variables, Map<String, Boolean> conditionColumns) throws Exception {
		this.sections = sections;
		this.isNullableList = isNullableList;
		this.variables = variables;
		this.conditionColumns = conditionColumns;
	}

	/**
	 * Leaves object state unchanged, so one instance can render several templates.
	 */
	public String gen(String template) throws Exception {
		return replaceColumns(template);
	}

	/**
	 * Returns false for a null string or an out-of-range index instead of throwing. For example,
	 * equalsAt("N", 1, 'C') is false.
	 */
	private static boolean equalsAt(String str, int index, char ch) {
		if (str == null || index < 0 || str.length() - 1 < index) return false;
		return str.charAt(index) == ch;
	}

	public static void main(String[] args) {
		try {
			// defining variables
			Map<String, String> colList = new HashMap<String, String>(20);
			// A spec is a letter R or O, then L for a list or C for a single column, then a colon,
			// then the columns.
			colList.put("key", "RL:pk1, pk2");
			colList.put("inplace", "OL:inplace_col1, inplace_col2");
			colList.put("data", "OL:data_col1, data_col2");
			colList.put("all_src_cols", "RL:pk1, pk2, inplace_col1, inplace_col2, data_col1, data_col2");
			colList.put("cur_ind", "OC:current_indicator");
			colList.put("del_ind", "OC:deleted_record_ind");
			colList.put("del_date", "OC:deleted_record_date");
			colList.put("ins_date", "OC:dm_insert_date");
			// An optional column with no value gets a null section, false conditions and no
			// variable.
			colList.put("upd_date", "OC:");
			colList.put("from_column", "RC:effective_from");
			colList.put("to_column", "RC:effective_thru");
			// This has no valid prefix, so it becomes a plain variable.
			colList.put("eternity", "CAST('9999-12-31' AS DATE)");
			colList.put("target_schema", "dbo");
			colList.put("target_table", "my_table");
			colList.put("action", "SELECT pk1, pk2, inplace_col1, inplace_col2, data_col1, data_col2\n  FROM dbo.the_other_table");
			colList.put("test_cond1", "N");
			colList.put("test_cond2", "Y");
			// translating colList to required format
			Map<String, List<String>> sections = new HashMap<String, List<String>>(20);
			Map<String, String> variables = new HashMap<String, String>(20);
			Map<String, Boolean> conditions = new HashMap<String, Boolean>(20);
			String name, valueList;
			for(Map.Entry<String, String> entry : colList.entrySet()) {
				name = entry.getKey();
				valueList = entry.getValue();
				boolean isOptional = equalsAt(valueList, 0, 'O');
				boolean isRequired = equalsAt(valueList, 0, 'R');
				boolean isColumn = equalsAt(valueList, 1, 'C');
				boolean isList = equalsAt(valueList, 1, 'L');
				boolean hasColon = equalsAt(valueList, 2, ':');
				// Any value not shaped exactly as R/O, then L/C, then a colon is a plain variable.
				// Its condition is true for "Y", false for "N", and otherwise true only when the
				// value is empty. So "dbo" gives false.
				if ((isOptional == isRequired) || (isColumn == isList) || !hasColon){
					variables.put(name, valueList);
					if ("Y".equals(valueList)) {
						conditions.put(name, true);
					} else
					if ("N".equals(valueList)) {
						conditions.put(name, false);
					} else {
						conditions.put(name, valueList == null || valueList.length() == 0);
					}
				} else {
					// The three-character prefix is dropped, so "OC:" yields "" and then a null
					// list.
					List<String> columns = extractColumns(valueList.substring(3));
					if (isRequired && columns == null) throw new Exception("Missing columns for name=\"" + name + "\"");
					if (columns != null && columns.size() > 1 && isColumn) throw new Exception("Too many columns given for name=\"" + name + "\"");
					sections.put(name, columns);
					if (columns != null && isColumn) {
						// A single-column spec also becomes a variable, so ${from_column} turns
						// into effective_from.
						variables.put(name, columns.get(0));
					}
					// The condition for a section is true when it has at least one column.
					conditions.put(name, columns != null);
				}
			}
			// translating string defining nullable columns to required format
			List<String> nullableColumns = extractColumns("inplace_col2, data_col1, pk2");
			// creating string generator for SQL statements
			GenStatement app = new GenStatement(sections, nullableColumns, variables, conditions);
			// The printed result starts with the newline added by streamToString.
			String result = app.gen(streamToString(System.in));
			System.out.printf("%s\n", result);
		} catch (Exception ex) {
			// Any template error is reported only as a stack trace, and nothing is printed to
			// standard output.
			ex.printStackTrace();
		}
	}
}
