/*
 * Receives the outcome of a file read; the default failure sends null to onReceiveDownload, so an
 * implementer can write one method and check for null.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

/*
 * Callback of AssetInfoTask and RemoteInfoTask, called on the UI thread.
 */
public interface DownloadReceiver {

    // The file was read; it has no stream figures, so the result is DownloadResult.empty().
    void onReceiveDownload(DownloadResult result);

    // The file could not be read.
    default void failure(String url) {
        onReceiveDownload(null);
    }
}
