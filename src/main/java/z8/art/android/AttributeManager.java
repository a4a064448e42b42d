/*
 * Holds each parsed UI element's attribute list in a static map keyed by its tree item. The SAX
 * handler fills it while a dump is read, and the inspector reads it for the attribute table, the
 * outline and XPath building.
 */
package z8.art.android;

import java.util.HashMap;
import java.util.List;

import javafx.scene.control.TreeItem;

import z8.art.object.Attribute;

public class AttributeManager
{
	private static HashMap<TreeItem<String>, List<Attribute>> mapAttributes = new HashMap<TreeItem<String>, List<Attribute>>();
	private static List<Attribute> listAttributes;
	private static String bounds;


	public static void addAttributes(TreeItem<String> treeItem, List<Attribute> listAttributes)
	{
		mapAttributes.put(treeItem, listAttributes);
	}

	public static List<Attribute> getAttributes(TreeItem<String> selectedItem)
	{
		return mapAttributes.get(selectedItem);
	}

	public static void clear()
	{
		mapAttributes.clear();
	}


	public static String getBounds(TreeItem<String> selectedItem)
	{
		// The last attribute named bounds wins; if there is none, the static field still holds an
		// earlier call's result.
		listAttributes = getAttributes(selectedItem);

		for (Attribute attribute : listAttributes)
		{
			if (attribute.getAttributeName().equals("bounds"))
			{
				bounds = attribute.getAttributeValue();
			}
		}

		return bounds;
	}
}
