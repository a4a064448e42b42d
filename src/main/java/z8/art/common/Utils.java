package z8.art.common;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import z8.art.dal.ExcelData;

public class Utils {
	final static Logger logger = Logger.getLogger(Utils.class.getName());

	public static boolean isFileExist(String path) {
		return path != null && new File(path).isFile();
	}

	public static String getFileName(String path) {
		return new File(path).getName();
	}

	/**
	 * The names of the files in the folder, sorted; none when the folder is missing.
	 */
	public static ArrayList<String> getFileNames(String folder) {
		ArrayList<String> names = new ArrayList<String>();
		for (String path : getFilesInFolder(folder)) {
			names.add(getFileName(path));
		}
		return names;
	}

	/**
	 * The paths of the files in the folder, sorted by name.
	 */
	public static ArrayList<String> getFilesInFolder(String folder) {
		ArrayList<String> files = new ArrayList<String>();
		File[] list = new File(folder).listFiles(File::isFile);
		if (list == null) return files;
		for (File file : list) {
			files.add(file.getPath());
		}
		files.sort(null);
		return files;
	}

	/**
	 * The folder's absolute path, ending with a separator, to which a file name is appended.
	 */
	public static String getFilesInFolders(String folder) {
		return new File(folder).getAbsolutePath() + File.separator;
	}

	/**
	 * The absolute path of the executable name (or name.exe) in a folder of the PATH; null when
	 * there is none.
	 */
	public static String findOnPath(String name) {
		for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
			for (File file : new File[] { new File(dir, name), new File(dir, name + ".exe") }) {
				if (file.isFile() && file.canExecute()) return file.getAbsolutePath();
			}
		}
		return null;
	}

	public static boolean renameFile(String oldPath, String newPath) {
		return new File(oldPath).renameTo(new File(newPath));
	}

	/**
	 * The sheet names of a workbook; empty when it cannot be read.
	 */
	public static ObservableList<String> getSheetName(String path) {
		ObservableList<String> names = FXCollections.observableArrayList();
		if (!isFileExist(path)) return names;
		try (FileInputStream in = new FileInputStream(path); Workbook wb = WorkbookFactory.create(in)) {
			for (int i = 0; i < wb.getNumberOfSheets(); i++) {
				names.add(wb.getSheetName(i));
			}
		}
		catch (Exception e) {
			printErrorMessage("Cannot read workbook " + path + ": " + e.getMessage());
		}
		return names;
	}

	/**
	 * Moves the stage to the top right corner of the primary screen.
	 */
	public static void topRight(Stage stage) {
		Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
		stage.setX(bounds.getMaxX() - stage.getWidth());
		stage.setY(bounds.getMinY());
	}

	public static void printErrorMessage(String message) {
		System.out.println("[ART] [ERROR] " + message);
		logger.error(message);
	}

	/**
	 * The keyword's arguments: a param "@Column" becomes that column of the test's data row.
	 */
	public static String[] toArray(List<String> params) {
		String[] args = new String[params.size()];
		for (int i = 0; i < args.length; i++) {
			String param = params.get(i);
			args[i] = (param != null && param.startsWith("@")) ? ExcelData.getCellValue(param.substring(1)) : param;
		}
		return args;
	}

	public static String getKeywordDescription(Method method) {
		KeywordInfo info = (method == null) ? null : method.getAnnotation(KeywordInfo.class);
		return (info == null) ? null : info.description();
	}

	public static int getKeywordPriority(Method method) {
		KeywordInfo info = (method == null) ? null : method.getAnnotation(KeywordInfo.class);
		return (info == null) ? 0 : info.priority();
	}
}
