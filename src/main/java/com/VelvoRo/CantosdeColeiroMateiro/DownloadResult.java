/*
 * Holds one reading of a stream server's figures, filled field by field by MetadataTask, with a
 * title fixed at construction.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

/*
 * The figures of a live stream's server, as its status page gives them.
 */
public class DownloadResult {

    private static final DownloadResult EMPTY = new DownloadResult("");

    // No figures at all; the screens compare against this instance by reference.
    public static DownloadResult empty() {
        return EMPTY;
    }

    public int status;          // 0 = offline
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    private final String streamTitle;

    DownloadResult(String streamTitle) {
        // A null title is stored as an empty string, so getStreamTitle never returns null.
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
