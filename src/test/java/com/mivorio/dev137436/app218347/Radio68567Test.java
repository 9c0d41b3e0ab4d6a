/*
 * Opens Radio68567 and chooses the download-and-play context item, then takes the DOWNLOAD intent
 * the page sends to the cache service. It fires the autoplay PendingIntent that intent carries and
 * checks that the track plays as "Track" without the page sending a playlist LOAD.
 */
package com.mivorio.dev137436.app218347;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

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
	public void downloadAndPlayNamesThePlaylistTheServiceHolds() throws Exception {
		open();
		RoboMenuItem downloadAndPlay = new RoboMenuItem(3);
		downloadAndPlay.setGroupId(11);
		page.onContextItemSelected(downloadAndPlay);
		host.deliver();
		// The most recently started intent is taken to be the download request.
		Intent download = host.started.get(host.started.size() - 1);
		assertEquals(PageTestSupport.PKG + "AudioCache.action.DOWNLOAD", download.getAction());
		// Emptying the record here leaves only what the autoplay causes for the LOAD check below.
		host.started.clear();
		// the cache service fires this once the file is downloaded
		((PendingIntent) download.getParcelableExtra(PageTestSupport.PKG + "extra.AUTOPLAY_INTENT")).send();
		host.await(() -> host.audio.get().isPlaying());
		assertEquals("Track", host.audio.get().getNowPlayingText());
		assertFalse(host.actions().contains("Radio68567.PlaylistManager.action.LOAD"));
	}
}
