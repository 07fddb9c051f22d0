/*
 * Deletes files in the background: doInBackground tries every path, and the combined result
 * reaches the optional callback in onPostExecute.
 */
package com.dornevel;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and tells the callback, on the main thread, whether they are gone. */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
  public interface FileDeleteCallback {
    void onResult(boolean success);
  }

  private final FileDeleteCallback callback;

  public AsyncFileDeleter(FileDeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean success = true;
    for (String path : paths) {
      File file = new File(path);
      // A file that is already gone counts as deleted, and one failure makes the result false
      // without stopping the loop. Example: paths a (deleted) and b (still present) give false; no
      // paths at all give true.
      success &= file.delete() || !file.exists();
    }
    return success;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    if (callback != null) callback.onResult(success);
  }
}
