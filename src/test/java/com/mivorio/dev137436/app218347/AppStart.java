/*
 * Opens the launch activity with the launcher's intent and prints its title and every list entry,
 * then clicks each entry in turn. An explicit started intent is built as an activity, waited on
 * until its list is filled, and its visible view tree is printed. An implicit one is printed as
 * its action and data.
 */
package com.mivorio.dev137436.app218347;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric (the host here) as the launcher does and prints what each screen shows.
 * Not part of the normal test run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	/** the host's part: the radio-server stand-in, and the services the pages start */
	@Rule
	public final PageTestSupport host = new PageTestSupport();

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The cast assumes Activity000 is the package's launch activity.
		Activity000 home = (Activity000) Robolectric.buildActivity(Activity000.class, launch).setup().get();
		System.out.println("== " + home.getTitle());
		// Assumes the first child of the content root is the list.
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
				// No component means an implicit intent, so no activity is built for it.
				System.out.println("   sends " + started.getAction() + " " + started.getData());
			} else {
				show(started);
				// Also removes the start from the home activity's own record before the next
				// click.
				shadowOf(home).getNextStartedActivity();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void show(Intent intent) throws Exception {
		// The explicit intent's class name chooses the activity class, which is then built with
		// that same intent.
		Class<? extends Activity> page = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		final Activity activity = Robolectric.buildActivity(page, intent).setup().get();
		// a radio page shows its list once its playlist manager has loaded or expanded it
		host.await(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
				// A page without the recycler is not waited on; otherwise the wait ends once its
				// adapter has at least one item.
				return list == null || (list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
			}
		});
		// Assumes every started page has a Toolbar with id toolbar.
		System.out.println("== " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		print(activity.getWindow().getDecorView(), "   ");
	}

	private static void print(View view, String indent) {
		// An invisible view is skipped along with its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Checked in this order, so a Button or other TextView subclass also prints its text when
		// it is non-empty.
		if (view instanceof WebView)
			System.out.println(indent + "web page " + shadowOf((WebView) view).getLastLoadedUrl());
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + ((TextView) view).getText());
		else if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof PlaylistAdapter) {
			for (int i = 0; i < ((RecyclerView) view).getAdapter().getItemCount(); i++)
				System.out.println(indent + "- " + ((PlaylistAdapter) ((RecyclerView) view).getAdapter()).getItem(i).title);
			// Returns without walking the rows, since the titles came from the adapter.
			return;
		} else if (view instanceof ListView)
			for (int i = 0; i < ((ListView) view).getCount(); i++)
				System.out.println(indent + "- " + ((ListView) view).getItemAtPosition(i));
		// Every visible group is walked with the same indent, including a WebView or ListView
		// already printed above.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
	}
}
