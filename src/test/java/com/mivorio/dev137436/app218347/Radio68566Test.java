package com.mivorio.dev137436.app218347;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class Radio68566Test {
	private static final String STREAM = "http://localhost:18000/stream";
	private static final String EXPAND = "Radio68566.PlaylistManager.action.EXPAND";

	@Rule
	public final PageTestSupport host = new PageTestSupport();
	private ActivityController<Radio68566> controller;
	private Radio68566 page;

	private void open() throws Exception {
		controller = host.open(Radio68566.class);
		awaitList();
	}

	private void awaitList() throws Exception {
		page = controller.get();
		host.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 5);
	}

	private RecyclerView list() {
		return (RecyclerView) page.findViewById(R.id.recycler);
	}

	private View row(int position) {
		list().scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idle();
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View parent, int id) {
		View view = parent.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "(hidden)";
	}

	private boolean shown(int id) {
		return page.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private Menu menu() {
		return ((Toolbar) page.findViewById(R.id.toolbar)).getMenu();
	}

	private void longPress(int position, int item) {
		row(position).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (((MenuItem) items.getItem(i)).getTitle().equals(page.getString(item)))
				shadowOf(menu).clickOnItem(i);
	}

	/** Long-press → Track info; the view of the info dialog once it shows. */
	private View trackInfo(int position) throws Exception {
		longPress(position, R.string.audio_context_menu_track_info);
		host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test
	public void firstStartExpandsTheListAndARestartLoadsTheSavedOne() throws Exception {
		open();
		assertEquals("Radio Server Stream 1", text(row(0), R.id.row_title));
		assertEquals("Tone", text(row(4), R.id.row_title));
		assertEquals(1, Collections.frequency(host.actions(), EXPAND));
		host.await(() -> page.getFileStreamPath("Radio68566_playlist.json").exists());

		controller.pause().stop().destroy();
		RadioServer.stop();
		host.started.clear();
		open();
		assertEquals("Radio Server Stream 2", text(row(1), R.id.row_title));
		assertFalse(host.actions().contains(EXPAND));
	}

	@Test
	public void tapPlaysAndButtonsAndMenuPauseResumeAndStop() throws Exception {
		host.media(60000, STREAM);
		open();
		row(0).performClick();
		host.await(() -> shown(R.id.pause));
		assertFalse(shown(R.id.play));
		assertEquals("Radio Server Stream 1", text(page.getWindow().getDecorView(), R.id.track_title));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals("0:02", text(page.getWindow().getDecorView(), R.id.time_current));

		page.findViewById(R.id.pause).performClick();
		host.await(() -> shown(R.id.play) && host.audio.get().isPaused());
		page.findViewById(R.id.play).performClick();
		host.await(() -> shown(R.id.pause));
		page.findViewById(R.id.stop).performClick();
		host.await(() -> shown(R.id.play) && host.audio.get().isStopped());
		page.findViewById(R.id.play).performClick();
		host.await(() -> shown(R.id.pause));
		menu().performIdentifierAction(R.id.stop, 0);
		host.await(() -> shown(R.id.play) && host.audio.get().isStopped());
	}

	@Test
	public void refreshExpandsWithTheSpinnerAndTheMenuSetsTheServiceModes() throws Exception {
		open();
		menu().performIdentifierAction(R.id.refresh, 0);
		assertNotNull(MenuItemCompat.getActionView(menu().findItem(R.id.refresh)));
		host.await(() -> MenuItemCompat.getActionView(menu().findItem(R.id.refresh)) == null);
		assertEquals(2, Collections.frequency(host.actions(), EXPAND));

		AudioService service = host.audio.get();
		menu().performIdentifierAction(R.id.shuffle_mode_on, 0);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		menu().performIdentifierAction(R.id.shuffle_mode_off, 0);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		menu().performIdentifierAction(R.id.repeat_mode_single, 0);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
		menu().performIdentifierAction(R.id.repeat_mode_all, 0);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
		menu().performIdentifierAction(R.id.repeat_mode_off, 0);
		assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
	}

	@Test
	public void shareSendsWhatIsPlayingOrTheLongPressedStation() throws Exception {
		host.media(60000, STREAM);
		open();
		row(0).performClick();
		host.await(() -> shown(R.id.pause));
		menu().performIdentifierAction(R.id.share, 0);
		Intent send = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Radio Server Stream 1 " + STREAM, send.getStringExtra(Intent.EXTRA_TEXT));

		longPress(1, R.string.audio_context_menu_share);
		assertEquals("Listening to Radio Server Stream 2 " + STREAM + "2", shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTheStreamStatusAndTheAssetTagsAndSurvivesRotation() throws Exception {
		addMetadata(toDataSource("asset"), METADATA_KEY_ARTIST, "Radio Server");
		addMetadata(toDataSource("asset"), METADATA_KEY_YEAR, "2024");
		open();
		View info = trackInfo(0);
		String title = "Radio Server Stream 1\n\n" + RadioServer.TITLE;
		assertEquals(title, text(info, R.id.title_text));
		String status = text(info, R.id.shoutcast_text);
		assertTrue(status, status.endsWith(page.getString(R.string.metadata_bitrate, RadioServer.BITRATE)));

		RuntimeEnvironment.setQualifiers("+land");
		controller.recreate();
		awaitList();
		Dialog restored = ShadowDialog.getLatestDialog();
		assertTrue(restored.isShowing());
		info = restored.getWindow().getDecorView();
		assertEquals(title, text(info, R.id.title_text));
		assertEquals(status, text(info, R.id.shoutcast_text));
		restored.dismiss();

		info = trackInfo(4);
		assertEquals("Tone", text(info, R.id.title_text));
		assertEquals("Radio Server", text(info, R.id.artist_text));
		assertEquals("2024", text(info, R.id.year_text));
		assertEquals("(hidden)", text(info, R.id.shoutcast_text));
	}

	@Test
	public void failedStreamLookupShowsTheTitleOnlyAndIsNotAskedAgain() throws Exception {
		open();
		RadioServer.stop();
		AtomicInteger asked = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18000), 0);
		server.createContext("/", exchange -> {
			asked.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try {
			View info = trackInfo(0);
			assertEquals("Radio Server Stream 1", text(info, R.id.title_text));
			assertEquals("(hidden)", text(info, R.id.shoutcast_text));
			ShadowDialog.getLatestDialog().dismiss();
			info = trackInfo(0);
			assertEquals("Radio Server Stream 1", text(info, R.id.title_text));
			assertEquals(1, asked.get());
		} finally {
			server.stop(0);
		}
	}
}
