package com.mivorio.dev137436.app218347;

/**
 * Styleable attribute arrays of the app's views.
 */
public class Styleables {

	public static class StyleableAttrs {
		public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
	}
}
