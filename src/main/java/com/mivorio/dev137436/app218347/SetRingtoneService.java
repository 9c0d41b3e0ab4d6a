/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the item, folder and
 * type extras, opens the source and registers a MediaStore row. It copies the bytes, and only then
 * sets the default. An IOException or SecurityException is printed and leaves the reply as ERROR,
 * and a reply is broadcast on every path.
 */
package com.mivorio.dev137436.app218347;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies an asset or downloaded item to the public folder of its sound type, enters it in
 * MediaStore with that type's flag and makes it the default sound of the type. Replies with the
 * local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes both the extra names read here and the reply actions, so senders and receivers must
     * build the same strings.
     */
    private static final String PREFIX = "com.mivorio.dev137436.app218347.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means TYPE_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless every step up to setting the default succeeds; a null item or a live
        // stream skips all work and replies ERROR.
        String result = "ERROR";
        if (item != null && !item.type.isLiveStream()) {
            try {
                // An asset is opened under the folder when one is given, e.g. folder "sounds" and
                // uri "bell.mp3" give "sounds/bell.mp3". Other items are read from the path
                // getTempPath gives for their uri.
                InputStream in = item.isAsset()
                        ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                        : new FileInputStream(AudioCacheMap.EMPTY.getTempPath(item.uri));
                // Any type other than notification or alarm, ringtone included, goes to the
                // ringtones folder.
                String folderName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                        : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
                // The last path segment serves as the file name and as input to the MIME guess,
                // which gives null for an unknown extension.
                String name = Uri.parse(item.uri).getLastPathSegment();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
                // Exactly one of the three flags is true for the three known types; any other type
                // stores all three as false.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                Uri uri;
                OutputStream out;
                // From Android 10 MediaStore places the file itself; before, the app writes it and
                // enters its path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
                    // The returned row uri is both the write target and, after the copy, the new
                    // default.
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    out = getContentResolver().openOutputStream(uri);
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(folderName);
                    dir.mkdirs();
                    File file = new File(dir, name);
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                    // FileOutputStream replaces any file already at that path.
                    out = new FileOutputStream(file);
                }
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                    out.close();
                }
                // Set only after the copy has finished, so the default points at the complete
                // file.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(PREFIX + result);
        // Receivers must list CATEGORY_DEFAULT in their filters, because an intent matches only a
        // filter that holds all of its categories.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
