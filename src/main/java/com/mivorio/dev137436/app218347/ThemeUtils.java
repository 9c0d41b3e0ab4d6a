/*
 * Colour lookups work together: resolveAttribute can give a style id that getThemedContext wraps
 * around a context, and the colour getters then read theme attributes from it.
 */
package com.mivorio.dev137436.app218347;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from the toolbar theme to tint the playback controls.
 */
public class ThemeUtils {

	/** The style resource id an attribute points to, or 0 if the theme has none. */
	public static int resolveAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resourceId is also 0 when the attribute resolves to inline data rather than to a
		// resource.
		if (context.getTheme().resolveAttribute(attr, value, true))
			return value.resourceId;
		return 0;
	}

	public static Context getThemedContext(Context context, int style) {
		return new ContextThemeWrapper(context, style);
	}

	public static int getPrimaryColor(Context context) {
		// The fixed fallback is used when the theme lacks textColorPrimary.
		return getColor(context, android.R.attr.textColorPrimary, 0xdfffffff);
	}

	public static int getSecondaryColor(Context context, int fallback) {
		return getColor(context, android.R.attr.textColorSecondary, fallback);
	}

	private static int getColor(Context context, int attr, int fallback) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true))
			return fallback;
		// A resource reference, such as a colour state list, gives its default colour; otherwise
		// data already holds the colour int.
		if (value.resourceId != 0)
			return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
		return value.data;
	}
}
