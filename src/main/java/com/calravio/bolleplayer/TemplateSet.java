/*
 * SAX handler that turns template XML into a list of Template objects, each with its layers.
 * startDocument creates the text buffer, and startElement opens a Template, or a Layer for Layer
 * or LayerRect elements inside a template. characters appends text. While a template is open,
 * endElement stores the trimmed text into the field named by the closing element (matched
 * case-insensitively), attaches the layer or template when its element closes, and empties the
 * buffer. Values are applied in document order, so derived corners depend on which elements came
 * first.
 */
package com.calravio.bolleplayer;

import android.graphics.Color;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TemplateSet extends DefaultHandler {
	/**
	 * Templates in the order their elements close.
	 */
	List<Template> templates = new ArrayList<Template>();
	/**
	 * Non-null only between a Template start and end; endElement ignores every element outside it.
	 */
	Template currentTemplate;
	Template.Layer currentLayer;
	/**
	 * Created in startDocument, so characters and endElement only work during a parse.
	 */
	private StringBuilder builder;

	public class Template {
		public String coverName;
		public String thumbName;
		public String title;
		public int width;
		public int height;
		public boolean isRectangular;

		public List<Layer> layers = new ArrayList<Layer>();

		/**
		 * The four corners form a quadrilateral that need not be a rectangle; the Layer*X and
		 * Layer*Y elements fill them.
		 */
		public class Layer {
			public Point topLeft = new Point();
			public Point topRight = new Point();
			public Point bottomLeft = new Point();
			public Point bottomRight = new Point();
			public int effect;
			public int alpha;
			public int width;
			public int height;
			public int borderR;
			public int borderG;
			public int borderB;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		builder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		if (this.currentTemplate != null) {
			// The buffer holds all text since the last reset, including whitespace between tags,
			// hence the trim. It is reset only inside this branch, so text outside any template
			// carries into the next value read inside one.
			String temp = builder.toString().trim();
			if (localName.equalsIgnoreCase("Title")) {
				this.currentTemplate.title = temp;
			} else if (localName.equalsIgnoreCase("CoverName")) {
				this.currentTemplate.coverName = temp;
			} else if (localName.equalsIgnoreCase("ThumbName")) {
				// Drops everything from the last ".jpg" on: "thumb1.jpg" gives "thumb1", the raw
				// resource name TemplateSelectPhoto looks up. Names without ".jpg" are kept whole.
				String t = temp.substring(0,
						temp.lastIndexOf(".jpg") == -1 ? temp.length() : temp
								.lastIndexOf(".jpg"));
				this.currentTemplate.thumbName = t;
			} else if (localName.equalsIgnoreCase("Width")) {
				// parseInt throws NumberFormatException on non-numeric text, which ends the parse.
				this.currentTemplate.width = Integer.parseInt(temp.trim());
			} else if (localName.equalsIgnoreCase("Height")) {
				this.currentTemplate.height = Integer.parseInt(temp.trim());
			} else if (localName.equalsIgnoreCase("Rectangular")) {
				this.currentTemplate.isRectangular = Integer.parseInt(temp
						.trim()) == 1;
			} else if (localName.equalsIgnoreCase("LayerWidth")) {
				this.currentLayer.width = Integer.parseInt(temp.trim());
			} else if (localName.equalsIgnoreCase("LayerHeight")) {
				this.currentLayer.height = Integer.parseInt(temp.trim());
			} else if (localName.equalsIgnoreCase("LayerTopLeftX")) {
				// Sets all four x coordinates from one value, using the width read so far, so
				// LayerWidth must come first. Width 300 and TopLeftX 50 put the right corners at
				// 350; with no width yet they collapse to 50. Explicit corner elements after it
				// override these values.
				this.currentLayer.topLeft.x = Integer.parseInt(temp.trim());
				this.currentLayer.bottomLeft.x = this.currentLayer.topLeft.x;
				this.currentLayer.topRight.x = this.currentLayer.topLeft.x
						+ this.currentLayer.width;
				this.currentLayer.bottomRight.x = this.currentLayer.topLeft.x
						+ this.currentLayer.width;
			} else if (localName.equalsIgnoreCase("LayerTopLeftY")) {
				// Same for y, using the height read so far, so LayerHeight must come first.
				this.currentLayer.topLeft.y = Integer.parseInt(temp.trim());
				this.currentLayer.topRight.y = this.currentLayer.topLeft.y;
				this.currentLayer.bottomLeft.y = this.currentLayer.topLeft.y
						+ this.currentLayer.height;
				this.currentLayer.bottomRight.y = this.currentLayer.topLeft.y
						+ this.currentLayer.height;
			} else if (localName.equalsIgnoreCase("LayerTopRightX")) {
				this.currentLayer.topRight.x = Integer.parseInt(temp.trim());
			} else if (localName.equalsIgnoreCase("LayerTopRightY")) {
				this.currentLayer.topRight.y = Integer.parseInt(temp.trim());
			} else if (localName.equalsIgnoreCase("LayerBottomRightX")) {
				this.currentLayer.bottomRight.x = Integer.parseInt(temp.trim());
			} else if (localName.equalsIgnoreCase("LayerBottomRightY")) {
				this.currentLayer.bottomRight.y = Integer.parseInt(temp.trim());
			} else if (localName.equalsIgnoreCase("LayerBottomLeftX")) {
				this.currentLayer.bottomLeft.x = Integer.parseInt(temp.trim());
			} else if (localName.equalsIgnoreCase("LayerBottomLeftY")) {
				this.currentLayer.bottomLeft.y = Integer.parseInt(temp.trim());
			} else if (localName.equalsIgnoreCase("BorderColor")) {
				// The text is hex without '#': "FF0000" gives a border of 255, 0, 0, and any alpha
				// in the value is dropped. Color.parseColor throws IllegalArgumentException on
				// other text.
				int color = Color.parseColor("#" + temp);
				this.currentLayer.borderR = Color.red(color);
				this.currentLayer.borderG = Color.green(color);
				this.currentLayer.borderB = Color.blue(color);
			} else if (localName.equalsIgnoreCase("Layer")
					|| localName.equalsIgnoreCase("LayerRect")) {
				// A layer joins its template only when its element closes.
				this.currentTemplate.layers.add(currentLayer);
			} else if (localName.equalsIgnoreCase("Template")) {
				this.templates.add(currentTemplate);
				this.currentTemplate = null;
			}
			builder.setLength(0);
		}
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		builder = new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		if (localName.equalsIgnoreCase("Template")) {
			currentTemplate = new Template();
		}
		// Layer elements outside a template are skipped, leaving currentLayer as it was.
		if ((localName.equalsIgnoreCase("Layer")||localName.equalsIgnoreCase("LayerRect")) && currentTemplate != null) {
			currentLayer = this.currentTemplate.new Layer();
		}
	}

}
