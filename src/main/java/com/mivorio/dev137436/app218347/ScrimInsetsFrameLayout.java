/*
 * A FrameLayout that, once the system hands it window insets, paints a drawable from the
 * insetForeground attribute over the four inset bands along its edges. fitSystemWindows stores the
 * insets and switches drawing on, and draw then paints the bands on top of the children. The
 * drawable's callback is tied to attachment, so the drawable can invalidate this view only while
 * it is in a window.
 */
package com.mivorio.dev137436.app218347;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

	/**
	 * Null when the attribute is missing, in which case draw never paints a scrim.
	 */
	private Drawable scrimDrawable;
	/**
	 * Stays null until fitSystemWindows runs, and draw skips the scrim until then.
	 */
	private Rect insets;
	private Rect scrimBounds = new Rect();
	private InsetsCallback insetsCallback;

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		readAttributes(context, attrs, defStyleAttr);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.ScrimInsetsFrameLayout,
				defStyleAttr, 0);
		if (array == null) {
			return;
		}
		scrimDrawable = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		array.recycle();
		// Drawing stays off until fitSystemWindows sets it again according to whether a drawable
		// exists.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = this.getWidth();
		int height = this.getHeight();
		if (insets != null && scrimDrawable != null) {
			// Example for a 1080x1920 view with insets top 63 and bottom 126: top band
			// (0,0,1080,63), bottom band (0,1794,1080,1920). The side bands run from 63 to 1794,
			// so they do not overlap the corners, and with zero side insets they are empty.
			int saved = canvas.save();
			// Shifting by the scroll offset keeps the scrim fixed to the visible area while the
			// content scrolls.
			canvas.translate(getScrollX(), getScrollY());
				// top
			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
				// bottom
			scrimBounds.set(0, (height - insets.bottom), width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
				// left
			scrimBounds.set(0, insets.top, insets.left, (height - insets.bottom));
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
				// right
			scrimBounds.set((width - insets.right), insets.top, width, (height - insets.bottom));
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			canvas.restoreToCount(saved);
		}
	}

	  // system window insets
	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Copied so that later changes to the caller's Rect do not affect the stored insets.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		// Returning true consumes the insets, so children do not apply them again.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// Lets the drawable request redraws of this view, and the callback is cleared again on
			// detach.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	public interface InsetsCallback {
	}

}
