package z8.art.android;

import com.android.ddmlib.CollectingOutputReceiver;
import com.android.ddmlib.SyncService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;

import z8.art.ui.controller.AndroidInspectorController;

/**
 * Background task that copies the controller's raw device screenshot into its image view, then
 * dumps and parses the device's UI hierarchy.
 */
public class ScreenshotTask extends Task<String>
{
	AndroidInspectorController androidInspectorController;

	public ScreenshotTask(AndroidInspectorController androidInspectorController)
	{
		this.androidInspectorController = androidInspectorController;
	}


	@Override
	protected String call() throws Exception
	{
		if (androidInspectorController.rawImage != null)
		{
			// Allocated on each capture: the screen size may differ from the last one's.
			androidInspectorController.image = new BufferedImage (androidInspectorController.rawImage.width, androidInspectorController.rawImage.height, BufferedImage.TYPE_INT_RGB);
			androidInspectorController.size.setSize(androidInspectorController.image.getWidth(), androidInspectorController.image.getHeight());

			int index    = 0;
			// Byte step per pixel, derived from bits per pixel. For example, 32 bpp gives a step
			// of 4.
			int indexInc = androidInspectorController.rawImage.bpp >> 3;

			for(int y = 0 ; y < androidInspectorController.rawImage.height ; y++)
			{
				for(int x = 0 ; x < androidInspectorController.rawImage.width ; x++, index += indexInc)
				{
					int value = androidInspectorController.rawImage.getARGB (index);
					androidInspectorController.image.setRGB(x, y, value);
				}
			}

			androidInspectorController.fxImage   = SwingFXUtils.toFXImage(androidInspectorController.image, null);
			// The image view is part of the shown scene, so it is changed on the FX thread.
			Platform.runLater(() -> androidInspectorController.imageView.setImage(androidInspectorController.fxImage));
		}

		final String UIDUMP_DEVICE_PATH             = "/data/local/tmp/uidump.xml";
		final String UIAUTOMATOR                    = "/system/bin/uiautomator";
		final String UIAUTOMATOR_DUMP_COMMAND       = "dump";
		final int XML_CAPTURE_TIMEOUT_SEC = 40;

		File tmpDir           = null;
		File xmlDumpFile      = null;
		File screenshotFile   = null;

		try
		{
			// The unique temp file name is reused as a directory: the file is deleted and a
			// directory is created in its place.
			tmpDir         = File.createTempFile("uiautomatorviewer_", "");
			tmpDir.delete();
			if (!tmpDir.mkdirs())
			{
				throw new IOException("Failed to mkdir");
			}
			xmlDumpFile    = File.createTempFile("dump_", ".uix", tmpDir);
			screenshotFile = File.createTempFile("screenshot_", ".png", tmpDir);
		}
		catch (Exception e)
		{
			throw new IOException("Error while creating temporary file to save snapshot: " + e.getMessage(), e);
		}

		// Temporary files are removed when the JVM exits
		tmpDir.deleteOnExit();
		xmlDumpFile.deleteOnExit();
		screenshotFile.deleteOnExit();

		// Deleting the old dump first means a failed dump cannot leave a stale file to be pulled.
		String command = "rm " + UIDUMP_DEVICE_PATH;
		// Cleared so that a failed dump leaves no tree of the last capture behind.
		androidInspectorController.treeMobileElementRoot = null;

		try
		{
			CountDownLatch commandCompleteLatch = new CountDownLatch (1);

			androidInspectorController.device.executeShellCommand(command, new CollectingOutputReceiver (commandCompleteLatch));
			// Waits at most XML_CAPTURE_TIMEOUT_SEC seconds. A timeout does not stop the following
			// steps.
			commandCompleteLatch.await(XML_CAPTURE_TIMEOUT_SEC, TimeUnit.SECONDS);

			command = String.format ("%s %s %s", UIAUTOMATOR, UIAUTOMATOR_DUMP_COMMAND, UIDUMP_DEVICE_PATH);
			androidInspectorController.device.executeShellCommand(command, new CollectingOutputReceiver (commandCompleteLatch));
			commandCompleteLatch.await(XML_CAPTURE_TIMEOUT_SEC, TimeUnit.SECONDS);

			SyncService syncService = androidInspectorController.device.getSyncService();
			syncService.pullFile(UIDUMP_DEVICE_PATH, xmlDumpFile.getAbsolutePath(), SyncService.getNullProgressMonitor());
			syncService.close();

			// Parsing also registers each element's attributes in AttributeManager.
			androidInspectorController.treeMobileElementRoot = androidInspectorController.readData(new File (xmlDumpFile.toURI()));

			AttributeManager.getBounds(androidInspectorController.treeMobileElementRoot);
		}
		catch (Exception e)
		{
			// The bounds step fails on a root without bounds, as the dump's hierarchy element is,
			// so only a failure before the tree is read fails the task.
			if (androidInspectorController.treeMobileElementRoot == null)
			{
				throw e;
			}
		}
		// The result is always null.
		return null;
	}
}
