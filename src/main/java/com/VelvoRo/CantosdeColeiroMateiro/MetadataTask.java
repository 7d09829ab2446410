/*
 * Fetches a stream server's status page off the UI thread and turns its single comma-separated
 * line into a DownloadResult. doInBackground stores the stream URL, derives the page address,
 * reads and parses the page, and returns null on any problem. onPostExecute then hands a result to
 * onReceiveContent, or the stored URL to failure.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * Reads the status page ("7.html") of a live stream's server. The page holds one line,
 * wrapped in HTML on real servers: current listeners, status, peak listeners, max listeners,
 * unique listeners, bitrate and song title, separated by commas. Run with execute(streamUrl).
 */
public class MetadataTask extends TrackInfoTask<String, DownloadResult> {

    public interface ContentReceiver {
        // Called on the UI thread with the server's figures.
        void onReceiveContent(DownloadResult result);

        // Called on the UI thread with the stream URL when its status page could not be read.
        default void failure(String url) {
            onReceiveContent(null);
        }
    }

    private final ContentReceiver receiver;
    /**
     * Set in doInBackground and read in onPostExecute, which runs after it, so failure can report
     * which stream failed.
     */
    private String url;

    public MetadataTask(ContentReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected DownloadResult doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            // The status page sits at the root of the stream's host and port, e.g.
            // http://host:8000/;stream.mp3 has http://host:8000/7.html.
            URL streamUrl = new URL(url);
            // getPort is -1 when the stream URL names no port, and the URL constructor then uses
            // the protocol's default port.
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) pageUrl.openConnection();
            // The execute() queue is serial, so a silent server must not hold the tasks behind it.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // A Shoutcast server sends the audio itself, not the page, to a client that is not a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A non-200 reply returns null, which onPostExecute turns into failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                // A cancel stops reading early; the partial page is still parsed below.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    page.append(line).append('\n');
                }
            } finally {
                reader.close();
            }

            // Html.fromHtml drops the tags and decodes entities such as &amp; in the title.
            String[] fields = Html.fromHtml(page.toString()).toString().trim().split(",", 7);
            // A page with fewer than six commas, such as an error page, counts as unreadable.
            if (fields.length < 7) {
                return null;
            }
            DownloadResult result = new DownloadResult(fields[6].trim());
            // A non-numeric field throws NumberFormatException, caught below as a failure.
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            // Malformed URLs, network errors and bad numbers all end here as null.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result != null) {
            receiver.onReceiveContent(result);
        } else {
            receiver.failure(url);
        }
    }
}
