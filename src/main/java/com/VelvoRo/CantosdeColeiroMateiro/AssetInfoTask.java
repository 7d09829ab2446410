/*
 * Runs in the background: it points a MediaMetadataRetriever at the byte range the asset
 * descriptor covers, reads the tags, and hands the String array, or null on failure, to whichever
 * callback the constructor chose.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/*
 * Reads the tags (title, artist, album, year) of an asset. Run with execute(afd); the task
 * closes the descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, Object> {

    /**
     * Exactly one of listener and receiver is set, depending on the constructor used; the other
     * stays null.
     */
    private final TrackInfoTask.Listener listener;
    private final DownloadReceiver receiver;

    public AssetInfoTask(DownloadReceiver receiver) {
        this.listener = null;
        this.receiver = receiver;
    }

    public AssetInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
        this.receiver = null;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException for a file it cannot read.
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever is released and the descriptor
            // closed exactly once per task.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        report(listener, receiver, null, (String[]) result);
    }
}
