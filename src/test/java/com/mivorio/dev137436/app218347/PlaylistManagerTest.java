/*
 * Runs each page's playlist manager service through its EXPAND, LOAD and CANCEL actions and checks
 * the local broadcasts it sends. Manager pairs a manager class with the static setter and getter
 * of its playlist and derives the page name and action prefix from the class name. start registers
 * a receiver that collects the manager's broadcasts into received, then creates the service and
 * starts one command; await idles the main looper, sleeping 10 ms up to 1000 times, until a
 * broadcast with the wanted action arrives. RadioServer is started only by the tests that need it
 * and is stopped after every test.
 */
package com.mivorio.dev137436.app218347;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Extras share one prefix with no page name, unlike the actions.
	 */
	private static final String EXTRA = "com.mivorio.dev137436.app218347.PlaylistManager.extra.";
	private static final String S = "http://localhost:18000/stream";
	/**
	 * Each item reads "uri title TYPE", joined by ", " as items() builds them; the page arrays
	 * hold four entries, and the expanded list has five because the first entry is replaced by the
	 * two streams fetched from the server.
	 */
	private static final String EXPANDED = S + " Radio Server Stream 1 STREAM, " + S + "2 Radio Server Stream 2 STREAM, "
			+ S + " Live stream STREAM, http://localhost:18000/files/track.wav Track FILE, tone.wav Tone ASSET";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<Intent>();

	private static class Manager {
		final Class<? extends IntentService> type;
		final Consumer<Playlist> set;
		final Supplier<Playlist> get;
		final String page;

		Manager(Class<? extends IntentService> type, Consumer<Playlist> set, Supplier<Playlist> get) {
			this.type = type;
			this.set = set;
			this.get = get;
			// For example, Radio68563_PlaylistManager gives the page Radio68563.
			page = type.getSimpleName().replace("_PlaylistManager", "");
		}

		String prefix() {
			return "com.mivorio.dev137436.app218347." + page + ".PlaylistManager.";
		}
	}

	/**
	 * Kept in its own field for the tests that use a single manager.
	 */
	private static final Manager M63 = new Manager(Radio68563_PlaylistManager.class,
			Radio68563_PlaylistManager::setCurrentPlaylist, Radio68563_PlaylistManager::getCurrentPlaylist);

	/**
	 * The managers name their playlist accessors differently, so each one is given as a pair of
	 * method references.
	 */
	private static final Manager[] MANAGERS = {
			new Manager(Radio22273_PlaylistManager.class, Radio22273_PlaylistManager::setPlaylist, Radio22273_PlaylistManager::getPlaylist),
			M63,
			new Manager(Radio68564_PlaylistManager.class, Radio68564_PlaylistManager::setCurrentPlaylist, Radio68564_PlaylistManager::getCurrentPlaylist),
			new Manager(Radio68565_PlaylistManager.class, Radio68565_PlaylistManager::setCurrentPlaylist, Radio68565_PlaylistManager::getCurrentPlaylist),
			new Manager(Radio68566_PlaylistManager.class, Radio68566_PlaylistManager::setCurrentPlaylist, Radio68566_PlaylistManager::getCurrentPlaylist),
			new Manager(Radio68567_PlaylistManager.class, Radio68567_PlaylistManager::setLoadedPlaylist, Radio68567_PlaylistManager::getLoadedPlaylist),
			new Manager(Radio68568_PlaylistManager.class, Radio68568_PlaylistManager::setLoadedPlaylist, Radio68568_PlaylistManager::getLoadedPlaylist),
			new Manager(Radio68569_PlaylistManager.class, Radio68569_PlaylistManager::setCurrentPlaylist, Radio68569_PlaylistManager::getCurrentPlaylist) };

	@After
	public void stopServer() {
		RadioServer.stop();
	}

	// as the page does before EXPAND: the empty list, then the intent with its arrays
	private Intent expandIntent(Manager m) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.name = m.page + "/radio_playlist";
		builder.ownerClassName = "com.mivorio.dev137436.app218347." + m.page;
		m.set.accept(builder.build());
		Intent intent = new Intent(m.prefix() + "action.EXPAND", null, context, m.type)
				.putExtra(EXTRA + "FILENAME", m.page + "_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		for (String array : new String[] { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" }) {
			// For TRACK_TYPES, "track_types" minus "track_" gives "types", so the array is
			// Radio68563_track_types; FILES gives Radio68563_track_files. getIdentifier returns 0
			// when no such array exists.
			String name = m.page + "_track_" + array.toLowerCase().replace("track_", "");
			intent.putExtra(EXTRA + array + "_RES_ID", context.getResources().getIdentifier(name, "array", context.getPackageName()));
		}
		return intent;
	}

	private ServiceController<? extends IntentService> expand(Manager m) {
		return start(m, expandIntent(m));
	}

	private ServiceController<? extends IntentService> load(Manager m, String file, long maxAge) {
		return start(m, new Intent(m.prefix() + "action.LOAD", null, context, m.type)
				.putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
	}

	private ServiceController<? extends IntentService> start(Manager m, Intent intent) {
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
			filter.addAction(m.prefix() + "broadcast." + b);
		// Intents carrying the default category still match, since a filter rejects any intent
		// with a category it lacks.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Every start call registers another receiver, so a broadcast can be recorded more than
		// once; await only looks for the first match.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// The command only queues the intent; the IntentService handles it on its own thread and
		// its broadcasts are delivered through the main looper.
		return Robolectric.buildService(m.type, intent).create().startCommand(0, 1);
	}

	private Intent await(Manager m, String broadcast) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			// Idling lets the LocalBroadcastManager deliver what the worker has sent; 1000 rounds
			// of 10 ms allow about 10 s.
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : received)
				if (intent.getAction().equals(m.prefix() + "broadcast." + broadcast))
					return intent;
			Thread.sleep(10);
		}
		throw new AssertionError(m.page + ": no " + broadcast);
	}

	private static String status(Intent broadcast) {
		return broadcast.getStringExtra(EXTRA + "STATUS");
	}

	private static String items(Playlist playlist) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < playlist.size(); i++)
			text.append(i > 0 ? ", " : "").append(playlist.getItem(i).uri + " " + playlist.getItem(i).title + " " + playlist.getItem(i).type);
		return text.toString();
	}

	@Test
	public void eachManagerExpandsSavesAndLoadsTheList() throws Exception {
		RadioServer.start(18000);
		for (Manager m : MANAGERS) {
			expand(m);
			await(m, "PLAYLIST_EXPANDED");
			// The page name is the assertion message, so a failure shows which manager it was.
			assertEquals(m.page, EXPANDED, items(m.get.get()));
			await(m, "PLAYLIST_SAVED");

			// Clearing the playlist first shows that the loaded list comes from the saved file.
			m.set.accept(null);
			// Maximum age of one day in ms.
			load(m, m.page + "_playlist.json", 86400000L);
			assertEquals(m.page, "com.mivorio.dev137436.app218347." + m.page, await(m, "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertEquals(m.page, EXPANDED, items(m.get.get()));
			assertEquals(m.page, m.page, m.get.get().folder);
		}
	}

	@Test
	public void missingFileIsNotFoundAndOldFileIsStale() throws Exception {
		// Nothing has been saved yet, so the status is NOT_FOUND.
		load(M63, "Radio68563_playlist.json", 86400000L);
		assertEquals("NOT_FOUND", status(await(M63, "PLAYLIST_NOT_LOADED")));

		RadioServer.start(18000);
		expand(M63);
		await(M63, "PLAYLIST_SAVED");
		received.clear();
		// The file is dated two days back, beyond the one-day maximum age, which gives STALE.
		context.getFileStreamPath("Radio68563_playlist.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		load(M63, "Radio68563_playlist.json", 86400000L);
		assertEquals("STALE", status(await(M63, "PLAYLIST_NOT_LOADED")));
	}

	@Test
	public void unreachablePlaylistEndsInErrorExpanding() throws Exception {
		// No server is running, so the fetch fails.
		expand(M63);
		assertEquals("ERROR_EXPANDING", status(await(M63, "ERROR")));
	}

	@Test
	public void cancelThatComesBeforeTheQueuedExpandRunsEndsInCancelledExpanding() throws Exception {
		for (Manager m : MANAGERS) {
			received.clear();
			// CANCEL is the first command and EXPAND the second, on the same service; after 100 ms
			// more only the one ERROR broadcast has arrived, so the queued expand sent nothing.
			start(m, new Intent(m.prefix() + "action.CANCEL", null, context, m.type)).withIntent(expandIntent(m)).startCommand(0, 2);
			assertEquals(m.page, "CANCELLED_EXPANDING", status(await(m, "ERROR")));
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(m.page, 1, received.size());
		}
	}

	@Test
	public void cancelWhileFetchingEndsInCancelledExpanding() throws Exception {
		// The test opens port 18000 itself and accepts the manager's connection without answering,
		// so CANCEL arrives while the fetch is still open; closing the socket then ends the fetch.
		ServerSocket server = new ServerSocket(18000);
		ServiceController<? extends IntentService> manager = expand(M63);
		Socket fetch = server.accept();
		manager.withIntent(new Intent(M63.prefix() + "action.CANCEL", null, context, M63.type)).startCommand(0, 2);
		fetch.close();
		server.close();
		assertEquals("CANCELLED_EXPANDING", status(await(M63, "ERROR")));
	}
}
