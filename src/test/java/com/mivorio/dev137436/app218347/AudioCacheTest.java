/*
 * Tests the cache and download services, AudioService playing a cached copy, and
 * SetRingtoneService against a local RadioServer on port 18000. setUp registers one local receiver
 * that records each heard action. await plays the system's part: it starts every service the app
 * asked for, holds back AudioService intents, and idles the main looper until a broadcast arrives.
 * Each test drives the services through intents or direct calls, then checks broadcasts, cache
 * state and files.
 */
package com.mivorio.dev137436.app218347;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Cut from each heard action, so entries read like AudioCache.broadcast.DOWNLOADED.
	 */
	private static final String P = "com.mivorio.dev137436.app218347.";
	/**
	 * Served by the RadioServer that setUp starts on port 18000; the tests expect 8044 bytes.
	 */
	private static final String TRACK = "http://localhost:18000/files/track.wav";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Intents for AudioService are collected here instead of being run, so tests can check what
	 * playback was asked for.
	 */
	private final List<Intent> toAudioService = new ArrayList<Intent>();
	/**
	 * One controller per service class name, created once and reused so later intents reach the
	 * same instance; all are destroyed in tearDown.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * Raised before each startCommand, so every start gets a new id.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		RadioServer.start(18000);
		IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.CANCELLED");
		filter.addAction(P + "SetRingtoneService.RINGTONE_SET");
		filter.addAction(P + "SetRingtoneService.ERROR");
		for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"})
			filter.addAction(P + "AudioCache.broadcast." + a);
		// CATEGORY_DEFAULT lets SetRingtoneService's replies match; intents without categories
		// still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// LocalBroadcastManager posts delivery to the main looper, so this runs when await
				// idles it.
				heard.add(intent.getAction().substring(P.length()));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		for (ServiceController<? extends Service> service : services.values())
			service.destroy();
		RadioServer.stop();
	}

	/** Runs the services the app starts, as the system would, until the broadcast is heard (null: for a while). */
	private void await(String broadcast) throws Exception {
		// At most 1000 rounds of about 10 ms each. With null it stops after 30 rounds, about 300
		// ms of sleep; otherwise it stops as soon as the broadcast is heard.
		for (int i = 0; i < 1000 && (broadcast == null ? i < 30 : !heard.contains(broadcast)); i++) {
			Intent next;
			// Each round starts every service the app requested since the previous round.
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				String name = next.getComponent().getClassName();
				if (name.equals(AudioService.class.getName())) {
					toAudioService.add(next);
					continue;
				}
				if (!services.containsKey(name))
					services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create());
				services.get(name).withIntent(next).startCommand(0, ++startId);
			}
			// Idling delivers posted broadcasts and callbacks; the sleep gives background download
			// threads time to run.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		if (broadcast != null)
			assertTrue(broadcast + " not in " + heard, heard.contains(broadcast));
	}

	/**
	 * Starts AudioCacheService with the action, the source URI and the autoplay flag, adding the
	 * PendingIntent only when one is given. await(null) lets the service be created so its
	 * instance can be returned.
	 */
	private AudioCacheService cache(String action, String uri, PendingIntent autoPlay) throws Exception {
		Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
		intent.putExtra(P + "extra.FROM_URI", uri);
		intent.putExtra(P + "extra.AUTOPLAY", autoPlay != null);
		if (autoPlay != null)
			intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoPlay);
		app.startService(intent);
		await(null);
		return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
	}

	@Test
	public void downloadIsCachedAndSurvivesSaveAndReload() throws Exception {
		AudioCacheService service = cache("DOWNLOAD", TRACK, null);
		await("AudioCache.broadcast.DOWNLOADED");
		assertTrue(heard.indexOf("AudioCache.broadcast.DOWNLOADING") < heard.indexOf("AudioCache.broadcast.DOWNLOADED"));
		File file = new File(service.getCachePath(TRACK));
		assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
		assertEquals(8044, file.length());

		// Saves to cache.json, registers it, and loads it into a fresh service under the key
		// reloaded, so the test checks that state and path survive.
		app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
				.putExtra(P + "extra.FILENAME", "cache.json"));
		await("AudioCache.broadcast.SAVED");
		AudioCacheService.registerCache("cache.json", null);
		services.put("reloaded", Robolectric.buildService(AudioCacheService.class).create());
		// onBind returns a ServiceBinder whose referent is cast to CacheBinding.
		CacheBinding reloaded = (CacheBinding) ((ServiceBinder) services.get("reloaded").get().onBind(null)).serviceReference.get();
		reloaded.setCurrentCache("cache.json");
		await("AudioCache.broadcast.LOADED");
		assertEquals(CacheItem.CacheState.DOWNLOADED, reloaded.getCacheItem(TRACK).state);
		assertEquals(file.getPath(), reloaded.getCachePath(TRACK));
		// A second DOWNLOAD of an already cached track; the first instance is then expected to
		// have left the foreground.
		cache("DOWNLOAD", TRACK, null);
		assertTrue(shadowOf(service).isForegroundStopped());

		// A change made while the previous cache's save runs is still saved afterwards.
		heard.clear();
		// Switching files starts the save of the previous cache; the short sleep lets the QUEUED
		// change arrive while that save runs.
		reloaded.setCurrentCache("other.json");
		Thread.sleep(5);
		reloaded.setState(TRACK, CacheItem.CacheState.QUEUED);
		await("AudioCache.broadcast.SAVED");
		heard.clear();
		// Sent straight to the reloaded controller. The test expects SAVED even with
		// ONLY_IF_CHANGED, so the QUEUED change must still count as unsaved here.
		services.get("reloaded").withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")
				.putExtra(P + "extra.ONLY_IF_CHANGED", true)).startCommand(0, ++startId);
		await("AudioCache.broadcast.SAVED");
	}

	@Test
	public void downloadWithAutoplaySendsThePlayIntentOnceTheFileIsThere() throws Exception {
		// Index 2 travels inside a PendingIntent with request code 7, so the checks below see
		// whether the service passed it on unchanged.
		Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 2);
		AudioCacheService service = cache("DOWNLOAD", TRACK, PendingIntent.getService(app, 7, play, 0));
		await("AudioCache.broadcast.DOWNLOADED");
		// Exactly one intent reached AudioService, where await captured it instead of running it.
		assertEquals(1, toAudioService.size());
		assertEquals(2, toAudioService.get(0).getIntExtra(P + "extra.TRACK_INDEX", -1));
		assertTrue(new File(service.getCachePath(TRACK)).exists());
	}

	@Test
	public void cancelStopsARunningDownloadAndReportsCancelledOnce() throws Exception {
		// The stream is still downloading when it is cancelled; the test then expects state
		// CANCELLED and no file.
		String stream = "http://localhost:18000/stream";
		AudioCacheService service = cache("DOWNLOAD", stream, null);
		await("AudioCache.broadcast.DOWNLOADING");
		service.cancelDownload(stream);
		await("FileDownloader.broadcast.CANCELLED");
		// Extra rounds leave time for a second CANCELLED, which the count of 1 rules out.
		await(null);
		assertEquals(1, Collections.frequency(heard, "FileDownloader.broadcast.CANCELLED"));
		assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(stream).state);
		assertFalse(new File(service.getCachePath(stream)).exists());

		cache("DOWNLOAD", stream, null);
		await("AudioCache.broadcast.DOWNLOADING");
		// The second run is cancelled through the FileDownloader service's own CANCEL action,
		// which brings the count to 2.
		app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
		await(null);
		assertEquals(2, Collections.frequency(heard, "FileDownloader.broadcast.CANCELLED"));
	}

	@Test
	public void deleteRemovesTheFileAndTheEntry() throws Exception {
		AudioCacheService service = cache("DOWNLOAD", TRACK, null);
		await("AudioCache.broadcast.DOWNLOADED");
		File file = new File(service.getCachePath(TRACK));
		cache("DELETE", TRACK, null);
		await("AudioCache.broadcast.DELETED");
		assertFalse(file.exists());
		assertFalse(service.isReady(TRACK));

		// The delete's result may arrive after the service is gone.
		heard.clear();
		cache("DOWNLOAD", TRACK, null);
		await("AudioCache.broadcast.DOWNLOADED");
		// Deletes through a direct call, then destroys the service before awaiting DELETED.
		service.deleteCache(TRACK);
		services.remove(AudioCacheService.class.getName()).destroy();
		await("AudioCache.broadcast.DELETED");
	}

	@Test
	public void notFoundAndHtmlRepliesEndInError() throws Exception {
		// A missing file and the HTML status page must both end in state ERROR without a
		// DOWNLOADED broadcast.
		for (String uri : new String[] {"http://localhost:18000/files/none.wav", "http://localhost:18000/7.html"}) {
			heard.clear();
			AudioCacheService service = cache("DOWNLOAD", uri, null);
			await("AudioCache.broadcast.ERROR");
			assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
			assertFalse(heard.contains("AudioCache.broadcast.DOWNLOADED"));
		}
	}

	/**
	 * Builds Radio22273's playlist from its resource arrays; the tests need it to contain TRACK,
	 * assets and live streams.
	 */
	private Playlist playlist() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.name = "Radio22273/radio_playlist_0";
		builder.ownerClassName = P + "Radio22273";
		return builder.addTracks(app, R.array.Radio22273_track_files, R.array.Radio22273_track_titles,
				R.array.Radio22273_track_descriptions, R.array.Radio22273_track_types).build();
	}

	@Test
	public void audioServicePlaysTheDownloadedCopy() throws Exception {
		AudioCacheService cache = cache("DOWNLOAD", TRACK, null);
		await("AudioCache.broadcast.DOWNLOADED");
		// Registers a 1000 ms duration with no prepare delay for the cached file's path, so the
		// shadow player can play that path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getCachePath(TRACK)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		services.put("audio", Robolectric.buildService(AudioService.class).create());
		AudioService player = (AudioService) services.get("audio").get();
		Playlist playlist = playlist();
		// The PLAY start carries TRACK's index in this playlist.
		player.setPlaylist(playlist);
		services.get("audio").withIntent(new Intent(player.getPlayAction(), null, app, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", playlist.indexOfUri(TRACK))).startCommand(0, ++startId);
		// Lets the posted prepare and start steps run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(player.isPlaying());
		// Not streaming shows that the service played the cached copy rather than the URL.
		assertFalse(player.isStreaming());
	}

	@Test
	public void setRingtoneMakesAnAssetTheDefaultRingtoneAndRefusesAStream() throws Exception {
		Playlist playlist = playlist();
		for (int i = 0; i < playlist.size(); i++) {
			AudioItem item = playlist.getItem(i);
			// Only assets and live streams are sent; streams end in ERROR and assets in
			// RINGTONE_SET.
			if (item.isAsset() || item.type.isLiveStream())
				app.startService(new Intent(app, SetRingtoneService.class)
						.putExtra(P + "SetRingtoneService.AUDIO_ITEM", item)
						.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", playlist.folder)
						.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
		}
		await("SetRingtoneService.ERROR");
		await("SetRingtoneService.RINGTONE_SET");
		// The default now points at a MediaStore row whose IS_RINGTONE, stored as 1, is checked
		// along with the 4044 copied bytes.
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		Cursor entry = app.getContentResolver().query(ringtone, new String[] {MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null);
		assertTrue(entry.moveToFirst());
		assertEquals(1, entry.getInt(0));
		assertEquals(4044, app.getContentResolver().openInputStream(ringtone).available());
		// Exactly one ERROR, so the count relies on the playlist holding a single live stream.
		assertEquals(1, Collections.frequency(heard, "SetRingtoneService.ERROR"));
	}
}
