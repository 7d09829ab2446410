/*
 * Runs File.delete for one path on a background thread and hands the boolean result to a
 * DeleteCallback on the main thread.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports the outcome on the main
 * thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleteFinished( boolean deleted );
    }

    private final DeleteCallback callback;

    public FileDeleteTask( final DeleteCallback callback )
    {
        this.callback = callback;
    }

    @Override protected Boolean doInBackground( final String... paths )
    {
        // Only the first path is used; a missing or undeletable file gives false rather than an
        // exception.
        return new File( paths[0] ).delete();
    }

    @Override protected void onPostExecute( final Boolean deleted )
    {
        callback.onDeleteFinished( deleted );
    }
}
