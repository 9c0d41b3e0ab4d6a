package com.mivorio.dev137436.app218347;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in Robolectric (the host here) as the launcher does and prints what each screen shows.
 * Not part of the normal test run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity000 home = (Activity000) Robolectric.buildActivity(Activity000.class, launch).setup().get();
		System.out.println("== " + home.getTitle());
		ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("  [" + i + "] " + list.getItemAtPosition(i));
		}
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("\n-> " + list.getItemAtPosition(i));
			shadowOf(list).performItemClick(i);
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (started == null) {
				System.out.println("   (nothing started)");
			} else if (started.getComponent() == null) {
				System.out.println("   sends " + started.getAction() + " " + started.getData());
			} else {
				show(started);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void show(Intent intent) {
		try {
			Class<? extends Activity> page = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(page, intent).setup().get();
			ShadowLooper.idleMainLooper();
			System.out.println("== " + activity.getTitle());
			print(activity.getWindow().getDecorView(), "   ");
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof WebView)
			System.out.println(indent + "web page " + shadowOf((WebView) view).getLastLoadedUrl());
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + ((TextView) view).getText());
		else if (view instanceof ListView)
			for (int i = 0; i < ((ListView) view).getCount(); i++)
				System.out.println(indent + "- " + ((ListView) view).getItemAtPosition(i));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
	}
}
