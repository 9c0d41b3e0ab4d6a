package com.mivorio.dev137436.app218347;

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

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;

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
		page = controller.get();
		host.awaitList();
	}

	@Test
	public void firstStartExpandsTheListAndARestartLoadsTheSavedOne() throws Exception {
		open();
		assertEquals("Radio Server Stream 1", host.text(host.row(0), R.id.row_title));
		assertEquals("Tone", host.text(host.row(4), R.id.row_title));
		assertEquals(1, Collections.frequency(host.actions(), EXPAND));
		host.await(() -> page.getFileStreamPath("Radio68566_playlist.json").exists());

		controller.pause().stop().destroy();
		RadioServer.stop();
		host.started.clear();
		open();
		assertEquals("Radio Server Stream 2", host.text(host.row(1), R.id.row_title));
		assertFalse(host.actions().contains(EXPAND));
	}

	@Test
	public void tapPlaysAndButtonsAndMenuPauseResumeAndStop() throws Exception {
		host.media(60000, STREAM);
		open();
		host.row(0).performClick();
		host.await(() -> host.visible(R.id.pause));
		assertFalse(host.visible(R.id.play));
		assertEquals("Radio Server Stream 1", host.text(R.id.track_title));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals("0:02", host.text(R.id.time_current));

		page.findViewById(R.id.pause).performClick();
		host.await(() -> host.visible(R.id.play) && host.audio.get().isPaused());
		page.findViewById(R.id.play).performClick();
		host.await(() -> host.visible(R.id.pause));
		page.findViewById(R.id.stop).performClick();
		host.await(() -> host.visible(R.id.play) && host.audio.get().isStopped());
		page.findViewById(R.id.play).performClick();
		host.await(() -> host.visible(R.id.pause));
		host.select(R.id.stop);
		host.await(() -> host.visible(R.id.play) && host.audio.get().isStopped());
	}

	@Test
	public void refreshExpandsWithTheSpinnerAndTheMenuSetsTheServiceModes() throws Exception {
		open();
		host.select(R.id.refresh);
		assertNotNull(MenuItemCompat.getActionView(host.option(R.id.refresh)));
		host.await(() -> MenuItemCompat.getActionView(host.option(R.id.refresh)) == null);
		assertEquals(2, Collections.frequency(host.actions(), EXPAND));

		AudioService service = host.audio.get();
		host.select(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		host.select(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		host.select(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
		host.select(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
		host.select(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
	}

	@Test
	public void shareSendsWhatIsPlayingOrTheLongPressedStation() throws Exception {
		host.media(60000, STREAM);
		open();
		host.row(0).performClick();
		host.await(() -> host.visible(R.id.pause));
		host.select(R.id.share);
		Intent send = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Radio Server Stream 1 " + STREAM, send.getStringExtra(Intent.EXTRA_TEXT));

		host.longPress(1, R.string.audio_context_menu_share);
		assertEquals("Listening to Radio Server Stream 2 " + STREAM + "2", shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTheStreamStatusAndTheAssetTagsAndSurvivesRotation() throws Exception {
		addMetadata(toDataSource("asset"), METADATA_KEY_ARTIST, "Radio Server");
		addMetadata(toDataSource("asset"), METADATA_KEY_YEAR, "2024");
		open();
		host.trackInfo(0);
		String title = "Radio Server Stream 1\n\n" + RadioServer.TITLE;
		assertEquals(title, host.dialogText(R.id.title_text));
		String status = host.dialogText(R.id.shoutcast_text);
		assertTrue(status, status.endsWith(page.getString(R.string.metadata_bitrate, RadioServer.BITRATE)));

		RuntimeEnvironment.setQualifiers("+land");
		controller.recreate();
		page = controller.get();
		host.awaitList();
		Dialog restored = ShadowDialog.getLatestDialog();
		assertSame(controller.get(), restored.getOwnerActivity());
		assertTrue(restored.isShowing());
		assertEquals(title, host.dialogText(R.id.title_text));
		assertEquals(status, host.dialogText(R.id.shoutcast_text));
		restored.dismiss();

		host.trackInfo(4);
		assertEquals("Tone", host.dialogText(R.id.title_text));
		assertEquals("Radio Server", host.dialogText(R.id.artist_text));
		assertEquals("2024", host.dialogText(R.id.year_text));
		assertEquals(null, host.dialogText(R.id.shoutcast_text));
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
			host.trackInfo(0);
			assertEquals("Radio Server Stream 1", host.dialogText(R.id.title_text));
			assertEquals(null, host.dialogText(R.id.shoutcast_text));
			ShadowDialog.getLatestDialog().dismiss();
			host.trackInfo(0);
			assertEquals("Radio Server Stream 1", host.dialogText(R.id.title_text));
			assertEquals(1, asked.get());
		} finally {
			server.stop(0);
		}
	}
}
