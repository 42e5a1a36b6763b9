/*
 * ImageView that acts as a focusable button and shows its state through opacity. Each constructor
 * clears padding, makes it focusable and center-crops the image, and every drawable state change
 * picks an alpha and redraws.
 */
package com.calravio.bolleplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AlphaImageButton extends ImageView {

	public AlphaImageButton(Context context) {
		
		super(context);
		setPadding (0, 0, 0, 0);
        setFocusable(true);       
        setScaleType(ScaleType.CENTER_CROP);

	}

	public AlphaImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPadding (0, 0, 0, 0);
        setFocusable(true);       
        setScaleType(ScaleType.CENTER_CROP);
	}
	
	public AlphaImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setPadding (0, 0, 0, 0);
        setFocusable(true);       
        setScaleType(ScaleType.CENTER_CROP);		
	}

	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Pressed wins over focused: alpha 150 of 255 is about 59% opaque, focus gives 100 (about
		// 39%), otherwise fully opaque.
		if(isPressed()) {
			this.setAlpha(150);        
		}
		else if(hasFocus()) {
			this.setAlpha(100);        
		}
		else
			this.setAlpha(255);

	    invalidate();
	}
}
