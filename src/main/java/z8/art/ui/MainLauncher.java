/*
 * Starts the JavaFX user interface: the stage shows the main FXML view in a scene as large as the
 * primary screen's visual area, with both stylesheets, a title and an icon, maximized. Any failure
 * while building it is only printed.
 */
package z8.art.ui;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Screen;
import javafx.stage.Stage;

public class MainLauncher extends Application
{
	@Override
	public void start(Stage primaryStage)
	{
		try
		{
			Parent root = FXMLLoader.load(getClass().getResource("/z8/art/ui/view/Main.fxml"));

			// Screen-sized, so the window fills the screen also where no window manager maximizes it.
			Scene scene = new Scene(root, Screen.getPrimary().getVisualBounds().getWidth(), Screen.getPrimary().getVisualBounds().getHeight());
			scene.getStylesheets()
					.add(getClass().getResource("/z8/art/ui/css/Main.css").toExternalForm());
			scene.getStylesheets()
					.add(getClass().getResource("/z8/art/ui/css/ExecutionPlan.css").toExternalForm());

			primaryStage.setTitle("CME.TEST - Test Manager 1.2 (Automated Regression Testing - ART)");
			primaryStage.setScene(scene);
			primaryStage.getIcons().add(new Image("/images/fpt-logo.png"));
			primaryStage.setMaximized(true);
			primaryStage.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Application.launch blocks until the platform exits and may be called only once per JVM.
	 */
	public void show()
	{
		launch();
	}
}
