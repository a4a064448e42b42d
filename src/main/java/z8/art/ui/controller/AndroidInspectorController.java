/*
 * Runs the Android inspector screen: the capture button takes a device screenshot over adb, then a
 * background ScreenshotTask draws it into the image view and parses a uiautomator dump into the
 * element tree. Selecting an element fills the attribute table from AttributeManager and strokes a
 * dashed red outline of its bounds on a canvas laid over the image, rescaled to the shown size.
 * Save turns the selected element into an XPath and stores it in a chosen object repository. The
 * public fields are state shared with ScreenshotTask, which sets image, size and the tree root
 * from its worker thread.
 */
package z8.art.ui.controller;

import com.android.ddmlib.IDevice;
import com.android.ddmlib.RawImage;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import z8.art.android.AttributeManager;
import z8.art.android.DebugBridge;
import z8.art.android.ScreenshotTask;
import z8.art.android.TreeItemCreationContentHandler;
import z8.art.common.Global;
import z8.art.common.Utils;
import z8.art.object.Attribute;

public class AndroidInspectorController
{
    @FXML
    public ImageView imageView;

    @FXML
    private TreeView<String> treeMobileElements;

    @FXML
    private Button btnSave, btnOpen, btnScreenShot, btnDeviceScreenShotWith;

	@FXML
	private TableView<Attribute> tableDesign;

	@FXML
	private TableColumn<Attribute, String> tableDesignAttributeName, tableDesignAttributeValue;

	@FXML
	private BorderPane borderPaneImgView;

    @FXML
    private ProgressIndicator progressHandler;


    /**
     * Root of the last parsed dump; ScreenshotTask sets it to null before each dump and leaves it
     * null when the dump cannot be read, which fails the task.
     */
    public TreeItem<String> treeMobileElementRoot;
    public BufferedImage image;
    public Image fxImage;
    public final Dimension size = new Dimension();
    /**
     * Device screen size in pixels from the last screenshot, used as the divisors in scaleX and
     * scaleY; both start at 0.
     */
    public double width, height = 0;
    public RawImage rawImage = null;
    public IDevice device = null;
    public Task<String> task;
    public Thread thread;
    /**
     * Bounds of the selected element as "[left,top][right,bottom]", kept so the outline can be
     * redrawn on resize; set to null when a new capture clears the canvas.
     */
    public String bounds;
    private ObservableList<Attribute> listAttributes = FXCollections.observableArrayList();

    /**
     * paintControl draws on this canvas, which sits in the image view's pane; screenRect is
     * non-null once any outline has been drawn, which tells later draws to clear the canvas first.
     */
    private Canvas canvas = new Canvas();
    private GraphicsContext gc = canvas.getGraphicsContext2D();
    private Rectangle screenRect;

    Dialog<InspectorController.ObjectRepo> dialog;
	TextField txtObjValue;
	TextField txtObjName;
    ComboBox<String> cbRepo;

    private InspectorController inspectorController = new InspectorController();

