/*
 * Both overloads return the given Uri unchanged; mode is never read.
 */
package com.mivorio.dev137436.app218347;

import android.net.Uri;

/**
 * Link conversion before a link leaves the app; links are passed on unchanged.
 */
public class UriConverter {

	public static Uri convert(Uri uri, int mode) {
		return uri;
	}

	public static Uri convert(Uri uri) {
		return uri;
	}
}
