package com.mivorio.dev137436.app218347;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.MenuItemCompat;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class Radio68565Test {
	@Rule
	public final PageTestSupport host = new PageTestSupport();

	private ActivityController<Radio68565> controller;
	private Radio68565 page;

	private void open() throws Exception {
		host.media(60000, "http://localhost:18000/stream", "http://localhost:18000/stream2", "asset");
		controller = host.open(Radio68565.class);
		page = controller.get();
		host.awaitList();
	}

	@Test
	public void expandsOnFirstStartAndLoadsTheSavedListOnRestart() throws Exception {
		open();
		// nothing saved yet: LOAD finds no file, then the page expands the list
		List<String> actions = host.actions();
		assertTrue(actions.toString(), actions.indexOf("Radio68565.PlaylistManager.action.LOAD") >= 0
				&& actions.indexOf("Radio68565.PlaylistManager.action.LOAD") < actions.indexOf("Radio68565.PlaylistManager.action.EXPAND"));
		assertTrue(host.app.getFileStreamPath("Radio68565_playlist.json").exists());
		controller.pause().stop().destroy();
		host.started.clear();
		open();
		assertTrue(host.actions().contains("Radio68565.PlaylistManager.action.LOAD"));
		assertFalse(host.actions().contains("Radio68565.PlaylistManager.action.EXPAND"));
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
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void controlButtonsShowTheirWholeWordOnTheBar() throws Exception {
		open();
		View bar = page.findViewById(R.id.music_controls);
		int barColor = ((ColorDrawable) bar.getBackground()).getColor();
		Bitmap drawn = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(drawn));
		for (int id : new int[] {R.id.play, R.id.stop}) {
			ImageView button = (ImageView) page.findViewById(id);
			assertTrue(button.getDrawable().getIntrinsicWidth() <= button.getWidth());
			// the word is cut out of the shape: in the middle of the button the bar shows through it
			int barPixels = 0;
			for (int x = button.getLeft() + button.getWidth() / 4; x < button.getRight() - button.getWidth() / 4; x++)
				if (drawn.getPixel(x, (button.getTop() + button.getBottom()) / 2) == barColor)
					barPixels++;
			assertTrue(barPixels > 0);
		}
	}

	@Test
	public void refreshReExpandsWithTheSpinner() throws Exception {
		open();
		host.started.clear();
		page.onOptionsItemSelected(host.option(R.id.refresh));
		assertNotNull(MenuItemCompat.getActionView(host.option(R.id.refresh)));
		host.await(() -> MenuItemCompat.getActionView(host.option(R.id.refresh)) == null);
		assertTrue(host.actions().contains("Radio68565.PlaylistManager.action.EXPAND"));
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
		assertEquals("Listening to Radio Server Stream 1 http://localhost:18000/stream", sent.getStringExtra(Intent.EXTRA_TEXT));

		host.longPress(3, R.string.audio_context_menu_share);
		sent = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Track http://localhost:18000/files/track.wav", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTheStatusPageAndSurvivesRotation() throws Exception {
		open();
		host.trackInfo(0);
		String shoutcast = host.dialogText(R.id.shoutcast_text);
		String title = host.dialogText(R.id.title_text);
		assertTrue(title, title.startsWith("Radio Server Stream 1") && title.endsWith(RadioServer.TITLE));
		assertTrue(shoutcast, shoutcast.startsWith("Online") && shoutcast.endsWith("Bitrate: 64 kbps"));

		controller.recreate();
		page = controller.get();
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, host.dialogText(R.id.title_text));
		assertEquals(shoutcast, host.dialogText(R.id.shoutcast_text));
	}

	@Test
	public void assetTrackInfoShowsItsTags() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(toDataSource("asset"), METADATA_KEY_ARTIST, "Radio Server");
		ShadowMediaMetadataRetriever.addMetadata(toDataSource("asset"), METADATA_KEY_ALBUM, "Tests");
		ShadowMediaMetadataRetriever.addMetadata(toDataSource("asset"), METADATA_KEY_YEAR, "2024");
		open();
		host.trackInfo(4);
		assertEquals("Tone", host.dialogText(R.id.title_text));
		assertEquals("Radio Server", host.dialogText(R.id.artist_text));
		assertEquals("Tests", host.dialogText(R.id.album_text));
		assertEquals("2024", host.dialogText(R.id.year_text));
	}

	@Test
	public void aServerWithoutStatusPageGivesTheTitleOnlyAndIsNotAskedAgain() throws Exception {
		open();
		RadioServer.stop();
		HttpServer noStatusPage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18000), 0);
		noStatusPage.start();
		try {
			host.trackInfo(2);
			assertEquals("Live stream", host.dialogText(R.id.title_text));
			assertEquals(null, host.dialogText(R.id.shoutcast_text));
		} finally {
			noStatusPage.stop(0);
		}
		RadioServer.start(18000);
		host.trackInfo(2);
		assertEquals("Live stream", host.dialogText(R.id.title_text));
		assertEquals(null, host.dialogText(R.id.shoutcast_text));
	}
}
