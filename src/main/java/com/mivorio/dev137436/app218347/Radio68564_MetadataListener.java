/*
 * Callback that fills Radio68564's track info fields from an audio item and optional metadata,
 * then swaps the waiting notice for the track info dialog. The item always supplies the title and
 * description, and the shoutcast field is cleared. Reset and refresh are static helpers on
 * Radio68564 that take the owner as an argument.
 */
package com.mivorio.dev137436.app218347;

/** Listener that shows the track info dialog once the metadata of an item is available.
 */
final class Radio68564_MetadataListener
    implements MetadataListener
{
  final Radio68564
    owner;

  final AudioItem
    item;


  Radio68564_MetadataListener(
      Radio68564 radio68564,
      AudioItem item)
  {
    owner = radio68564;

    this.item = item;
  }

  /** Fills the track info with the item and the given metadata, then shows the dialog. */
  @Override
  public final void onMetadata(MediaMetadata mediaMetadata)
  {
    // Prepare to display metadata information.
    owner.removeDialog(Radio68564.DIALOG_WAITING_NOTICE);
    // The reset comes first, so every assignment below overrides it.
    Radio68564.resetTrackInfo(owner);
    owner.trackInfoTitle = item.title;
    // Without metadata, artist, album and year are cleared so that nothing from a previous item
    // remains. The title and description always come from the item itself.
    if (mediaMetadata != null)
      {
        owner.trackInfoArtist = mediaMetadata.artist;
        owner.trackInfoAlbum = mediaMetadata.album;
        owner.trackInfoYear = mediaMetadata.year;
      }
    else
      {
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
      }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // The refresh happens once, after all six fields are set.
    Radio68564.refreshTrackInfoViews(owner);

    // Display the metadata.
    owner.showingTrackInfo = true;
    owner.updatePlaybackUi();
    // showingTrackInfo is already true when the dialog opens.
    owner.showDialog(Radio68564.DIALOG_TRACK_INFO);
  }


}
