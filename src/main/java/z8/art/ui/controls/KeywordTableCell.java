package z8.art.ui.controls;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.util.Callback;

import z8.art.Runner;

/**
 * Keyword name cell: an editable combo offering the sorted keyword names; a pick or a typed name
 * (Enter or focus loss) is committed to the column's commit handler.
 */
public class KeywordTableCell<S> extends ComboBoxTableCell<S, String> {

	public KeywordTableCell(ObservableList<String> names) {
		super(names);
		setComboBoxEditable(true);
	}

	/**
	 * The combo takes the focus, so a name can be typed at once.
	 */
	@Override
	public void startEdit() {
		super.startEdit();
		if (isEditing() && getGraphic() instanceof ComboBox) {
			getGraphic().requestFocus();
		}
	}

	public static <S> Callback<TableColumn<S, String>, TableCell<S, String>> forTableColumn() {
		ObservableList<String> names = FXCollections.observableArrayList(Runner.getMapKeywordToMethod().keySet());
		FXCollections.sort(names);
		return column -> new KeywordTableCell<S>(names);
	}
}
