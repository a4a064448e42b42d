package z8.art.ui.controls;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.Callback;

// SKELETON: replaced by the test case helper.
public class KeywordTableCell {
	public static <S> Callback<TableColumn<S, String>, TableCell<S, String>> forTableColumn() {
		return TextFieldTableCell.forTableColumn();
	}
}
