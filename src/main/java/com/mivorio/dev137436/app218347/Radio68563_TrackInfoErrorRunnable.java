/*
 * Runnable that removes dialog 3 of its Radio68563 and shows a long toast saying the track info is
 * unavailable; the track info fields are left untouched.
 */
package com.mivorio.dev137436.app218347;

import android.widget.Toast;

/** Closes the dialog and tells the user that the track info could not be fetched.
 */
final class Radio68563_TrackInfoErrorRunnable implements Runnable
{
  final Radio68563
    owner;


  Radio68563_TrackInfoErrorRunnable(Radio68563 radio)
  {
    owner = radio;
  }


  @Override
  public final void run()
  {
    // The same dialog 3 that the other track info handlers remove is closed before the toast
    // appears.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }


}
