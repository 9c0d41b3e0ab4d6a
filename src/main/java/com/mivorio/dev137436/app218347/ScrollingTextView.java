/*
 * A TextView that always reports itself as focused and ignores focus and window-focus losses, so
 * behaviour that TextView runs only while focused, such as marquee scrolling, keeps going.
 */
package com.mivorio.dev137436.app218347;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
    public boolean isFocused() {
        // Returns true whatever the real focus state is.
        return true;
    }
	
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Passes on only focus gains; a loss is dropped so the view keeps acting as focused.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
	    // Window focus losses are dropped for the same reason.
	    if (hasWindowFocus) {
	    	super.onWindowFocusChanged(hasWindowFocus);
	    }
	}

}
