/*
 * Runs the same user scenarios against each of eight radio page activities, loaded by class name
 * from the parameter list. Every test opens its page through the PageTestSupport rule, which
 * supplies the media, records started intents and exposes the audio service, list rows, menu items
 * and dialogs. The tests then click, pick menu items or drive the lifecycle through the
 * ActivityController, and assert on service state, views and the recorded playlist actions. Those
 * actions are matched as strings that begin with the page's class name, and some tests stop
 * RadioServer or take its port.
 */
package com.mivorio.dev137436.app218347;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import radioserver.RadioServer;

/** What the user does on each radio page; a page's own parts are in its own test. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RadioPagesTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> pages() {
		// Each name is appended to PageTestSupport.PKG and must name an Activity there; the
		// runner's name pattern labels every run with it.
		return Arrays.asList(new Object[][] {
				{"Radio22273"}, {"Radio68563"}, {"Radio68564"}, {"Radio68565"},
				{"Radio68566"}, {"Radio68567"}, {"Radio68568"}, {"Radio68569"}});
	}

	@Rule
	public final PageTestSupport host = new PageTestSupport();
	private final String name;
	private ActivityController<? extends Activity> controller;
	private Activity page;

	public RadioPagesTest(String name) {
		this.name = name;
	}

	/**
	 * The cast is unchecked because Class.forName only returns Class<?>. A name with no class
	 * behind it makes open() throw ClassNotFoundException.
	 */
	@SuppressWarnings("unchecked")
	private void open() throws Exception {
		host.media(60000, "http://localhost:18000/stream", "http://localhost:18000/stream2", "asset");
		controller = host.open((Class<? extends Activity>) Class.forName(PageTestSupport.PKG + name));
		page = controller.get();
		host.awaitList();
	}

	/**
	 * For Radio68563 and LOAD this gives Radio68563.PlaylistManager.action.LOAD, the form the
	 * recorded actions take.
	 */
	private String action(String action) {
		return name + ".PlaylistManager.action." + action;
	}

	@Test
	public void expandsOnFirstStartAndLoadsTheSavedListOnRestart() throws Exception {
		open();
		// nothing saved yet: LOAD finds no file, then the page expands the list
		List<String> actions = host.actions();
		// Both indices are checked. If EXPAND never came, indexOf gives -1, and LOAD's index, at
		// least 0, is not below it, so the assertion fails.
		assertTrue(actions.toString(), actions.indexOf(action("LOAD")) >= 0 && actions.indexOf(action("LOAD")) < actions.indexOf(action("EXPAND")));
		assertEquals("Radio Server Stream 1", host.text(host.row(0), R.id.row_title));
		// The second open can only load a list once the page has written this file, named after
		// the page.
		host.await(() -> host.app.getFileStreamPath(name + "_playlist.json").exists());
		// A full teardown, so the second open builds a new activity.
		controller.pause().stop().destroy();
		// the stations now come from the saved file alone
		RadioServer.stop();
		// Drops the first open's intents so the checks below see only the second open.
		host.started.clear();
		open();
		assertTrue(host.actions().contains(action("LOAD")));
		assertFalse(host.actions().contains(action("EXPAND")));
		assertEquals("Radio Server Stream 1", host.text(host.row(0), R.id.row_title));
	}

	@Test
	public void playsPausesAndStopsFromTheButtonsAndTheMenu() throws Exception {
		open();
		host.row(0).performClick();
		// Playing must both be reported by the service and shown by pause replacing play.
		host.await(() -> host.audio.get().isPlaying() && host.visible(R.id.pause));
		assertFalse(host.visible(R.id.play));
		assertEquals("Radio Server Stream 1", host.text(R.id.track_title));
		// Advances the main looper by 3.5 s. The elapsed time shows whole seconds, so it reads
		// 0:03, not 0:04.
		ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
		assertEquals("0:03", host.text(R.id.time_current));

		page.findViewById(R.id.pause).performClick();
		host.await(() -> host.audio.get().isPaused() && host.visible(R.id.play));
		page.findViewById(R.id.play).performClick();
		host.await(() -> host.audio.get().isPlaying() && host.visible(R.id.pause));
		page.findViewById(R.id.stop).performClick();
		host.await(() -> host.audio.get().isStopped() && host.visible(R.id.play));

		// Stopping is tried again on another row, this time from the options menu instead of the
		// button.
		host.row(1).performClick();
		host.await(() -> host.audio.get().isPlaying());
		page.onOptionsItemSelected(host.option(R.id.stop));
		host.await(() -> host.audio.get().isStopped() && host.visible(R.id.play));
	}

	@Test
	public void refreshReExpandsWithTheSpinner() throws Exception {
		open();
		// Cleared so that the EXPAND found below comes from the refresh, not from the first open.
		host.started.clear();
		page.onOptionsItemSelected(host.option(R.id.refresh));
		// While refreshing, the menu item carries an action view (the spinner); its removal marks
		// the end of the refresh.
		assertNotNull(MenuItemCompat.getActionView(host.option(R.id.refresh)));
		host.await(() -> MenuItemCompat.getActionView(host.option(R.id.refresh)) == null);
		assertTrue(host.actions().contains(action("EXPAND")));
		assertEquals(5, host.list().getAdapter().getItemCount());
	}

	@Test
	public void shuffleAndRepeatSetTheServiceModes() throws Exception {
		open();
		host.row(0).performClick();
		host.await(() -> host.audio.get().isPlaying());
		page.onOptionsItemSelected(host.option(R.id.shuffle_mode_on));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.get().getShuffleMode());
		page.onOptionsItemSelected(host.option(R.id.repeat_mode_all));
		// a refreshed list keeps the modes the user chose
		Playlist before = host.audio.get().getPlaylist();
		page.onOptionsItemSelected(host.option(R.id.refresh));
		host.await(() -> host.audio.get().getPlaylist() != before);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.get().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getPlaylist().repeatMode);
		// and so does the saved list loaded again when the page comes back
		Playlist refreshed = host.audio.get().getPlaylist();
		// Unlike recreate, restart keeps the same activity, so page stays valid for the menu calls
		// after it.
		controller.pause().stop().restart().resume();
		host.await(() -> host.audio.get().getPlaylist() != refreshed);
		// The latest LOAD must follow the latest EXPAND, so the list after the restart came from
		// the saved file.
		assertTrue(host.actions().toString(), host.actions().lastIndexOf(action("LOAD")) > host.actions().lastIndexOf(action("EXPAND")));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.get().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getPlaylist().repeatMode);
		page.onOptionsItemSelected(host.option(R.id.shuffle_mode_off));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.get().getShuffleMode());
		page.onOptionsItemSelected(host.option(R.id.repeat_mode_single));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.get().getPlaylist().repeatMode);
		page.onOptionsItemSelected(host.option(R.id.repeat_mode_off));
		assertEquals(Playlist.RepeatMode.OFF, host.audio.get().getPlaylist().repeatMode);
	}

	@Test
	public void sharesWhatIsPlayingFromTheMenuAndTheRow() throws Exception {
		open();
		host.row(0).performClick();
		host.await(() -> host.audio.get().isPlaying());
		page.onOptionsItemSelected(host.option(R.id.share));
		// getNextStartedActivity takes the next started activity off the shadow's record, so the
		// second call sees only the row share.
		Intent sent = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Radio Server Stream 1 http://localhost:18000/stream", sent.getStringExtra(Intent.EXTRA_TEXT));

		// The long-pressed row 3 is shared by its own title and URL, not by what is playing.
		host.longPress(3, R.string.audio_context_menu_share);
		sent = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Track http://localhost:18000/files/track.wav", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void streamTrackInfoShowsTheStatusPageAndSurvivesRotation() throws Exception {
		open();
		host.trackInfo(0);
		String title = host.dialogText(R.id.title_text), shoutcast = host.dialogText(R.id.shoutcast_text);
		// The title joins the station name with the song title from RadioServer's status page.
		assertTrue(title, title.startsWith("Radio Server Stream 1") && title.endsWith(RadioServer.TITLE));
		assertTrue(shoutcast, shoutcast.startsWith("Online") && shoutcast.endsWith("Bitrate: 64 kbps"));

		// Adds the landscape qualifier. Recreate then builds a new activity, which must take over
		// the open dialog with the same text.
		RuntimeEnvironment.setQualifiers("+land");
		controller.recreate();
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertSame(controller.get(), dialog.getOwnerActivity());
		assertTrue(dialog.isShowing());
		assertEquals(title, host.dialogText(R.id.title_text));
		assertEquals(shoutcast, host.dialogText(R.id.shoutcast_text));
	}

	@Test
	public void assetTrackInfoShowsItsTags() throws Exception {
		// Registered before open so the metadata retriever shadow hands these tags out for the
		// asset source.
		addMetadata(toDataSource("asset"), METADATA_KEY_ARTIST, "Radio Server");
		addMetadata(toDataSource("asset"), METADATA_KEY_ALBUM, "Tests");
		addMetadata(toDataSource("asset"), METADATA_KEY_YEAR, "2024");
		open();
		host.trackInfo(4);
		assertEquals("Tone", host.dialogText(R.id.title_text));
		assertEquals("Short tone", host.dialogText(R.id.description_text));
		assertEquals("Radio Server", host.dialogText(R.id.artist_text));
		assertEquals("Tests", host.dialogText(R.id.album_text));
		assertEquals("2024", host.dialogText(R.id.year_text));

		// recreated while the lookup runs, before the list is back
		ShadowDialog.getLatestDialog().dismiss();
		// No assertion follows: the test passes if the recreate, with the lookup still pending,
		// throws nothing.
		host.longPress(4, R.string.audio_context_menu_track_info);
		controller.recreate();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aStatusPageThatIsNotThereShowsTheTitleAndIsNotAskedAgain() throws Exception {
		open();
		// Port 18000 is freed so that this server can answer every request with a 404 and count
		// them.
		RadioServer.stop();
		AtomicInteger asked = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18000), 0);
		server.createContext("/", exchange -> {
			asked.incrementAndGet();
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try {
			// Two rounds are run, and the count stays at 1, so the second dialog shows the title
			// without asking again. dialogText gives null for the status text.
			for (int i = 0; i < 2; i++) {
				Dialog dialog = host.trackInfo(0);
				assertEquals("Radio Server Stream 1", host.dialogText(R.id.title_text));
				assertEquals(null, host.dialogText(R.id.shoutcast_text));
				assertEquals(1, asked.get());
				dialog.dismiss();
			}
		} finally {
			// Stopped in finally so the port is freed even when an assertion fails.
			server.stop(0);
		}
	}
}
