package z8.art.aut;

// SKELETON: replaced by the keywords helper.
public class UIBase {
	public void initDriver() {}
}
