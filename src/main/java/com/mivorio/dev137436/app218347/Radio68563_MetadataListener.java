/*
 * Callback that fills the owning Radio68563's track info fields from an audio item and its
 * metadata, then replaces dialog 3 with dialog 2. The title and description always come from the
 * item, and the shoutcast field is always cleared.
 */
package com.mivorio.dev137436.app218347;

/** Listener that shows the track info dialog once the metadata of an item is available.
 */
final class Radio68563_MetadataListener implements MetadataListener
{
  final Radio68563
    owner;

  final AudioItem
    item;


  Radio68563_MetadataListener(Radio68563 radio, AudioItem audioItem)
  {
    owner = radio;

    item = audioItem;
  }

  /** Fills the track info with the item and the given metadata, then shows the dialog. */
  @Override
  public final void onMetadata(MediaMetadata metadata)
  {
    // Prepare to display metadata information.
    owner.removeDialog(3);
    // The reset comes before any field is written, so every value set below takes effect.
    owner.resetTrackInfo();
    owner.trackInfoTitle = item.title;
    // Without metadata, artist, album and year are blanked so that values from an earlier item do
    // not stay on screen. Title and description always come from the item.
    if (metadata != null)
      {
        owner.trackInfoArtist = metadata.artist;
        owner.trackInfoAlbum = metadata.album;
        owner.trackInfoYear = metadata.year;
      }
    else
      {
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
      }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // The views are refreshed only after all six fields are set, so they read one complete set of
    // values.
    owner.refreshTrackInfoViews();

    // Display the metadata.
    owner.trackInfoShowing = true;
    owner.updatePlaybackUi();
    // The flag is set before dialog 2 is shown.
    owner.showDialog(2);
  }


}
