/*
 * An ImageView that remembers the last resource id passed to setImageResource, so other code can
 * ask which image it shows. The constructors only pass their arguments through to ImageView.
 */
package com.raltelin.androidim.freelite.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MunduImageView extends ImageView {

	/**
	 * Stays 0 until setImageResource is called. Setting the image any other way leaves it
	 * unchanged.
	 */
	private int imageId = 0;
	
    /********************************************************************************************
     * Constructors
     ********************************************************************************************/
    public MunduImageView(final Context context) {
        super(context);
    }

    public MunduImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MunduImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public int getImageId(){
    	return imageId;
    }

    @Override
    public void setImageResource(int resId) {
    	super.setImageResource(resId);
    	imageId = resId;
    }
}