    public void initialize()
    {
        DebugBridge.init();

        // Redraws the outline when the displayed width changes so it follows the rescaled image.
        // bounds is null until an element of the current capture is selected.
        imageView.fitWidthProperty().addListener(new InvalidationListener()
        {
            public void invalidated(Observable observable)
            {
                if (bounds != null)
                {
                    paintControl(bounds);
                }
            }
        });

        // The indicator's managed flag doubles as the capture-running flag checked at the start of
        // the capture handler.
        progressHandler.setManaged(false);
        progressHandler.setVisible(false);

        btnScreenShot.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent event)
            {
                if (progressHandler.isManaged())
                {
                    return;
                }

                if (!DebugBridge.isInitialized())
                {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("Error obtaining Device Screenshot");
                    alert.setContentText("Unable to connect to adb. Check if adb is installed correctly");
                    alert.showAndWait();
                    return;
                }

                device = DebugBridge.pickDevice();

                if (device == null)
                {
                    return;
                }

                try
                {
                    // Clears the previous outline and forgets its bounds so a resize does not
                    // redraw it over the new screenshot.
                    if (screenRect != null)
                    {
                        gc.clearRect(
                                0, 0,
                                gc.getCanvas().getWidth(),
                                gc.getCanvas().getHeight());
                        bounds = null;
                    }

                    // width and height keep the device's pixel size for scaling outlines later.
                    rawImage = device.getScreenshot();
                    width = rawImage.width;
                    height = rawImage.height;
                }
                catch (Exception e)
                {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("Error obtaining Device Screenshot");
                    alert.setContentText("Error taking device screenshot: " + e.getMessage());
                    alert.showAndWait();
                    rawImage = null;
                }

                // A null here, whether returned or set by the catch above, ends the click without
                // starting the task.
                if (rawImage == null)
                {
                    return;
                }

                // Marks a capture as running and hides the old image until the task ends.
                progressHandler.setManaged(true);
                progressHandler.setVisible(true);
                imageView.setVisible(false);

                task = new ScreenshotTask(AndroidInspectorController.this);

                // Task events arrive on the FX thread. Clearing the selection first empties the
                // attribute table through the selection listener. The root, the item of the dump's
                // document element, is hidden so that its children form the top of the tree.
                task.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, new EventHandler<WorkerStateEvent>()
                {
                    @Override
                    public void handle(WorkerStateEvent t)
                    {
                        progressHandler.setManaged(false);
                        progressHandler.setVisible(false);
                        progressHandler.progressProperty().unbind();
                        imageView.setVisible(true);

                        treeMobileElements.getSelectionModel().clearSelection();
                        treeMobileElements.setShowRoot(false);
                        treeMobileElements.setRoot(treeMobileElementRoot);
                        // The task succeeds only with a non-null root, because a null root makes
                        // it rethrow.
                        treeMobileElementRoot.setExpanded(true);
                    }
                });

                // A failed or cancelled capture gives the button back too.
                EventHandler<WorkerStateEvent> failed = new EventHandler<WorkerStateEvent>()
                {
                    @Override
                    public void handle(WorkerStateEvent t)
                    {
                        progressHandler.setManaged(false);
                        progressHandler.setVisible(false);
                        progressHandler.progressProperty().unbind();
                        imageView.setVisible(true);

                        if (t.getEventType() == WorkerStateEvent.WORKER_STATE_FAILED)
                        {
                            Alert alert = new Alert(Alert.AlertType.ERROR);
                            alert.setTitle("Error obtaining Device Screenshot");
                            alert.setContentText("Error reading the device's UI hierarchy: " + task.getException().getMessage());
                            alert.showAndWait();
                        }
                    }
                };
                task.addEventHandler(WorkerStateEvent.WORKER_STATE_FAILED, failed);
                task.addEventHandler(WorkerStateEvent.WORKER_STATE_CANCELLED, failed);

                progressHandler.progressProperty().unbind();
                progressHandler.progressProperty().bind(task.progressProperty());

