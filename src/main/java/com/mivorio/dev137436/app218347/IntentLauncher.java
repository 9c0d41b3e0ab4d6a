/*
 * Builds and starts view and send intents from URIs and URLs; the store checks answer fixed
 * values.
 */
package com.mivorio.dev137436.app218347;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the intents for links and store pages.
 */
public class IntentLauncher {

	public static boolean launchUri(Activity activity, Uri uri) {
		try {
			// URI_INTENT_SCHEME parses an intent: URI into the Intent it encodes; a parse error or
			// a missing handler both return false instead of throwing.
			activity.startActivity(Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void openInBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets a non-Activity context, such as the application, start the browser.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static Intent createIntent(Uri uri, String scheme) {
		return new Intent(Intent.ACTION_SENDTO, uri);
	}

	/** The store the app came from: Google Play. */
	public static boolean isAmazon() {
		return false;
	}

	public static boolean isAlternateStore() {
		return false;
	}

	public static String resolveAmazonId(String sublink) {
		return "";
	}

	public static String resolveAlternateId(Context context, String sublink) {
		return null;
	}

	public static void openUri(Context context, String primaryUri, String alternateUri) {
		try {
			// Falls back to the second URI only when nothing handles the first; a failure there is
			// thrown to the caller.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(primaryUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(alternateUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}
}
