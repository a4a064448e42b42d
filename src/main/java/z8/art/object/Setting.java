package z8.art.object;

/**
 * One key of an env file, with its value and the comment line above it.
 */
public class Setting {
	private String key;
	private String value;
	private String comment;

	public Setting(String key, String value, String comment) {
		this.key = key;
		this.value = value;
		this.comment = comment;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getComment() {
		return comment;
	}
}
