/*
 * Works as a JUnit rule: before starts RadioServer on port 18000, creates AudioService and
 * registers its binder so that pages binding to it reach that instance, and after closes pages,
 * the service and the server. Service starts made by the app stay queued on the shadow application
 * until deliver routes each one to AudioService or to a playlist manager created for it; await
 * repeats deliver and a main-looper idle until a condition holds. open reaches a page through the
 * home list, and the view helpers read or click on the page opened last or on the dialog shown
 * last.
 */
package com.mivorio.dev137436.app218347;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileDescriptor;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import radioserver.RadioServer;

/**
 * The host's part for page tests: the radio-server stand-in on port 18000, a running AudioService that binds, the
 * media ShadowMediaPlayer reports, and the service starts the app makes, handed to AudioService and the playlist
 * managers; and what a user does on the page opened last. Use as
 * {@code @Rule public final PageTestSupport host = new PageTestSupport();}.
 * robolectric.properties registers ManagedDialogs (below) for every test.
 */
public class PageTestSupport extends ExternalResource {
	/**
	 * Ends with a dot; actions() strips it from action names.
	 */
	public static final String PKG = "com.mivorio.dev137436.app218347.";

	public final Application app = RuntimeEnvironment.getApplication();
	/** Every service start the app made, in order. */
	public final List<Intent> started = new ArrayList<Intent>();
	public ServiceController<AudioService> audio;
	/**
	 * In opening order; page() uses the last one.
	 */
	private final List<ActivityController<?>> pages = new ArrayList<ActivityController<?>>();
	/**
	 * Keyed by class name; each manager is created at its first start and reused for later ones.
	 */
	private final Map<String, ServiceController<? extends Service>> managers = new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * One counter for all services, so every delivered command gets a new start id.
	 */
	private int startId;

	@Override
	protected void before() throws Throwable {
		// the port may still be held by another test run on this machine
		for (long end = System.currentTimeMillis() + 120000; ; Thread.sleep(500)) {
			try {
				RadioServer.start(18000);
				break;
			} catch (BindException e) {
				if (System.currentTimeMillis() > end)
					throw e;
			}
		}
		Intent start = new Intent(PKG + "audio.action.START", null, app, AudioService.class);
		audio = Robolectric.buildService(AudioService.class, start).create();
		// From now on bindService for the AudioService component returns this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(start));
		// assets reach the player as file descriptors; they all report as "asset"
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			@Override
			public String toString(FileDescriptor fd, long offset) {
				return "asset";
			}
		});
	}

	/** Closes the pages left open (their receivers stay registered with the process-wide LocalBroadcastManager). */
	@Override
	protected void after() {
		// Pages a test has already destroyed are skipped.
		for (ActivityController<?> page : pages)
			if (!page.get().isDestroyed())
				page.pause().stop().destroy();
		// Pages are closed before the service they may be bound to.
		audio.destroy();
		RadioServer.stop();
	}

	/** Lets ShadowMediaPlayer play the given sources (URLs, or "asset") for durationMs. */
	public void media(int durationMs, String... sources) {
		for (String source : sources)
			ShadowMediaPlayer.addMediaInfo(toDataSource(source), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	/** Opens a page as the user does: the launcher starts the home list, a click on the page's entry starts it. */
	public <T extends Activity> ActivityController<T> open(Class<T> page) {
		Activity000 home = Robolectric.buildActivity(Activity000.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		// indexOf needs the exact full class name; the page must be listed in
		// activity_000_classes.
		shadowOf(list).performItemClick(Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(page.getName()));
		// The page is built from the intent the click started, so it receives the extras the home
		// list set.
		ActivityController<T> controller = Robolectric.buildActivity(page, shadowOf(home).getNextStartedActivity()).setup();
		pages.add(controller);
		return controller;
	}

	/** Hands every pending service start to its service: AudioService, or the playlist manager it names. */
	@SuppressWarnings("unchecked")
	public void deliver() throws ClassNotFoundException {
		// Drains the queue; each start is recorded in started before it is routed.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			started.add(intent);
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = name.equals(AudioService.class.getName()) ? audio : managers.get(name);
			if (service == null) {
				// Starts of services that are neither AudioService nor a playlist manager are
				// recorded but not run.
				if (!name.endsWith("_PlaylistManager"))
					continue;
				service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				managers.put(name, service);
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}
	}

	/** Delivers service starts and runs the main looper until done holds (at most 20 s). */
	public void await(BooleanSupplier done) throws Exception {
		// Each round delivers, idles and then tests done, so a condition that holds after the
		// final round still passes; the 10 ms sleep gives background threads time to post their
		// work.
		for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(10)) {
			deliver();
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
		}
	}

	/** The actions of the service starts made so far, without the package prefix. */
	public List<String> actions() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : started)
			actions.add(String.valueOf(intent.getAction()).replace(PKG, ""));
		return actions;
	}

	/** The page opened last; after a recreation, its new instance. */
	private Activity page() {
		return pages.get(pages.size() - 1).get();
	}

	public RecyclerView list() {
		return (RecyclerView) page().findViewById(R.id.recycler);
	}

	/** Waits until the station list shows its five stations. */
	public void awaitList() throws Exception {
		// The list counts as loaded only when it shows exactly five stations.
		await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 5);
	}

	public View row(int position) {
		// Scrolling and idling lay the row out so that a view holder exists for the position.
		list().scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idle();
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	public MenuItem option(int id) {
		return ((Toolbar) page().findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	/** Long-presses a row and taps the context-menu entry with the given title. */
	public void longPress(int position, int titleRes) {
		row(position).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		// Clicks each item whose title equals the string resource.
		for (int i = 0; i < items.getCount(); i++)
			if (((MenuItem) items.getItem(i)).getTitle().equals(app.getString(titleRes)))
				shadowOf(menu).clickOnItem(i);
	}

	/** Long-press → Track info; the info dialog once it shows. */
	public Dialog trackInfo(int position) throws Exception {
		longPress(position, R.string.audio_context_menu_track_info);
		// The dialog must both contain title_text and be showing before it is returned.
		await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	public boolean visible(int id) {
		return page().findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The text of the page's view id, or null while it is hidden. */
	public String text(int id) {
		return text(page().getWindow().getDecorView(), id);
	}

	/** The same in the dialog shown last. */
	public String dialogText(int id) {
		return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
	}

	public String text(View parent, int id) {
		TextView view = (TextView) parent.findViewById(id);
		// INVISIBLE and GONE both count as hidden.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/**
	 * Managed dialogs (showDialog/removeDialog) as the framework runs them. Robolectric's ShadowActivity keeps a map of
	 * its own: it prepares a dialog only when creating it, does not dismiss on removeDialog and does not keep dialogs
	 * across a recreation.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@ForType(Activity.class)
		interface Framework {
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void dismissDialog(int id);

			@Direct
			void removeDialog(int id);
		}

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			// realActivity is the activity this shadow stands for; each override passes the call
			// on to the framework method.
			return reflector(Framework.class, realActivity).showDialog(id, args);
		}

		@Implementation
		@Override
		protected void dismissDialog(int id) {
			reflector(Framework.class, realActivity).dismissDialog(id);
		}

		@Implementation
		@Override
		protected void removeDialog(int id) {
			reflector(Framework.class, realActivity).removeDialog(id);
		}
	}
}
