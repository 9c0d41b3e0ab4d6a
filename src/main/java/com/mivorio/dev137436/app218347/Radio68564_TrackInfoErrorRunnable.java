/*
 * Runnable that removes Radio68564's waiting notice and shows a long toast saying the track info
 * could not be fetched. It leaves the track info fields as they were.
 */
package com.mivorio.dev137436.app218347;

import android.widget.Toast;

/** Closes the dialog and tells the user that the track info could not be fetched.
 */
final class Radio68564_TrackInfoErrorRunnable
    implements Runnable
{
  final Radio68564
    owner;


  Radio68564_TrackInfoErrorRunnable(Radio68564 radio68564)
  {
    owner = radio68564;
  }

  @Override
  public final void run()
  {
    // The waiting dialog, which the other track info handlers also remove, closes before the toast.
    owner.removeDialog(Radio68564.DIALOG_WAITING_NOTICE);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }


}
