package com.mivorio.dev137436.app218347;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class Radio22273Test {
	@Rule
	public final PageTestSupport host = new PageTestSupport();

	private ActivityController<Radio22273> controller;
	private Radio22273 page;

	private void open() throws Exception {
		host.media(60000, "http://localhost:18000/stream", "http://localhost:18000/stream2", "asset");
		controller = host.open(Radio22273.class);
		page = controller.get();
		host.awaitList();
	}

	@Test
	public void expandsOnFirstStartAndLoadsTheSavedListOnRestart() throws Exception {
		open();
		assertTrue(host.actions().contains("Radio22273.PlaylistManager.action.EXPAND"));
		assertTrue(host.app.getFileStreamPath("Radio22273_playlist.json").exists());
		controller.pause().stop().destroy();
		host.started.clear();
		open();
		assertTrue(host.actions().contains("Radio22273.PlaylistManager.action.LOAD"));
		assertFalse(host.actions().contains("Radio22273.PlaylistManager.action.EXPAND"));
	}

	@Test
	public void playsPausesAndStopsFromTheButtonsAndTheMenu() throws Exception {
		open();
		host.row(0).performClick();
		host.await(() -> host.audio.get().isPlaying() && host.visible(R.id.pause));
		assertFalse(host.visible(R.id.play));
		assertEquals("Radio Server Stream 1", host.text(R.id.track_title));
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(host.text(R.id.time_current), host.text(R.id.time_current).matches("0:0[1-3]"));

		page.findViewById(R.id.pause).performClick();
		host.await(() -> host.audio.get().isPaused() && host.visible(R.id.play));
		page.findViewById(R.id.play).performClick();
		host.await(() -> host.audio.get().isPlaying() && host.visible(R.id.pause));
		page.findViewById(R.id.stop).performClick();
		host.await(() -> host.audio.get().isStopped() && host.visible(R.id.play));

		host.row(1).performClick();
		host.await(() -> host.audio.get().isPlaying());
		page.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.await(() -> host.audio.get().isStopped());
	}

	@Test
	public void refreshReExpandsWithTheSpinner() throws Exception {
		open();
		host.started.clear();
		page.onOptionsItemSelected(host.option(R.id.refresh));
		assertNotNull(MenuItemCompat.getActionView(host.option(R.id.refresh)));
		host.await(() -> MenuItemCompat.getActionView(host.option(R.id.refresh)) == null);
		assertTrue(host.actions().contains("Radio22273.PlaylistManager.action.EXPAND"));
		assertEquals(5, host.list().getAdapter().getItemCount());
	}

	@Test
	public void shuffleAndRepeatSetTheServiceModes() throws Exception {
		open();
		host.row(0).performClick();
		host.await(() -> host.audio.get().isPlaying());
		page.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.get().getShuffleMode());
		page.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.get().getShuffleMode());
		page.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.get().getPlaylist().repeatMode);
		page.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getPlaylist().repeatMode);
		page.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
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
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Radio Server Stream 1"));

		host.longPress(3, R.string.audio_context_menu_share);
		sent = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Track"));
	}

	@Test
	public void trackInfoShowsTheStatusPageAndSurvivesRotation() throws Exception {
		open();
		host.trackInfo(0);
		String shoutcast = host.dialogText(R.id.shoutcast_text);
		assertTrue(host.dialogText(R.id.title_text).endsWith(RadioServer.TITLE));
		assertTrue(shoutcast, shoutcast.startsWith("Online") && shoutcast.endsWith("Bitrate: 64 kbps"));

		String title = host.dialogText(R.id.title_text);
		controller.recreate();
		page = controller.get();
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertSame(page, dialog.getOwnerActivity());
		assertTrue(dialog.isShowing());
		assertEquals(title, host.dialogText(R.id.title_text));
		assertEquals(shoutcast, host.dialogText(R.id.shoutcast_text));
	}

	@Test
	public void assetTrackInfoIsTitleOnlyAndAFailedStatusPageIsNotAskedAgain() throws Exception {
		open();
		host.trackInfo(4);
		assertEquals("Tone", host.dialogText(R.id.title_text));
		ShadowDialog.getLatestDialog().dismiss();

		RadioServer.stop();
		host.trackInfo(2);
		assertEquals(null, host.dialogText(R.id.shoutcast_text));
		ShadowDialog.getLatestDialog().dismiss();

		RadioServer.start(18000);
		host.trackInfo(2);
		assertEquals(null, host.dialogText(R.id.shoutcast_text));
	}
}
