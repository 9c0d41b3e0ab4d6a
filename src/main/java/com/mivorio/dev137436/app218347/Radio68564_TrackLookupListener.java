/*
 * Callback for a StreamInfoTask lookup made for one Radio68564 and one audio item. On success it
 * passes the item and result to showTrackInfoDialog. On error it shows nothing and only sets
 * lastFailedUrl, and only for codes -3 and -1.
 */
package com.mivorio.dev137436.app218347;

/** Listener for the track info lookup. Shows the result, or keeps the text reported with
 * certain error codes.
 */
final class Radio68564_TrackLookupListener
    implements StreamInfoTask.AudioLoadCallback
{
  final Radio68564
    owner;

  final AudioItem
    item;


  Radio68564_TrackLookupListener(
      Radio68564 radio68564,
      AudioItem item)
  {
    owner = radio68564;

    this.item = item;
  }

  /** Shows the track info that was looked up. */
  @Override
  public final void onLoaded(LoadResult lookupResult)
  {
    // Display the metadata.
    owner.showTrackInfoDialog(item, lookupResult);
  }


  /**
   * Only codes -3 and -1 copy the task URL into lastFailedUrl. All other codes are ignored, and the
   * field keeps its earlier value.
   */
  @Override
  public final void onError(final String taskUrl, final int errorCode)
  {
    // Keep the text only for error codes -3 and -1.
    if ((errorCode == -3)
          || (errorCode == -1))
      {
        owner.lastFailedUrl = taskUrl;
      }
  }


}
