package z8.art.object;

import java.util.ArrayList;

/**
 * A keyword class and the keywords it declares.
 */
public class ClassKeyword {
	private String className;
	private ArrayList<Keyword> keywords = new ArrayList<Keyword>();

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public ArrayList<Keyword> getKeywords() {
		return keywords;
	}
}
