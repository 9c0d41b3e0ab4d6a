package com.mivorio.dev137436.app218347;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class Radio68567Test {
	@Rule
	public final PageTestSupport host = new PageTestSupport();

	private ActivityController<Radio68567> controller;
	private Radio68567 page;

	private void open() throws Exception {
		host.media(60000, "http://localhost:18000/stream", "http://localhost:18000/stream2",
				"http://localhost:18000/files/track.wav", "asset");
		controller = host.open(Radio68567.class);
		page = controller.get();
		host.awaitList();
	}

	@Test
	public void expandsOnFirstStartAndLoadsTheSavedListOnRestart() throws Exception {
		open();
		assertTrue(host.actions().contains("Radio68567.PlaylistManager.action.EXPAND"));
		assertEquals("Radio Server Stream 1", ((PlaylistAdapter) host.list().getAdapter()).getItem(0).title);
		controller.pause().stop().destroy();
		host.started.clear();
		open();
		assertTrue(host.actions().contains("Radio68567.PlaylistManager.action.LOAD"));
		assertFalse(host.actions().contains("Radio68567.PlaylistManager.action.EXPAND"));
	}

	@Test
	public void playsPausesAndStopsFromTheButtonsAndTheMenu() throws Exception {
		open();
		host.row(0).performClick();
		host.await(() -> host.audio.get().isPlaying() && host.visible(R.id.pause));
		assertFalse(host.visible(R.id.play));
		assertEquals("Radio Server Stream 1", host.text(R.id.track_title));
		ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
		assertEquals("0:03", host.text(R.id.time_current));

		page.findViewById(R.id.pause).performClick();
		host.await(() -> host.audio.get().isPaused() && host.visible(R.id.play));
		page.findViewById(R.id.play).performClick();
		host.await(() -> host.audio.get().isPlaying() && host.visible(R.id.pause));
		page.findViewById(R.id.stop).performClick();
		host.await(() -> host.audio.get().isStopped() && host.visible(R.id.play));
		host.row(1).performClick();
		host.await(() -> host.audio.get().isPlaying());
		page.onOptionsItemSelected(host.option(R.id.stop));
		host.await(() -> host.audio.get().isStopped());
	}

	@Test
	public void refreshReExpandsWithTheSpinner() throws Exception {
		open();
		host.started.clear();
		page.onOptionsItemSelected(host.option(R.id.refresh));
		assertNotNull(MenuItemCompat.getActionView(host.option(R.id.refresh)));
		host.await(() -> MenuItemCompat.getActionView(host.option(R.id.refresh)) == null);
		assertTrue(host.actions().contains("Radio68567.PlaylistManager.action.EXPAND"));
		assertEquals(5, host.list().getAdapter().getItemCount());
	}

	@Test
	public void shuffleAndRepeatSetTheServiceModes() throws Exception {
		open();
		host.row(0).performClick();
		host.await(() -> host.audio.get().isPlaying());
		page.onOptionsItemSelected(host.option(R.id.shuffle_mode_on));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.get().getShuffleMode());
		page.onOptionsItemSelected(host.option(R.id.repeat_mode_single));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.get().getPlaylist().repeatMode);
		page.onOptionsItemSelected(host.option(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getPlaylist().repeatMode);
		page.onOptionsItemSelected(host.option(R.id.shuffle_mode_off));
		page.onOptionsItemSelected(host.option(R.id.repeat_mode_off));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.get().getShuffleMode());
		assertEquals(Playlist.RepeatMode.OFF, host.audio.get().getPlaylist().repeatMode);
	}

	@Test
	public void sharesWhatIsPlayingFromTheMenuAndTheRow() throws Exception {
		open();
		host.row(0).performClick();
		host.await(() -> host.audio.get().isPlaying());
		page.onOptionsItemSelected(host.option(R.id.share));
		Intent sent = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Radio Server Stream 1 http://localhost:18000/stream", sent.getStringExtra(Intent.EXTRA_TEXT));
		host.longPress(3, R.string.audio_context_menu_share);
		sent = shadowOf(page).getNextStartedActivity();
		assertEquals("Listening to Track http://localhost:18000/files/track.wav", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void streamTrackInfoShowsTheStatusPageAndSurvivesRotation() throws Exception {
		open();
		host.trackInfo(0);
		String shoutcast = host.dialogText(R.id.shoutcast_text);
		assertTrue(shoutcast, shoutcast.contains("64"));
		assertTrue(host.dialogText(R.id.title_text).endsWith(RadioServer.TITLE));

		controller.recreate();
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertSame(controller.get(), dialog.getOwnerActivity());
		assertTrue(dialog.isShowing());
		assertTrue(host.dialogText(R.id.title_text).endsWith(RadioServer.TITLE));
		assertEquals(shoutcast, host.dialogText(R.id.shoutcast_text));
	}

	@Test
	public void assetTrackInfoShowsItsTags() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(toDataSource("asset"), METADATA_KEY_ARTIST, "Radio Server");
		open();
		host.trackInfo(4);
		assertEquals("Tone", host.dialogText(R.id.title_text));
		assertEquals("Radio Server", host.dialogText(R.id.artist_text));
	}

	@Test
	public void aStatusPageRefusedOnceIsNotAskedAgain() throws Exception {
		open();
		RadioServer.stop();
		HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18000), 0);
		refusing.start();
		try {
			host.trackInfo(0);
			assertEquals("Radio Server Stream 1", host.dialogText(R.id.title_text));
			assertEquals(null, host.dialogText(R.id.shoutcast_text));
		} finally {
			refusing.stop(0);
		}
		RadioServer.start(18000);
		host.trackInfo(0);
		assertEquals(null, host.dialogText(R.id.shoutcast_text));
	}

	@Test
	public void downloadAndPlayNamesThePlaylistTheServiceHolds() throws Exception {
		open();
		RoboMenuItem downloadAndPlay = new RoboMenuItem(3);
		downloadAndPlay.setGroupId(11);
		page.onContextItemSelected(downloadAndPlay);
		host.deliver();
		Intent download = host.started.get(host.started.size() - 1);
		assertEquals(PageTestSupport.PKG + "AudioCache.action.DOWNLOAD", download.getAction());
		host.started.clear();
		// the cache service fires this once the file is downloaded
		((PendingIntent) download.getParcelableExtra(PageTestSupport.PKG + "extra.AUTOPLAY_INTENT")).send();
		host.await(() -> host.audio.get().isPlaying());
		assertEquals("Track", host.audio.get().getNowPlayingText());
		assertFalse(host.actions().contains("Radio68567.PlaylistManager.action.LOAD"));
	}
}
