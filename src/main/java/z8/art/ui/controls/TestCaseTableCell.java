/*
 * A table cell that edits a test ID in a text field and, as the user types, shows a context menu
 * of matching entries below the field. startEdit builds the field once per cell and fetches the
 * entry list from Runner again on each edit. Typing filters the list through showEntries; a menu
 * click or Enter commits, and Escape or a focus loss while no menu is showing cancels. commitEdit
 * and cancelEdit both hide the menu, so it does not stay open after the edit ends.
 */
package z8.art.ui.controls;

import java.util.List;

import javafx.geometry.Side;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.util.Callback;

import z8.art.Runner;

/**
 * Test ID cell: while editing, the typed text offers the matching "ID --- file --- title" entries of
 * Runner.loadTestId(); the chosen entry (or the text on Enter) goes to the column's commit handler.
 */
public class TestCaseTableCell<S> extends TableCell<S, String> {
	private static final int MAX_ENTRIES = 15;

	private TextField textField;
	private ContextMenu menuEntries = new ContextMenu();
	private List<String> entries;

	public static <S> Callback<TableColumn<S, String>, TableCell<S, String>> forTableColumn() {
		return column -> new TestCaseTableCell<S>();
	}

	@Override
	public void startEdit() {
		// A read-only table, column or cell returns here, without building the field or loading
		// entries.
		if (!isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable()) {
			return;
		}
		super.startEdit();
		if (!isEditing()) {
			return;
		}

		// The field and its listeners are created once and reused by later edits of this cell, so
		// listeners do not pile up.
		if (textField == null) {
			textField = new TextField();
			textField.setOnKeyReleased(event -> {
				if (event.getCode() == KeyCode.ESCAPE) {
					cancelEdit();
				}
			});
			textField.setOnAction(event -> commitEdit(textField.getText()));
			// Only typed text offers entries: startEdit sets the cell's own text before the field is shown.
			textField.textProperty().addListener((observable, oldValue, newValue) -> {
				if (textField.isFocused()) showEntries(newValue);
			});
			textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
				// While the menu is showing, focus moving into it must not cancel, or a click on
				// an entry would end the edit before that entry's action commits it.
				if (!newValue && !menuEntries.isShowing()) {
					cancelEdit();
				}
			});
		}
		entries = Runner.loadTestId();
		textField.setText(getItem());
		setText(null);
		setGraphic(textField);
		textField.selectAll();
		textField.requestFocus();
	}

	@Override
	public void cancelEdit() {
		super.cancelEdit();
		menuEntries.hide();
		setText(getItem());
		setGraphic(null);
	}

	@Override
	public void commitEdit(String newValue) {
		menuEntries.hide();
		super.commitEdit(newValue);
		getTableView().requestFocus();
	}

	@Override
	protected void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
		if (empty) {
			setText(null);
			setGraphic(null);
		}
		else if (isEditing() && textField != null) {
			setText(null);
			setGraphic(textField);
		}
		else {
			setText(item);
			setGraphic(null);
		}
	}

	// Entries containing the typed text, case-insensitive; none while the text is empty.
	private void showEntries(String typed) {
		menuEntries.getItems().clear();
		if (!isEditing() || typed == null || typed.trim().isEmpty()) {
			menuEntries.hide();
			return;
		}
		for (String entry : entries) {
			// Substring test on lowercased text, so typing " w3-" matches an entry starting "W3-1
			// --- ".
			if (!entry.toLowerCase().contains(typed.trim().toLowerCase())) continue;
			MenuItem item = new MenuItem(entry);
			item.setOnAction(event -> commitEdit(entry));
			menuEntries.getItems().add(item);
			// At most 15 items, taken in list order; later matches are dropped.
			if (menuEntries.getItems().size() == MAX_ENTRIES) break;
		}
		if (menuEntries.getItems().isEmpty()) {
			menuEntries.hide();
		}
		else if (!menuEntries.isShowing()) {
			menuEntries.show(textField, Side.BOTTOM, 0, 0);
		}
	}
}
