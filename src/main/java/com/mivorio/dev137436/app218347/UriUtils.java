/*
 * Static scheme checks and display helpers for a link.
 */
package com.mivorio.dev137436.app218347;

import android.net.Uri;

/**
 * Scheme tests and display forms of the links a web page opens.
 */
public class UriUtils {

	public static boolean isIntentScheme(Uri uri) {
		return "intent".equalsIgnoreCase(uri.getScheme());
	}

	public static boolean isNonWebScheme(Uri uri) {
		String scheme = uri.getScheme();
		return "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme) || "data".equalsIgnoreCase(scheme)
				|| "javascript".equalsIgnoreCase(scheme);
	}

	/**
	 * Rebuilds the uri from its scheme and scheme-specific part only, so any fragment is dropped.
	 */
	public static Uri getSchemeSpecificPart(Uri uri) {
		return Uri.fromParts(uri.getScheme(), uri.getSchemeSpecificPart(), null);
	}

	/**
	 * A null uri gives an empty string.
	 */
	public static String getDisplayText(Uri uri) {
		return uri == null ? "" : uri.toString();
	}

	/**
	 * Caps text at 60 characters: longer text keeps its first 57 and gains "...", so 75 characters
	 * become 60, while text of exactly 60 is unchanged.
	 */
	public static String formatForDisplay(String text) {
		return text.length() > 60 ? text.substring(0, 57) + "..." : text;
	}
}
