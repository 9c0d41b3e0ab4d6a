/*
 * Reads the string resource id of the app label from the application info, and resolves a resource
 * id to its text.
 */
package com.mivorio.dev137436.app218347;

import android.content.Context;

/**
 * The app's name and its string resource id.
 */
public class AppInfo {

	public static int getAppNameId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int resId) {
		return context.getString(resId);
	}
}
