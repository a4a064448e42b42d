package z8.art.ui.controller;

// SKELETON: replaced by the object repositories helper.
public class InspectorController {
	public class ObjectRepo {
		public ObjectRepo(String repo, String name, String value) {}
	}

	public void saveObjectRepo(ObjectRepo obj) {}
}
