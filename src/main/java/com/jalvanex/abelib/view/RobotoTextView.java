/*
 * Sets a TextView's typeface from the robotoFont styled attribute. init reads the attribute, and
 * initFont maps 0 to Regular, 1 to Light, 2 to Bold and 3 to Condensed, each helper loading the
 * face by name through Typefaces.get. Views built with only a Context skip init and keep the
 * default typeface; views with attributes but no robotoFont get Regular.
 */
package com.jalvanex.abelib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalvanex.abelib.R;
import com.jalvanex.abelib.util.ABELog;

public class RobotoTextView extends TextView {

	private static final String TAG = "RobotoTextView";
	
	public RobotoTextView(Context context) {
        super(context);
    }
	
	public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }
	
	 public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	        init(context, attrs, defStyle);
	    }

	private void init(Context context, AttributeSet attrs, int defStyle) {
		 // Load attributes
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.RobotoTextView, defStyle, 0);

        final int attributeCount = a.getIndexCount();
        float typeFace = 0;
        // Only attributes that are actually set appear in the index list, so typeFace stays 0
        // unless robotoFont is given.
        for (int i = 0; i < attributeCount; i++) {
            int curAttr = a.getIndex(i);
            switch (curAttr) {
                case R.styleable.RobotoTextView_robotoFont:
                    typeFace = a.getFloat(curAttr, 0);
                    break;
            }
        }
        // The TypedArray is recycled once read and is not used afterwards.
        a.recycle();
        initFont(typeFace);
	}
	
	private void initFont(float typeFace) {
		// Values are compared exactly: 1.0 picks Light, while 1.5 or 4 matches no branch and the
		// current typeface stays.
		if (typeFace == 0) {
			initRobotoRegularFont();
		} else if (typeFace == 1) {
			initRobotoLightFont();
		} else if (typeFace == 2) {
			initRobotoBoldFont();
		} else if (typeFace == 3) {
			initRobotoCondensedFont();
		}
	}
	
	private void initRobotoRegularFont() {
		try {
			
			Typeface robotoRegularTypeface = Typefaces.get(getContext(), "Roboto-Regular");
			// Any failure only logs and leaves the current typeface.
			setTypeface(robotoRegularTypeface, Typeface.NORMAL);
		} catch (Exception e) {
			ABELog.d(TAG, "can't create roboto font");
		}
	}
	
	private void initRobotoLightFont() {
		try {
			
			Typeface robotoLightTypeface = Typefaces
					.get(getContext(), "Roboto-Light");
			setTypeface(robotoLightTypeface, Typeface.NORMAL);
		} catch (Exception e) {
			ABELog.d(TAG, "can't create roboto_light font");
		}
	}
	
	private void initRobotoBoldFont() {
		try {
			
			Typeface robotoBoldTypeface = Typefaces
					.get(getContext(), "Roboto-Bold");
			// Typeface.NORMAL is passed even here, so the weight comes from the loaded face rather
			// than synthetic bolding.
			setTypeface(robotoBoldTypeface, Typeface.NORMAL);
		} catch (Exception e) {
			ABELog.d(TAG, "can't create roboto_light font");
		}
	}
	
	private void initRobotoCondensedFont() {
		try {
			
			Typeface robotoCondensedTypeface = Typefaces.get(getContext(), "RobotoCondensed-Regular");
			setTypeface(robotoCondensedTypeface, Typeface.NORMAL);
		} catch (Exception e) {
			ABELog.d(TAG, "can't create robotoCondensed-Regular font");
		}
	}

}
