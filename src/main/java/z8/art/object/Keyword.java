package z8.art.object;

import java.util.ArrayList;

/**
 * One keyword row of a test case, or one keyword method of a keyword class.
 */
public class Keyword {
	private String name;
	private String description;
	private ArrayList<String> params = new ArrayList<String>();

	public Keyword() {
	}

	public Keyword(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ArrayList<String> getParams() {
		return params;
	}

	public void setParams(ArrayList<String> params) {
		this.params = params;
	}
}
