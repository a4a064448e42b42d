/*
 * Turns the SAX events of a UI dump into a tree of JavaFX tree items, with the field item acting
 * as a cursor: each start tag adds a child under it and moves down, and each end tag moves back to
 * the parent. An element with a class attribute is labelled with the last dotted part of the class
 * plus its bounds, and its attributes are stored with AttributeManager. Other elements get an
 * unlabelled item, and non-blank text becomes a leaf.
 */
package z8.art.android;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TreeItem;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import z8.art.object.Attribute;

public class TreeItemCreationContentHandler extends DefaultHandler
{
	public TreeItem<String> item = new TreeItem<String>();

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		item = item.getParent();
		item.setExpanded(true);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		String className = attributes.getValue("class");

		if (className == null)
		{
			TreeItem<String> item = new TreeItem<String>();
			item.setExpanded(true);
			this.item.getChildren().add(item);
			this.item = item;
			return;
		}

		String classNameShort = "";
		// For "android.widget.Button" the label starts with "Button"; the array is empty only for
		// a name made of dots alone.
		String[] split = className.split("\\.");

		if (split.length == 0)
		{
			classNameShort = className;
		}
		else
		{
			classNameShort = split[split.length - 1];
		}

		TreeItem<String> item = new TreeItem<String>(classNameShort + " " + attributes.getValue("bounds"));
		this.item.getChildren().add(item);
		this.item = item;

		List<Attribute> listAttributes = new ArrayList<Attribute>();

		for (int i = 0; i < attributes.getLength(); i++)
		{
			Attribute attribute = new Attribute();
			attribute.setAttributeName(attributes.getQName(i));
			attribute.setAttributeValue(attributes.getValue(i));

			listAttributes.add(attribute);
		}

		AttributeManager.addAttributes(this.item, listAttributes);
	}

	public void characters(char[] ch, int start, int length) throws SAXException
	{
		String s = String.valueOf(ch, start, length).trim();

		if (!s.isEmpty())
			item.getChildren().add(new TreeItem<String>(s));
	}
}
