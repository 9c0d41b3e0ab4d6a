/*
 * Runnable that opens Radio68564's track info dialog for an item without metadata, using only its
 * title and description. updatePlaybackUi runs straight after the reset, before the fields are
 * filled and before showingTrackInfo becomes true; the metadata listener calls it afterwards
 * instead.
 */
package com.mivorio.dev137436.app218347;

/** Shows the track info dialog with only the title and description of an item.
 */
final class Radio68564_TrackInfoFallbackRunnable
    implements Runnable
{
  final Radio68564
    owner;

  final AudioItem
    item;


  Radio68564_TrackInfoFallbackRunnable(
      Radio68564 radio68564,
      AudioItem item)
  {
    owner = radio68564;

    this.item = item;
  }

  /** Fills the track info with the item's title and description, then shows the dialog. */
  @Override
  public final void run()
  {
    // Prepare to display the item description dialog.
    owner.removeDialog(Radio68564.DIALOG_WAITING_NOTICE);
    Radio68564.resetTrackInfo(owner);
    owner.updatePlaybackUi();
    // Artist, album, year and shoutcast are set to empty on every run, so only the item's own
    // title and description appear in the dialog.
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // The views are refreshed once, after all six fields hold this item's values.
    Radio68564.refreshTrackInfoViews(owner);

    // Display the item description.
    owner.showingTrackInfo = true;
    owner.showDialog(Radio68564.DIALOG_TRACK_INFO);
  }


}
