/*
 * Checks the launcher's home list and the web page Custompage461381. The home list is taken as the
 * first child of the content view and clicked at the position of a class in
 * R.array.activity_000_classes, and the intent it starts shows which page or store address it
 * leads to. The web page tests call the WebView client's callbacks directly to play page starts,
 * link taps and load errors, then read what the shadow WebView loaded last and which activities
 * were started.
 */
package com.mivorio.dev137436.app218347;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeAndWebPageTest {

	/**
	 * The asset page the web page loads when it is created.
	 */
	private static final String PAGE = "file:///android_asset/Custompage461381/index.html";

	/**
	 * Matches by suffix, so a simple class name finds its fully qualified entry; the first match
	 * wins, and a missing entry fails with the class name as the message.
	 */
	private static int entry(String className) {
		String[] classes = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_classes);
		for (int i = 0; i < classes.length; i++)
			if (classes[i].endsWith(className))
				return i;
		throw new AssertionError(className);
	}

	/**
	 * setup runs the activity from create through resume, so the list view already exists.
	 */
	private static Activity000 home() {
		return Robolectric.buildActivity(Activity000.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
	}

	@Test
	public void homeListStartsTheChosenPageAndRunsTheStoreLink() {
		Activity000 home = home();
		ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(list).performItemClick(entry("Custompage461381"));
		assertEquals(Custompage461381.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		shadowOf(list).performItemClick(entry("Market126434"));
		// The store entry opens a market: URI for the app's own package.
		assertEquals(Uri.parse("market://details?id=com.mivorio.dev137436.app218347"), shadowOf(home).getNextStartedActivity().getData());
	}

	@Test
	public void storeLinkFallsBackToTheWebWhenNoAppHandlesMarket() {
		Activity000 home = home();
		// With checkActivities on, a start that no activity resolves fails; only the web address
		// gets a resolver here, so runIntent has to fall back to it.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.mivorio.dev137436.app218347"));
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "browser";
		info.activityInfo.name = "Browser";
		shadowOf(home.getPackageManager()).addResolveInfoForIntent(web, info);

		new Market126434().runIntent(home);
		assertEquals(web.getData(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
	}

	@Test
	public void webPageLoadsRefreshesAndHandsLinksOn() {
		ActivityController<Custompage461381> controller = Robolectric.buildActivity(Custompage461381.class).setup();
		Custompage461381 page = controller.get();
		WebView webView = (WebView) page.findViewById(R.id.webView1);
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());

		WebViewClient client = shadowOf(webView).getWebViewClient();
		// onPageStarted makes this address the current one, so refresh reloads it and not the
		// asset page.
		client.onPageStarted(webView, "http://localhost:1/news.html", null);
		page.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		assertEquals("http://localhost:1/news.html", shadowOf(webView).getLastLoadedUrl());

		// tel: turns into ACTION_DIAL, while mailto: and market: are handed on as VIEW data.
		client.shouldOverrideUrlLoading(webView, "tel:+15551234567");
		assertEquals(Intent.ACTION_DIAL, shadowOf(page).getNextStartedActivity().getAction());
		client.shouldOverrideUrlLoading(webView, "mailto:radio@example.com");
		assertEquals(Uri.parse("mailto:radio@example.com"), shadowOf(page).getNextStartedActivity().getData());
		client.shouldOverrideUrlLoading(webView, "market://details?id=x");
		assertEquals(Uri.parse("market://details?id=x"), shadowOf(page).getNextStartedActivity().getData());

		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// The following two calls assert nothing; the test passes as long as they return without
		// throwing.
		assertTrue(state.containsKey("android:viewHierarchyState"));
		client.onRenderProcessGone(webView, null);
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void failedLoadOfTheCurrentPageBlanksItAndOffersRetry() {
		Custompage461381 page = Robolectric.buildActivity(Custompage461381.class).setup().get();
		WebView webView = (WebView) page.findViewById(R.id.webView1);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageStarted(webView, "http://localhost:1/", null);

		// An error for another address than the one started shows no dialog; only a failure of the
		// current page blanks it and offers a retry.
		client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", "http://localhost:1/other.png");
		assertNull(ShadowDialog.getLatestDialog());

		client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", "http://localhost:1/");
		assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		// The positive button reloads the failed address once the main looper has run.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("http://localhost:1/", shadowOf(webView).getLastLoadedUrl());
	}
}
