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
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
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
		host.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 5);
	}

	private RecyclerView list() {
		return (RecyclerView) page.findViewById(R.id.recycler);
	}

	private View row(int position) {
		RecyclerView list = list();
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private MenuItem option(int id) {
		return ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	private void choose(int position, int titleRes) {
		ContextMenuBuilder menu = new ContextMenuBuilder(page);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(page.getString(titleRes)))
				page.onContextItemSelected(menu.getItem(i));
	}

	private boolean visible(int id) {
		return page.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String text(int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/** Long-press → Track info on a row, then the text of the info dialog's view id, or null when that part is hidden. */
	private String trackInfo(int position, int id) throws Exception {
		ShadowDialog.reset();
		choose(position, R.string.audio_context_menu_track_info);
		host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
				&& ShadowDialog.getLatestDialog().isShowing());
		return dialogText(id);
	}

	private String dialogText(int id) {
		TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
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
		row(0).performClick();
		host.await(() -> host.audio.get().isPlaying() && visible(R.id.pause));
		assertFalse(visible(R.id.play));
		assertEquals("Radio Server Stream 1", text(R.id.track_title));
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(text(R.id.time_current), text(R.id.time_current).matches("0:0[1-3]"));

		page.findViewById(R.id.pause).performClick();
		host.await(() -> host.audio.get().isPaused() && visible(R.id.play));
		page.findViewById(R.id.play).performClick();
		host.await(() -> host.audio.get().isPlaying() && visible(R.id.pause));
		page.findViewById(R.id.stop).performClick();
		host.await(() -> host.audio.get().isStopped() && visible(R.id.play));

		row(1).performClick();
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
		page.onOptionsItemSelected(option(R.id.refresh));
		assertNotNull(MenuItemCompat.getActionView(option(R.id.refresh)));
		host.await(() -> MenuItemCompat.getActionView(option(R.id.refresh)) == null);
		assertTrue(host.actions().contains("Radio68565.PlaylistManager.action.EXPAND"));
		assertEquals(5, list().getAdapter().getItemCount());
	}

	@Test
	public void shuffleAndRepeatSetTheServiceModes() throws Exception {
		open();
		row(0).performClick();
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
		row(0).performClick();
		host.await(() -> host.audio.get().isPlaying());
		page.onOptionsItemSelected(option(R.id.share));
		Intent sent = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Radio Server Stream 1 http://localhost:18000/stream", sent.getStringExtra(Intent.EXTRA_TEXT));

		choose(3, R.string.audio_context_menu_share);
		sent = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Track http://localhost:18000/files/track.wav", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTheStatusPageAndSurvivesRotation() throws Exception {
		open();
		String shoutcast = trackInfo(0, R.id.shoutcast_text);
		String title = dialogText(R.id.title_text);
		assertTrue(title, title.startsWith("Radio Server Stream 1") && title.endsWith(RadioServer.TITLE));
		assertTrue(shoutcast, shoutcast.startsWith("Online") && shoutcast.endsWith("Bitrate: 64 kbps"));

		controller.recreate();
		page = controller.get();
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, dialogText(R.id.title_text));
		assertEquals(shoutcast, dialogText(R.id.shoutcast_text));
	}

	@Test
	public void assetTrackInfoShowsItsTags() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(toDataSource("asset"), METADATA_KEY_ARTIST, "Radio Server");
		ShadowMediaMetadataRetriever.addMetadata(toDataSource("asset"), METADATA_KEY_ALBUM, "Tests");
		ShadowMediaMetadataRetriever.addMetadata(toDataSource("asset"), METADATA_KEY_YEAR, "2024");
		open();
		assertEquals("Tone", trackInfo(4, R.id.title_text));
		assertEquals("Radio Server", dialogText(R.id.artist_text));
		assertEquals("Tests", dialogText(R.id.album_text));
		assertEquals("2024", dialogText(R.id.year_text));
	}

	@Test
	public void aServerWithoutStatusPageGivesTheTitleOnlyAndIsNotAskedAgain() throws Exception {
		open();
		RadioServer.stop();
		HttpServer noStatusPage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18000), 0);
		noStatusPage.start();
		try {
			assertEquals("Live stream", trackInfo(2, R.id.title_text));
			assertEquals(null, dialogText(R.id.shoutcast_text));
		} finally {
			noStatusPage.stop(0);
		}
		RadioServer.start(18000);
		assertEquals("Live stream", trackInfo(2, R.id.title_text));
		assertEquals(null, dialogText(R.id.shoutcast_text));
	}
}
