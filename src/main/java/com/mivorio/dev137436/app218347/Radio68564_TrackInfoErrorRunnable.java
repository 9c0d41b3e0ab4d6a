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
    // Dialog 3, the one the other track info handlers remove, is closed before the toast.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }


}
