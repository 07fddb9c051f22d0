/*
 * onHandleIntent reads the extras and hands the item to setSound, which picks the shared folder
 * and the MediaStore flag by the ringtone type and opens the source stream. From Android 10 on,
 * addToMediaStore writes through a pending MediaStore row; before that, addFile writes the file
 * first and then registers its path. Both paths go through insert and copy. The new row's uri
 * becomes the default sound. Any IOException or RuntimeException on the way is turned into the
 * ERROR broadcast, so the sender always gets exactly one reply.
 */
package com.dornevel;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the device's default ringtone, notification or alarm sound. Started with the
 * item, its playlist's folder and a RingtoneManager type, it copies the track (an asset of that
 * folder, or the file at its url) into the shared Ringtones, Notifications or Alarms folder,
 * registered with the MediaStore, and makes the copy the default sound of that type. It tells
 * how that went with a local RINGTONE_SET or ERROR broadcast. A live stream has no file to copy.
 */
public class SetRingtoneService extends IntentService {
  /**
   * Both the extras and the broadcast actions carry this prefix, so receivers must listen for
   * PREFIX + "RINGTONE_SET" and PREFIX + "ERROR".
   */
  private static final String PREFIX = "com.dornevel.SetRingtoneService.";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    // A sender that gives no type gets the default ringtone.
    int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    // The result starts as ERROR, so a missing item, a live stream and a thrown failure all report
    // ERROR; only a setSound that returns normally changes it.
    String result = "ERROR";
    if (item != null && !item.type.isLiveStream()) {
      try {
        setSound(item, folder, type);
        result = "RINGTONE_SET";
      } catch (IOException | RuntimeException e) {
        e.printStackTrace();
      }
    }
    Intent broadcast = new Intent(PREFIX + result);
    // An intent that has a category only matches filters that list it, so receivers must declare
    // CATEGORY_DEFAULT.
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  private void setSound(AudioItem item, String folder, int type) throws IOException {
    // Any type other than notification or alarm keeps the Ringtones folder and the IS_RINGTONE
    // flag.
    String directory = Environment.DIRECTORY_RINGTONES;
    String flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
    if (type == RingtoneManager.TYPE_NOTIFICATION) {
      directory = Environment.DIRECTORY_NOTIFICATIONS;
      flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
    } else if (type == RingtoneManager.TYPE_ALARM) {
      directory = Environment.DIRECTORY_ALARMS;
      flag = MediaStore.Audio.AudioColumns.IS_ALARM;
    }
    // An asset path joins the folder and the item's uri, for example folder "sounds" and uri
    // "tone.ogg" give "sounds/tone.ogg"; a null or empty folder uses the uri as it is.
    String asset = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
    // try-with-resources closes the source only after the copy and the default have both been set.
    try (InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.uri).openStream()) {
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      values.put(flag, true);
      String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
      Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? addToMediaStore(in, name, directory, values) : addFile(in, name, directory, values);
      // This is reached only when the copy and the insert succeeded, because any IOException above
      // skips it.
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
  }

  /** From Android 10 the media store makes the file in the shared folder, and the service writes it. */
  private Uri addToMediaStore(InputStream in, String name, String directory, ContentValues values) throws IOException {
    ContentResolver resolver = getContentResolver();
    // DISPLAY_NAME and RELATIVE_PATH make the store put the file in the chosen shared folder, and
    // IS_PENDING 1 keeps the row hidden from other apps while it is written.
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
    Uri uri = insert(values);
    try (OutputStream out = resolver.openOutputStream(uri)) {
      copy(in, out);
    } catch (IOException e) {
      // A failed copy deletes the row, so no half-written pending entry stays behind; the
      // exception is then rethrown to reach the ERROR broadcast.
      resolver.delete(uri, null, null);
      throw e;
    }
    // Clearing the values first makes the update change only IS_PENDING, which publishes the
    // finished file.
    values.clear();
    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
    resolver.update(uri, values, null, null);
    return uri;
  }

  /** Before Android 10 the service writes the file in the shared folder, and the media store takes its path. */
  private Uri addFile(InputStream in, String name, String directory, ContentValues values) throws IOException {
    File dir = Environment.getExternalStoragePublicDirectory(directory);
    // An existing folder is used as it is; a folder that can't be made fails the whole request
    // before any file is opened.
    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
    File file = new File(dir, name);
    // FileOutputStream overwrites a file of the same name left by an earlier request.
    try (OutputStream out = new FileOutputStream(file)) {
      copy(in, out);
    } catch (IOException e) {
      // The partial file is removed so the MediaStore never registers a truncated copy.
      file.delete();
      throw e;
    }
    // The row is inserted only after the file is complete, and the DATA column tells the store
    // where that file lives.
    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
    return insert(values);
  }

  private Uri insert(ContentValues values) throws IOException {
    Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    // A null insert result becomes an IOException so that onHandleIntent reports ERROR instead of
    // setting a null default.
    if (uri == null) throw new IOException("The media store did not take " + values);
    return uri;
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[8192];
    // read returns -1 at the end of the stream, which ends the loop; each pass writes only the n
    // bytes actually read.
    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
  }
}