                // A new non-daemon thread is started for each capture; the running flag keeps
                // captures from overlapping.
                thread = new Thread(task);
                thread.start();
            }
        });

        treeMobileElements.getSelectionModel().selectedItemProperty()
                .addListener(new ChangeListener<TreeItem<String>>()
                {
                    @Override
                    public void changed(ObservableValue<? extends TreeItem<String>> observable,
                                        TreeItem<String> oldValue, TreeItem<String> newValue)
                    {
                        onEventElementSelectionChanged(newValue);
                    }
                });

		tableDesignAttributeName.setCellValueFactory(new PropertyValueFactory<>("attributeName"));
		tableDesignAttributeValue.setCellValueFactory(new PropertyValueFactory<>("attributeValue"));
		tableDesign.setItems(listAttributes);

		// The name column takes a sixth of the table width and the value column a quarter: 200 and
		// 300 pixels for a 1200-pixel table.
		tableDesignAttributeName.prefWidthProperty().bind(tableDesign.widthProperty().divide(6));
		tableDesignAttributeValue.prefWidthProperty().bind(tableDesign.widthProperty().divide(4));

		// fitWidth and fitHeight follow the pane size; paintControl treats them as the area the
		// image is shown in, and the fitWidth listener above fires on each pane width change.
		imageView.fitHeightProperty().bind(borderPaneImgView.heightProperty());
		imageView.fitWidthProperty().bind(borderPaneImgView.widthProperty());
		borderPaneImgView.getChildren().add(canvas);



		btnSave.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent e)
			{
				if (treeMobileElements.getSelectionModel().getSelectedItem() == null)
				{
					return;
				}

				txtObjValue.setText(getXPath(treeMobileElements.getSelectionModel().getSelectedItem()));

				// Blocks until the dialog closes; only OK with both fields non-blank gives a value
				// to save.
				Optional<InspectorController.ObjectRepo> result = dialog.showAndWait();
				if (result.isPresent())
				{
					inspectorController.saveObjectRepo(result.get());
				}
			}
		});

		dialog = new Dialog<>();
		dialog.setTitle("Save to Object Repositories");
		dialog.setResizable(true);
		dialog.initStyle(StageStyle.UTILITY);

		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/z8/art/ui/view/SaveXPathDialog.fxml"));
		try
		{
			Node gridPane = fxmlLoader.load();
			dialog.getDialogPane().setContent(gridPane);

			cbRepo = (ComboBox)dialog.getDialogPane().lookup("#cbRepo");
			// The repository choices are the file names in the object repository folder; the first
			// is preselected if there are any.
			cbRepo.setItems(FXCollections.observableArrayList(Utils.getFileNames(Global.FolderObjRepository)));
			if (cbRepo.getItems().size() > 0)
				cbRepo.getSelectionModel().select(0);

			txtObjValue = (TextField) dialog.getDialogPane().lookup("#txtValue");
			txtObjName = (TextField) dialog.getDialogPane().lookup("#txtName");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		dialog.setResultConverter(new Callback<ButtonType, InspectorController.ObjectRepo>()
		{
			@Override
			public InspectorController.ObjectRepo call(ButtonType b)
			{
				if (b == ButtonType.OK)
				{
					// ObjectRepo is an inner class of InspectorController, so a fresh instance
					// serves as its enclosing object; the fields are stored trimmed.
					return new InspectorController().new ObjectRepo(cbRepo.getSelectionModel().getSelectedItem(),
							txtObjName.getText().trim(), txtObjValue.getText().trim());
				}

				return null;
			}
		});

		Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
		if (okButton != null)
		{
			// Consuming the action keeps the dialog open while the name or value is blank, so OK
			// never returns an empty entry.
			okButton.addEventFilter(ActionEvent.ACTION, event ->
			{
				if (txtObjValue.getText().trim().isEmpty() || txtObjName.getText().trim().isEmpty())
				{
					event.consume();
				}
			});
		}
    }

    /**
     * Shows the attributes of the selected element and outlines its bounds
     * on the screenshot.
     *
     * @param selectedItem
     */

    public void onEventElementSelectionChanged(TreeItem<String> selectedItem)
    {
        // A null selection, as clearSelection gives, or an item with no stored attributes, such as
        // a text leaf, throws at addAll after the table was cleared. The bounds and outline then
        // keep their earlier state, and the exception is only printed.
        try
        {
        	listAttributes.clear();
			listAttributes.addAll(AttributeManager.getAttributes(selectedItem));
			bounds = AttributeManager.getBounds(selectedItem);

            paintControl(bounds);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	private String getXPath(TreeItem<String> node)
	{
		TreeItem parent = node.getParent();
		List<Attribute> listAttribute = AttributeManager.getAttributes(node);

		if (node.getValue() != null)
		{
			if (getAttributeId(listAttribute) != null && !getAttributeId(listAttribute).isEmpty())
			{
				return "//" + getAttributeClass(listAttribute) + "[@resource-id='" + getAttributeId(listAttribute) + "']";
			}
			else
			{
				return getXPath(parent) + "/" + getAttributeClass(listAttribute) + "[@index='" + parent.getChildren().indexOf(node) + "']";
			}
		}

		return "/";
	}

	/**
	 * Returns the full class name from the first attribute named class, ignoring case, or null.
	 */
	private String getAttributeClass(List<Attribute> list)
	{
		for (Attribute attribute : list)
		{
			if (attribute.getAttributeName().equalsIgnoreCase("class"))
			{
				return attribute.getAttributeValue();
			}
		}

		return null;
	}

	/**
	 * Finds the resource-id value the same way, or returns null when it is absent.
	 */
	private String getAttributeId(List<Attribute> list)
	{
		for (Attribute attribute : list)
		{
			if (attribute.getAttributeName().equalsIgnoreCase("resource-id"))
			{
				return attribute.getAttributeValue();
			}
		}

		return null;
	}

    private void paintControl(String bounds)
    {
        try
        {
            // For "[0,63][1080,210]": x="0", y="63", right="1080", bottom="210". The size is the
            // difference of the right and bottom edges from x and y.
            String[] split = bounds.split("\\]\\[");
            String coordinates1 = split[0];
            String coordinates2 = split[1];

            String[] part1 = coordinates1.split(",");

            String x = part1[0].substring(1);
            String y = part1[1];

            String[] part2 = coordinates2.split(",");

            String right = part2[0];
            String bottom = part2[1].substring(0, part2[1].length() - 1);

            // Any drawn outline is wiped first, so only the current selection is shown.
            if (screenRect != null)
            {
                gc.clearRect(0, 0, gc.getCanvas().getWidth(), gc.getCanvas().getHeight());
            }

            // The canvas covers the fit area, and the gap offsets are measured from its top-left
            // corner.
            canvas.setWidth(imageView.getFitWidth());
            canvas.setHeight(imageView.getFitHeight());

            // With a 1080-pixel-wide screen shown 540 wide in a fit width of 700, the factor is
            // 0.5 and the side gap is 80, so left 0 and right 1080 give x 80 and width 540 on the
            // canvas.
            screenRect = new Rectangle(
                    scaleX(Double.parseDouble(x)) + getBoundWidth(),
                    scaleY(Double.parseDouble(y)) + getBoundHeight(),
                    scaleX(Double.parseDouble(right)) - scaleX(Double.parseDouble(x)),
                    scaleY(Double.parseDouble(bottom)) - scaleY(Double.parseDouble(y)));

            gc.setFill(Color.RED);
            gc.setStroke(Color.RED);
            gc.setLineDashes(3d);

            gc.strokeRect(
                    screenRect.getX(),
                    screenRect.getY(),
                    screenRect.getWidth(),
                    screenRect.getHeight()
            );
        }
        catch (Exception ex)
        {
            // A null or malformed bounds string is only printed, leaving the canvas cleared or
            // unchanged depending on the step that failed.
            ex.printStackTrace();
        }
    }

    /**
     * Converts device pixels to shown pixels using the image view's laid-out width over the device
     * width: 540 / 1080 = 0.5.
     */
    private double scaleX(double x)
    {
        return x * (imageView.getBoundsInParent().getWidth() / width);
    }

    private double scaleY(double y)
    {
        return y * (imageView.getBoundsInParent().getHeight() / height);
    }

    /**
     * Half of the fit width that the image does not use, added to every x: a fit of 700 and a
     * shown width of 540 give 80; getBoundHeight does the same for every y.
     */
    private double getBoundWidth()
    {
        return (imageView.getFitWidth() - imageView.getBoundsInParent().getWidth()) / 2;
    }

    private double getBoundHeight()
    {
        return (imageView.getFitHeight() - imageView.getBoundsInParent().getHeight()) / 2;
    }

    /**
     * Parses the dump with SAX and returns the item of the document element; parse or
     * configuration errors are printed and give null.
     */
    public TreeItem<String> readData(File file)
    {
        TreeItem<String> item = null;

        try
        {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // Reject DOCTYPE declarations so external entities are never resolved
            parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            SAXParser parser = parserFactory.newSAXParser();

            XMLReader reader = parser.getXMLReader();
            TreeItemCreationContentHandler contentHandler = new TreeItemCreationContentHandler();

            reader.setContentHandler(contentHandler);
            reader.parse(file.toURI().toString());

            item = contentHandler.item.getChildren().get(0);
            item.setExpanded(true);
            // Emptying the holder's children detaches the returned item, so it has no parent when
            // it becomes the tree's root.
            contentHandler.item.getChildren().clear();
        }
        catch (ParserConfigurationException | SAXException | IOException e)
        {
            e.printStackTrace();
        }

        return item;
    }

    public void terminate()
    {
        DebugBridge.terminate();
    }
}
