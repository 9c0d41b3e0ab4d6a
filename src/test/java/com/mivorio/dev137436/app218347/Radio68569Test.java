package com.mivorio.dev137436.app218347;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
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
public class Radio68569Test {
	private static final String STREAM = "http://localhost:18000/stream";
	private static final String EXPAND = "Radio68569.PlaylistManager.action.EXPAND";

	@Rule
	public final PageTestSupport host = new PageTestSupport();
	private ActivityController<Radio68569> controller;
	private Radio68569 page;

	private void open() throws Exception {
		controller = host.open(Radio68569.class);
		awaitList();
	}

	private void awaitList() throws Exception {
		page = controller.get();
		host.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 5);
	}

	private RecyclerView list() {
		return (RecyclerView) page.findViewById(R.id.recycler);
	}

	private String titles() {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < 5; i++)
			titles.append(((TextView) row(i).findViewById(R.id.row_title)).getText()).append(';');
		return titles.toString();
	}

	private View row(int position) {
		list().scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idle();
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(Object parent, int id) {
		View view = parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((android.app.Activity) parent).findViewById(id);
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "(hidden)";
	}

	private boolean shown(int id) {
		return page.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private MenuItem menu(int id) {
		return ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	private void select(int id) {
		((Toolbar) page.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
	}

	private void longPress(int position, int item) {
		row(position).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (((MenuItem) items.getItem(i)).getTitle().equals(page.getString(item)))
				shadowOf(menu).clickOnItem(i);
	}

	/** Long-press → Track info, then the info dialog once it shows. */
	private Dialog trackInfo(int position) throws Exception {
		longPress(position, R.string.audio_context_menu_track_info);
		host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void firstStartExpandsTheListAndARestartLoadsItFromTheSavedFile() throws Exception {
		open();
		String expanded = "Radio Server Stream 1;Radio Server Stream 2;Live stream;Track;Tone;";
		assertEquals(expanded, titles());
		assertEquals(1, Collections.frequency(host.actions(), EXPAND));
		host.await(() -> page.getFileStreamPath("Radio68569_playlist.json").exists());

		controller.pause().stop().destroy();
		RadioServer.stop();
		host.started.clear();
		open();
		assertEquals(expanded, titles());
		assertFalse(host.actions().contains(EXPAND));
	}

	@Test
	public void tapPlaysAndTheButtonsAndMenuPauseResumeAndStop() throws Exception {
		host.media(60000, STREAM);
		open();
		row(0).performClick();
		host.await(() -> shown(R.id.pause));
		assertFalse(shown(R.id.play));
		assertEquals("Radio Server Stream 1", text(page, R.id.track_title));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals("0:02", ((TextView) page.findViewById(R.id.time_current)).getText().toString());

		page.findViewById(R.id.pause).performClick();
		host.await(() -> shown(R.id.play) && host.audio.get().isPaused());
		page.findViewById(R.id.play).performClick();
		host.await(() -> shown(R.id.pause));
		page.findViewById(R.id.stop).performClick();
		host.await(() -> shown(R.id.play) && host.audio.get().isStopped());
		page.findViewById(R.id.play).performClick();
		host.await(() -> shown(R.id.pause));
		select(R.id.stop);
		host.await(() -> shown(R.id.play) && host.audio.get().isStopped());
	}

	@Test
	public void refreshExpandsAgainWithTheSpinnerAndTheMenuSetsTheServiceModes() throws Exception {
		open();
		select(R.id.refresh);
		assertNotNull(MenuItemCompat.getActionView(menu(R.id.refresh)));
		host.await(() -> MenuItemCompat.getActionView(menu(R.id.refresh)) == null);
		assertEquals(2, Collections.frequency(host.actions(), EXPAND));

		AudioService service = host.audio.get();
		select(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		select(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		select(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
		select(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
		select(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
	}

	@Test
	public void shareSendsWhatIsPlayingOrTheLongPressedStation() throws Exception {
		host.media(60000, STREAM);
		open();
		row(0).performClick();
		host.await(() -> shown(R.id.pause));
		select(R.id.share);
		Intent send = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Radio Server Stream 1 " + STREAM, send.getStringExtra(Intent.EXTRA_TEXT));

		longPress(1, R.string.audio_context_menu_share);
		assertEquals("Listening to Radio Server Stream 2 " + STREAM + "2", shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTheStreamStatusAndTheAssetTagsAndSurvivesRotation() throws Exception {
		addMetadata(toDataSource("asset"), METADATA_KEY_TITLE, "Tone tag");
		addMetadata(toDataSource("asset"), METADATA_KEY_ARTIST, "Radio Server");
		open();
		Dialog info = trackInfo(0);
		String title = "Radio Server Stream 1\n\n" + RadioServer.TITLE;
		assertEquals(title, text(info, R.id.title_text));
		String status = text(info, R.id.shoutcast_text);
		assertEquals(page.getString(R.string.metadata_bitrate, RadioServer.BITRATE), status.substring(status.lastIndexOf('\n') + 1));

		RuntimeEnvironment.setQualifiers("+land");
		controller.recreate();
		awaitList();
		info = ShadowDialog.getLatestDialog();
		assertSame(page, info.getOwnerActivity());
		assertTrue(info.isShowing());
		assertEquals(title, text(info, R.id.title_text));
		assertEquals(status, text(info, R.id.shoutcast_text));
		info.dismiss();

		info = trackInfo(4);
		assertEquals("Tone", text(info, R.id.title_text));
		assertEquals("Radio Server", text(info, R.id.artist_text));
		assertEquals("(hidden)", text(info, R.id.shoutcast_text));
	}

	@Test
	public void failedStreamLookupShowsTheTitleOnlyAndIsNotAskedAgain() throws Exception {
		open();
		RadioServer.stop();
		final AtomicInteger asked = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18000), 0);
		server.createContext("/", exchange -> {
			asked.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try {
			Dialog info = trackInfo(0);
			assertEquals("Radio Server Stream 1", text(info, R.id.title_text));
			assertEquals("(hidden)", text(info, R.id.shoutcast_text));
			info.dismiss();
			info = trackInfo(0);
			assertEquals("Radio Server Stream 1", text(info, R.id.title_text));
			assertEquals(1, asked.get());
		} finally {
			server.stop(0);
		}
	}
}
