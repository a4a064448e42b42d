package z8.art;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * JavaFX for the tests: started once, and kept running when a test closes its last window.
 */
public class Fx {
	public static void start() {
		try {
			Platform.startup(() -> {});
		}
		catch (IllegalStateException e) { } // already started
		Platform.setImplicitExit(false);
	}

	/**
	 * Runs the job on the JavaFX thread and returns its result.
	 */
	public static <T> T call(Callable<T> job) throws Exception {
		start();
		FutureTask<T> task = new FutureTask<T>(job);
		Platform.runLater(task);
		return task.get(20, TimeUnit.SECONDS);
	}
}
