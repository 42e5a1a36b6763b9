/*
 * Lets the user type a photo width and height in inches, centimetres or millimetres, converts them
 * to pixels at 300 dpi, and works out how many copies fit in a landscape or portrait print area
 * with padding between them. Each text edit or unit click runs reparseWidthAndHeight, which calls
 * calculateNumPhotos to pick the orientation and grid and then showPreviewBitmap to draw the grid
 * outlines. The Done button re-reads the size, checks it against a maximum, and runs
 * findPhotoArrangement. That method loads a template bitmap, builds a Template with one layer per
 * photo cell, stores both in SharedData, saves the bitmap as JPEG and opens TemplateSelectPhoto.
 */
package com.calravio.bolleplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomIDPhoto extends Activity {

	int landscapeWidth = 1750; // landscape print area in pixels
	int landscapeHeight = 1150; // landscape print area in pixels
	int portraitWidth = 1150; // portrait print area in pixels
	int portraitHeight = 1750; // portrait print area in pixels
	static final int padding = 25; // spacing between and around the photos, in pixels
	
	// pixel conversions at 300 dpi
	static final float pixelsPerInch = 300.0f; 
	/**
	 * 300 / 2.54, so a 3 cm entry becomes (int)(3 * 118.11024) = 354 pixels; the millimetre value
	 * below is one tenth of this.
	 */
	static final float pixelsPerCM = 118.11024f; 
	static final float pixelsPerMM = 11.811024f; 
	
	// establish maximum size of pictures.
	static final float maxInchesWidth = 3.5f;
	static final float maxInchesHeight = 5.5f;
	static final float maxMMWidth = 90;
	static final float maxMMHeight = 140;

	// the pixel conversion to use for width and height
	float pixelConversionToUse = pixelsPerCM; // default is centimeters - corresponding to btnCM.setSelected(true) below
	
	// set up for analysis
	boolean useLandscape = true;
	/**
	 * Grid and print-area size chosen by calculateNumPhotos; showPreviewBitmap and
	 * findPhotoArrangement both read them, so calculateNumPhotos must run first.
	 */
	int photosPerRowToUse;
	int numRowsToUse;
	int widthToUse = landscapeWidth; // default is landscape
	int heightToUse = landscapeHeight; // default is landscape
	
	// screen components
	ImageView previewView = null;
	TextView txtNumPhotos = null;
	EditText txtWidth = null;
	EditText txtHeight = null;
	Bitmap preview = null;
	int previewWidth = 300; // fixed size for preview 
	int previewHeight = 200; // fixed size for preview
	
	// internals after analysis
	int widthPerPhotoInPixels;
	int heightPerPhotoInPixels;
	
	// preview display
	void showPreviewBitmap()
	{
		// Returns early until onCreate has found the preview view.
		if (previewView == null)
			return; 

		if (preview != null)
		{
			// The old preview is recycled before a new one replaces it, so earlier preview bitmaps
			// are not kept alive.
			preview.recycle();
			preview = null;
		}

		previewWidth = 300;
		previewHeight = 200;
		
		// Portrait swaps the preview to 200 wide by 300 high.
		if (useLandscape == false)
		{
			int temp = previewHeight;
			previewHeight = previewWidth;
			previewWidth = temp;
		}
		
		preview = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.RGB_565);
		Canvas c = new Canvas(preview);
		
		Paint paintClear = new Paint();
		paintClear.setARGB(255, 255, 255, 255);
		c.drawRect(0, 0, previewWidth, previewHeight, paintClear);

		Paint p = new Paint();
		p.setARGB(255, 0, 0, 0);
		p.setStrokeWidth(2);
		p.setStyle(Paint.Style.STROKE);
		p.setAntiAlias(false);

		// figure out scaling, add padding to this due to scaling down
		float widthRatio = (widthToUse+(padding*2)) / previewWidth;
		float heightRatio = (heightToUse+(padding*2)) / previewHeight;
		
		int widthPerPhoto = (int)((float)widthPerPhotoInPixels / widthRatio);
		int heightPerPhoto = (int)((float)heightPerPhotoInPixels / heightRatio);
		
		    // Example, landscape at 3 cm: a 354-pixel photo becomes 354 / 6 = 59 preview pixels
		    // and the padding 25 / 6 = 4, so a 4-wide row uses 4 * 63 - 4 = 248 of 300 pixels and
		    // starts at x = 26.
		    int previewPadding = (int)((float)padding / widthRatio);

		    // calculate top left and bottom right corners of area that we use, to center it
		    int usedRowWidth = (photosPerRowToUse * (widthPerPhoto+previewPadding)) - previewPadding;
		    int usedRowHeight = (numRowsToUse * (heightPerPhoto+previewPadding)) - previewPadding;
		
		int startX = (previewWidth-usedRowWidth)/2;
		int startY = (previewHeight-usedRowHeight)/2;
		
		int x,y;
		y = startY;
		// Draws each cell as a 2-pixel black outline on the white background, stepping by cell
		// size plus padding.
		for (int i=0; i<numRowsToUse; i++)
		{
			x = startX;
			for (int j=0; j<photosPerRowToUse; j++)
			{
				Rect r = new Rect(x, y, x+widthPerPhoto, y+heightPerPhoto);
				c.drawRect(r, p);
				x+=widthPerPhoto + previewPadding;
			}
			y+=heightPerPhoto+previewPadding;
		}
		previewView.setImageBitmap(preview);
	}

	void calculateNumPhotos()
	{
		// get landscape photos per row
		int photosPerRowInLandscape = ((landscapeWidth+padding)) / (widthPerPhotoInPixels+padding);

		// get landscape rows
		int numRowsInLandscape = (landscapeHeight+padding) / (heightPerPhotoInPixels+padding);

		// get portrait photos per row
		int photosPerRowInPortrait = ((portraitWidth+padding)) / (widthPerPhotoInPixels+padding);

		// get portrait rows
		int numRowsInPortrait = (portraitHeight+padding) / (heightPerPhotoInPixels+padding);

		// default to landscape, if == then decide landscape 
		useLandscape = true; 
		// Portrait is chosen only when it fits strictly more photos, so the 12 against 12 tie
		// above stays landscape.
		if ( (photosPerRowInLandscape * numRowsInLandscape) < (photosPerRowInPortrait * numRowsInPortrait) )
			useLandscape = false;
		
		// Copies the chosen orientation's area and grid into the fields that the preview and the
		// arrangement read.
		widthToUse = landscapeWidth;
		heightToUse = landscapeHeight;
		photosPerRowToUse = photosPerRowInLandscape;
		numRowsToUse = numRowsInLandscape;		
		if (useLandscape == false)
		{
			widthToUse = portraitWidth;
			heightToUse = portraitHeight;
			photosPerRowToUse = photosPerRowInPortrait;
			numRowsToUse = numRowsInPortrait;		
		}
	}

	void findPhotoArrangement()
	{
		// adjust the photo size slightly based on orientation
		if (useLandscape == false)
		{
			// could add these results together for one statement, but for clarity's sake, do 2 statements
			heightPerPhotoInPixels = heightPerPhotoInPixels+((int)((float)heightPerPhotoInPixels*0.018f));
			widthPerPhotoInPixels = widthPerPhotoInPixels-((int)((float)widthPerPhotoInPixels*0.008f));
		}
		else
		{
			widthPerPhotoInPixels = widthPerPhotoInPixels+((int)((float)widthPerPhotoInPixels*0.018f));
			heightPerPhotoInPixels = heightPerPhotoInPixels-((int)((float)heightPerPhotoInPixels*0.008f));
		}
		
		// load template
		if (SharedData.tempBitmapForSimpleComposition != null)
		{
			// The previous template bitmap is recycled before it is replaced.
			SharedData.tempBitmapForSimpleComposition.recycle();
			SharedData.tempBitmapForSimpleComposition = null;
		}
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Turning off density scaling keeps the decoded template at its stored pixel size, so the
		// layer coordinates below, which are in print pixels, line up with it; copy then gives a
		// mutable RGB_565 bitmap.
		opts.inScaled = false;

		// load different lines depending on orientation
		if (useLandscape == true)
			SharedData.tempBitmapForSimpleComposition = BitmapFactory.decodeResource(getResources(), R.raw.id_landscape, opts).copy(Bitmap.Config.RGB_565, true);
		else
			SharedData.tempBitmapForSimpleComposition = BitmapFactory.decodeResource(getResources(), R.raw.id_portrait, opts).copy(Bitmap.Config.RGB_565, true);
		
		Bitmap arranged = SharedData.tempBitmapForSimpleComposition;

		// start X/Y indented by one padding size (edge)
				
		// calculate top left and bottom right corners of area that we use, to center it
		int usedRowWidth = (photosPerRowToUse * (widthPerPhotoInPixels+padding))-padding;
		int usedRowHeight = (numRowsToUse * (heightPerPhotoInPixels+padding))-padding;
		
		// Centres the grid in the print area, then shifts it by one padding. Example: 4 photos 360
		// wide use 4 * 385 - 25 = 1515, so startX = (1750 - 1515) / 2 + 25 = 142.
		int startX = (((widthToUse-usedRowWidth)/2))+padding;
		int startY = (((heightToUse-usedRowHeight)/2))+padding;

		TemplateSet temp = new TemplateSet();
		// Template is an inner class, so a TemplateSet instance is created just to construct it;
		// the new template becomes SharedData.selectedTemplate and takes the template bitmap's
		// size.
		SharedData.selectedTemplate = temp.new Template();
	    TemplateSet.Template t = SharedData.selectedTemplate;
		t.thumbName = "";
		t.coverName = "";
		t.title = "Custom Size";
		t.width = arranged.getWidth();
		t.height = arranged.getHeight();
		t.isRectangular = true;
		
		int x,y;
		y = startY;
		// Adds one axis-aligned layer per grid cell in row order: opaque, with a black border and
		// effect 0, and with its four corners derived from the top-left point and the photo size.
		for (int i=0; i<numRowsToUse; i++)
		{
			x = startX;
			for (int j=0; j<photosPerRowToUse; j++)
			{
				TemplateSet.Template.Layer l = t.new Layer();
				l.alpha = 255;
				l.borderR = 0;
				l.borderG = 0;
				l.borderB = 0;
				l.effect = 0;
				l.width = widthPerPhotoInPixels;
				l.height = heightPerPhotoInPixels;
				l.topLeft.x = x;
				l.topLeft.y = y;
				l.topRight.x = l.topLeft.x + widthPerPhotoInPixels;
				l.topRight.y = l.topLeft.y;
				l.bottomLeft.x = l.topLeft.x;
				l.bottomLeft.y = l.topLeft.y + heightPerPhotoInPixels;
				l.bottomRight.x = l.topLeft.x + widthPerPhotoInPixels;
				l.bottomRight.y = l.topLeft.y + heightPerPhotoInPixels;

				t.layers.add(l);
				
				x+=widthPerPhotoInPixels + padding;
			}
			y+=heightPerPhotoInPixels+padding;
		}

		try {
			// Saves the template bitmap as JPEG at quality 80 in the app's files directory, under
			// SharedData.defaultTemplateName; a failure is only printed, and the template and its
			// layers stay set.
			String fileName = getApplicationContext().getFilesDir().getAbsolutePath();
			fileName += "/";
			fileName += SharedData.defaultTemplateName;
			SharedData.saveBitmapAsJpeg(arranged, fileName, 80);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void reparseWidthAndHeight()
	{

		try {
			// Both fields are parsed before any field changes. Empty or non-numeric text, as when
			// onCreate fills the width while the height is still empty, therefore leaves the
			// previous size, grid and preview as they were.
			float width = Float.parseFloat(txtWidth.getText().toString());
			float height = Float.parseFloat(txtHeight.getText().toString());
			// Truncates to whole pixels in the selected unit, e.g. 3 cm becomes 354 and 3 in
			// becomes 900.
			widthPerPhotoInPixels = (int)(pixelConversionToUse * width);
			heightPerPhotoInPixels = (int)(pixelConversionToUse * height);
			calculateNumPhotos();
			txtNumPhotos.setText(photosPerRowToUse+" x "+numRowsToUse+" photos");
			showPreviewBitmap();
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.id_photo_custom_size);  

    	// Starting size, used until the text fields below are parsed.
    	widthPerPhotoInPixels = 259;
    	heightPerPhotoInPixels = 259;
    	
    	// establish textboxes
    	txtWidth = (EditText)findViewById(R.id.txtWidth);
    	txtHeight = (EditText)findViewById(R.id.txtHeight);
    	txtNumPhotos = (TextView)findViewById(R.id.txtNumPhotos);

    	previewView = (ImageView)findViewById(R.id.customIDPreview);
    	
    	// textChangedListener
    	TextWatcher tw = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				CustomIDPhoto.this.reparseWidthAndHeight();
				
			}
		};
		
		txtWidth.addTextChangedListener(tw);
		txtHeight.addTextChangedListener(tw);
		
		// initial settings - example for 3x3
		txtWidth.setText("3");
		txtHeight.setText("3");

		
		// establish buttons
		final Button btnInches = (Button)findViewById(R.id.btnInches);
		final Button btnCM = (Button)findViewById(R.id.btnCM);
		final Button btnMM = (Button)findViewById(R.id.btnMM);
		
		View.OnClickListener unitClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Clears all three selections so only the clicked unit stays selected; the typed
				// numbers are then reinterpreted in the new unit.
				btnInches.setSelected(false);
				btnCM.setSelected(false);
				btnMM.setSelected(false);

				if (v == btnInches)
				{
					btnInches.setSelected(true);
					pixelConversionToUse = pixelsPerInch;
				}
				else
				if (v == btnCM)
				{
					btnCM.setSelected(true);
					pixelConversionToUse = pixelsPerCM;
				}
				else
				if (v == btnMM)
				{
					btnMM.setSelected(true);
					pixelConversionToUse = pixelsPerMM;
				}
				
				// reparse
				CustomIDPhoto.this.reparseWidthAndHeight();
			}
		};
		btnInches.setOnClickListener(unitClickListener);
		btnCM.setOnClickListener(unitClickListener);
		btnMM.setOnClickListener(unitClickListener);

		// Only marks the button; the centimetre conversion is already the field's default.
		btnCM.setSelected(true);

		Button btnDone = (Button)findViewById(R.id.btnDone);
		btnDone.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// maximum allowed size of the photos, in pixels
				final int maxWidth = 1063;
				final int maxHeight = 1654;
			
				reparseWidthAndHeight(); // the requested size again: findPhotoArrangement adjusts it
				// Accepts the size if it fits under the limits in either orientation, e.g. 1100 by
				// 1000 passes by the second test. The check uses the size before
				// findPhotoArrangement adjusts it.
				if (((widthPerPhotoInPixels < maxWidth && heightPerPhotoInPixels < maxHeight)) || (widthPerPhotoInPixels < maxHeight && heightPerPhotoInPixels < maxWidth))
				{
					findPhotoArrangement();
					// Hands the current preview bitmap to the next screen through SharedData.
					SharedData.customIDPhotoPreview = preview;
					Intent i = new Intent();
					i.setClass(getBaseContext(), TemplateSelectPhoto.class);
					startActivity(i);
				}
				else	{
					// error condition
					String errorMessage = CustomIDPhoto.this.getString(R.string.inches_error);
					// Picks the message for the selected unit, with the inches message as the
					// fallback.
					if (btnCM.isSelected() == true)
						errorMessage = CustomIDPhoto.this.getString(R.string.cm_error);
					else
					if (btnMM.isSelected() == true)
						errorMessage = CustomIDPhoto.this.getString(R.string.mm_error);

					final AlertDialog alertDialog = new AlertDialog.Builder(CustomIDPhoto.this).create();
					alertDialog.setTitle(CustomIDPhoto.this.getString(R.string.error));
					alertDialog.setMessage(errorMessage);
					alertDialog.setButton(CustomIDPhoto.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
						}
					});
					alertDialog.show();
				}
			}
		});
    }    
}
