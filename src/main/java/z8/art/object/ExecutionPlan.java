package z8.art.object;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import z8.art.common.Global;

/**
 * An execution plan: its name, the application under test and the test cases to run.
 */
public class ExecutionPlan {
	private String name;
	private String entryUAT;
	private ObservableList<TestCase> scenarios = FXCollections.observableArrayList();

	public String getFilePath() {
		return Global.FolderPlan + name + ".xml";
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEntryUAT() {
		return entryUAT;
	}

	public void setEntryUAT(String entryUAT) {
		this.entryUAT = entryUAT;
	}

	public ObservableList<TestCase> getScenarios() {
		return scenarios;
	}
}
