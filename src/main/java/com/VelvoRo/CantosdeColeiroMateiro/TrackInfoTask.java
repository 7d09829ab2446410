/*
 * Retriever helpers shared by the track info tasks. readTags pulls four tags, release frees the
 * retriever, and report delivers the result to the listener or the download receiver on the UI
 * thread. Subclasses set the data source in doInBackground, call readTags and then release, and
 * call report from onPostExecute.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/*
 * Base of the background tasks behind the "Track info" dialog. The screens hold the running task
 * in a field of this type and stop it with cancel(true); a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    public interface Listener {
        // Called on the UI thread with the tags read, each null when missing or unreadable.
        void onTrackInfo(String title, String artist, String album, String year);
    }

    // Reads the tags of the retriever's data source as { title, artist, album, year }.
    static String[] readTags(MediaMetadataRetriever retriever) {
        // The array order is the contract report relies on: index 0 is the title, 1 the artist, 2
        // the album and 3 the year.
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    /**
     * Catches the IOException that release declares, so callers can use it in a finally block
     * without a try of their own.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Hands the tags read by readTags (null when the source could not be read) to the callback
    // the task was made with.
    static void report(Listener listener, DownloadReceiver receiver, String source, String[] tags) {
        // A listener wins when both callbacks are set; when neither is set, the result is dropped.
        if (listener != null) {
            if (tags != null) {
                listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
            } else {
                listener.onTrackInfo(null, null, null, null);
            }
        } else if (receiver != null) {
            // A file has no stream figures, so a readable file gets the shared empty result.
            if (tags != null) {
                receiver.onReceiveDownload(DownloadResult.empty());
            } else {
                receiver.failure(source);
            }
        }
    }
}
