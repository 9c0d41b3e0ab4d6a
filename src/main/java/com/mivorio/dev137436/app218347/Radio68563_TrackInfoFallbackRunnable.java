/*
 * Runnable that shows Radio68563's track info dialog for an item without metadata, filling only
 * the title and description. Unlike the metadata listener, it calls updatePlaybackUi right after
 * the reset, before the fields are filled and before trackInfoShowing is set.
 */
package com.mivorio.dev137436.app218347;

/** Shows the track info dialog with only the title and description of an item.
 */
final class Radio68563_TrackInfoFallbackRunnable implements Runnable
{
  final Radio68563
    owner;

  final AudioItem
    item;


  Radio68563_TrackInfoFallbackRunnable(Radio68563 radio, AudioItem audioItem)
  {
    owner = radio;

    item = audioItem;
  }

  /** Fills the track info with the item's title and description, then shows the dialog. */
  @Override
  public final void run()
  {
    // Prepare to display the item description dialog.
    owner.removeDialog(3);
    owner.resetTrackInfo();
    owner.updatePlaybackUi();
    // Artist, album, year and shoutcast are cleared on every run, so the dialog only ever shows
    // this item's title and description.
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // The refresh comes after all six fields are assigned, so the views read this item's values.
    owner.refreshTrackInfoViews();

    // Display the item description.
    owner.trackInfoShowing = true;
    owner.showDialog(2);
  }


}
