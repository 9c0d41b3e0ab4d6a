/*
 * Callback for a StreamInfoTask lookup made for one Radio68563 and one audio item. A successful
 * result goes, with the item, to the owner's showTrackInfo. An error shows nothing to the user; at
 * most it records the task URL on the owner.
 */
package com.mivorio.dev137436.app218347;

/** Listener for the track info lookup. Shows the result, or keeps the text reported with
 * certain error codes.
 */
final class Radio68563_TrackLookupListener implements StreamInfoTask.AudioLoadCallback
{
  final Radio68563
    owner;

  final AudioItem
    item;


  Radio68563_TrackLookupListener(Radio68563 radio, AudioItem item)
  {
    owner = radio;

    this.item = item;
  }


 /** Shows the track info that was looked up. */
  @Override
  public final void onLoaded(LoadResult lookupResult)
  {
    // Display the metadata.
    owner.showTrackInfo(item, lookupResult);
  }


  /**
   * Only error codes -3 and -1 store the task URL in lastFailedUrl. Any other code is ignored and
   * leaves the earlier value in place.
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
