/*
 * Base activity that sets up each page in onCreate: the subclass's layout first, then its toolbar
 * as the action bar, then the Up arrow when the page has a reachable parent. After creation it
 * reports the theme's primary colour through onToolbarSwatchReady. Up either returns to the
 * previous page or, when the page is the only one in its task, reopens Activity000.
 */
package com.mivorio.dev137436.app218347;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's pages: content view, toolbar with Up to the home list, and the hooks the pages override.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before findViewById, which otherwise finds no toolbar.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null)
				setSupportActionBar(toolbar);
		}
		// Without a toolbar, the theme's own action bar, if there is one, gets the Up setting.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		TypedValue value = new TypedValue();
		// resolveRefs true follows references, so a colour given as a resource reference resolves
		// to its value; a missing attribute or a non-colour value gives -1, and the foreground is
		// always -1.
		boolean found = getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
		onToolbarSwatchReady(found && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT ? value.data : -1, -1);
	}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(resId);
		else
			setTitle(resId);
	}

	/**
	 * Called after onCreate with the toolbar's colours; -1 means "use the toolbar theme".
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
	}

	/**
	 * Ad reload hook.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * The pages inflate their own menu; there is no common menu, so includeCommon adds nothing.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean includeCommon) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// A root page has no page below it, so Activity000 is started first; CLEAR_TOP reuses
			// an existing instance and removes anything above it.
			if (isTaskRoot())
				startActivity(new Intent(this, Activity000.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A page can go up to its parent screen when that screen lists it.
	 */
	public static class ParentChecker {
		public boolean isReachable(Activity activity, String style) {
			// True only for a MivorioActivity whose getParentClassNamesArray includes its own
			// class name.
			return activity instanceof MivorioActivity
					&& Arrays.asList(((MivorioActivity) activity).getParentClassNamesArray()).contains(activity.getClass().getName());
		}
	}
}
