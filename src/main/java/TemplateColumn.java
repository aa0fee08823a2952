/**
 * Holds a column's name, its unquoted name and whether the column is nullable, as a mutable bean
 * with a getter and setter per field. The constructor sets all three without checks.
 */
public class TemplateColumn {

	private String name;
	private String unquotedName;
	private boolean nullable;

	public TemplateColumn(String name, String unquotedName, boolean nullable) {
		this.name = name;
		this.unquotedName = unquotedName;
		this.nullable = nullable;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getUnquotedName() {
		return unquotedName;
	}
	public void setUnquotedName(String unquotedName) {
		this.unquotedName = unquotedName;
	}

	public boolean getNullable() {
		return nullable;
	}
	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}
	
}
