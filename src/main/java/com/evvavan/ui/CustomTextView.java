/*
 * Gives a TextView the typeface named in its layout attributes, looked up through the shared
 * EvvavanUtils instance.
 */
package com.evvavan.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evvavan.R;
import com.evvavan.util.EvvavanUtils;

/**
 * TextView whose typeface comes from EvvavanUtils, named by its styleable attribute.
 */
public class CustomTextView extends TextView {

public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		SetFont(context, attrs);
	
	}

public CustomTextView(Context context, AttributeSet attrs) {
	super(context, attrs);
	
	SetFont(context, attrs);
}
	
private void SetFont(Context context, AttributeSet attrs)
{
	// Index 0 of the CustomTextView styleable holds the font name; recycling comes before the
	// lookup because only that string is needed.
	TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
	CharSequence FontNameCS = attributes.getString(0);
	attributes.recycle();
	
	if (FontNameCS != null)
	{
		this.setTypeface(EvvavanUtils.Instance(context).GetFont(context, FontNameCS.toString()));
	}
	else
	{
		this.setTypeface(EvvavanUtils.Instance(context).GetFont(context, null));
	}
	
}

public CustomTextView(Context context) {
	super(context);
	// Without attributes no name can be read, so GetFont is called with null, matching a layout
	// that sets none.
	this.setTypeface(EvvavanUtils.Instance(context).GetFont(context, null));
}


}
