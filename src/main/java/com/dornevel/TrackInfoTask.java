/*
 * The client receives the result only on completion. AsyncTask runs onCancelled instead of
 * onPostExecute for a cancelled task, so cancelling stops the callback.
 */
package com.dornevel;

import android.os.AsyncTask;

/**
 * A task that looks up a track's info in the background and hands the result to its client on
 * the main thread. Screens hold the running one to cancel it with cancel(true).
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {
  final MetadataFetchTaskClient client;

  TrackInfoTask(MetadataFetchTaskClient client) {
    this.client = client;
  }

  @Override
  protected void onPostExecute(Object result) {
    // The result is passed on unchanged, so the client must know what type it is;
    // TrackInfoListener casts it to TrackInfo.
    client.onPostExecute(result);
  }
}
