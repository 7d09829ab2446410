/*
 * Reads a remote file's tags off the UI thread and hands them to whichever callback it was built
 * with: a TrackInfoTask.Listener or a DownloadReceiver. The shared readTags, release and report
 * helpers of TrackInfoTask do the reading, the cleanup and the delivery.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/*
 * Reads the tags (title, artist, album, year) of a remote file. Run with execute(url).
 */
public class RemoteInfoTask extends TrackInfoTask<String, Object> {

    private final TrackInfoTask.Listener listener;
    private final DownloadReceiver receiver;
    /**
     * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the UI
     * thread, so a failure report can name the URL.
     */
    private String url;

    public RemoteInfoTask(DownloadReceiver receiver) {
        this.listener = null;
        this.receiver = receiver;
    }

    public RemoteInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
        this.receiver = null;
    }

    @Override
    protected Object doInBackground(String... params) {
        url = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The variant with headers is the one that takes a network URL.
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException when the URL cannot be read.
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and on failure alike, so the retriever is freed even when
            // setDataSource throws.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // A null result from an unreadable URL reaches report as null tags; otherwise the
        // four-element readTags array is cast back.
        report(listener, receiver, url, (String[]) result);
    }
}
