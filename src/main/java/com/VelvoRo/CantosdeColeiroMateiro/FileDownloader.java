/*
 * Starts one Download thread per start intent and keeps them in a list owned by the main thread. A
 * cancel intent only sets the cancelled flag on the matching downloads. Each thread polls that
 * flag while copying, then broadcasts its outcome with the same extras it was started with. When a
 * thread ends it posts its own removal back to the main thread, and the service stops itself once
 * the list is empty.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP and broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or
 * ERROR. Each download runs on its own thread, so a FileDownloader.action.CANCEL for the URI reaches
 * onStartCommand while the download is running.
 */
public class FileDownloader extends Service
{
    /**
     * Prefix of every extra key, both in start intents and in outgoing broadcasts.
     */
    private static final String EXTRA = "com.VelvoRo.CantosdeColeiroMateiro.extra.";
    /**
     * Prefix of broadcast actions; the state name is appended, e.g. BROADCAST + "DOWNLOADED".
     */
    private static final String BROADCAST = "com.VelvoRo.CantosdeColeiroMateiro.FileDownloader.broadcast.";

    // touched on the main thread only
    private final List<Download> downloads = new ArrayList<>();
    /**
     * Created with the service on the main thread, so its posts run where the downloads list may
     * be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Latest start id; stopSelf(int) only stops the service when given the newest id, which this
     * field holds whenever it is read on the main thread.
     */
    private int lastStartId;

    @Override public int onStartCommand( final Intent intent, final int flags, final int startId )
    {
        lastStartId = startId;

        final String fromUri = intent.getStringExtra( EXTRA + "FROM_URI" );

        if ( "com.VelvoRo.CantosdeColeiroMateiro.FileDownloader.action.CANCEL".equals( intent.getAction() ) )
        {
            // Every download of that URI is flagged, duplicates included; a URI with no running
            // download is ignored.
            for ( Download download : downloads )
            {
                if ( download.fromUri.equals( fromUri ) )
                {
                    download.cancelled = true;
                }
            }
        }
        else
        {
            final Download download = new Download( intent );
            downloads.add( download );
            download.start();
        }

        // Reached on a cancel with nothing running; a new download always makes the list
        // non-empty.
        if ( downloads.isEmpty() )
        {
            stopSelf( startId );
        }

        // If the process is killed, the service is not restarted for downloads in progress.
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind( final Intent intent )
    {
        return null;
    }

    private final class Download extends Thread
    {
        final String fromUri;
        final String toPath;
        final String acceptHeader;
        final boolean autoPlay;
        final List<String> unacceptableTypes;
        /**
         * Written on the main thread by onStartCommand and read by this thread in the copy loop,
         * hence volatile.
         */
        volatile boolean cancelled;

        Download( final Intent intent )
        {
            fromUri = intent.getStringExtra( EXTRA + "FROM_URI" );
            toPath = intent.getStringExtra( EXTRA + "TO_PATH" );
            acceptHeader = intent.getStringExtra( EXTRA + "ACCEPT_HEADER" );
            autoPlay = intent.getBooleanExtra( EXTRA + "AUTOPLAY", false );
            unacceptableTypes = intent.getStringArrayListExtra( EXTRA + "UNACCEPTABLE_MIME_TYPES" );
        }

        @Override public void run()
        {
            final File file = new File( toPath );
            HttpURLConnection connection = null;

            try
            {
                // Sent before connecting, so every download reports DOWNLOADING before its final
                // state, even one that fails to connect.
                broadcast( "DOWNLOADING", null );

                connection = (HttpURLConnection) new URL( fromUri ).openConnection();
                if ( acceptHeader != null )
                {
                    connection.setRequestProperty( "Accept", acceptHeader );
                }

                final int code = connection.getResponseCode();
                // Any status but 200 becomes an IOException and so an ERROR broadcast.
                if ( code != HttpURLConnection.HTTP_OK )
                {
                    throw new IOException( "HTTP " + code + " " + connection.getResponseMessage() );
                }

                // The type without its parameters, as in "text/html; charset=utf-8".
                final String contentType = connection.getContentType();
                // The list is compared against the lower-cased bare type, so it must hold
                // lower-case entries; a missing header or list skips the check.
                if ( contentType != null && unacceptableTypes != null && unacceptableTypes.contains(
                        contentType.split( ";" )[0].trim().toLowerCase( Locale.US ) ) )
                {
                    throw new IOException( "Unacceptable content type " + contentType + ": " + fromUri );
                }

                final InputStream in = connection.getInputStream();
                final OutputStream out = new FileOutputStream( file );
                try
                {
                    final byte[] buffer = new byte[8192];
                    int count;
                    // The flag is checked before each read, so a cancel takes effect within one 8
                    // KB buffer.
                    while ( !cancelled && ( count = in.read( buffer ) ) != -1 )
                    {
                        out.write( buffer, 0, count );
                    }
                }
                finally
                {
                    out.close();
                    in.close();
                }

                if ( cancelled )
                {
                    // A cancelled copy leaves only part of the file, so it is removed before
                    // CANCELLED is sent.
                    file.delete();
                    broadcast( "CANCELLED", null );
                }
                else
                {
                    broadcast( "DOWNLOADED", null );
                }
            }
            catch ( IOException e )
            {
                // no partial file is left behind
                file.delete();

                // The exception text travels in the ERROR_MESSAGE extra.
                broadcast( "ERROR", e.toString() );
            }
            finally
            {
                if ( connection != null )
                {
                    connection.disconnect();
                }

                // The list is owned by the main thread, so removal is posted there instead of done
                // on this thread; it runs whatever the outcome.
                handler.post( new Runnable()
                {
                    @Override public void run()
                    {
                        downloads.remove( Download.this );
                        if ( downloads.isEmpty() )
                        {
                            stopSelf( lastStartId );
                        }
                    }
                } );
            }
        }

        private void broadcast( final String what, final String errorMessage )
        {
            final Intent broadcastIntent = new Intent( BROADCAST + what );
            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
            // The start extras are echoed so a receiver can match the broadcast to its request.
            broadcastIntent.putExtra( EXTRA + "FROM_URI", fromUri );
            broadcastIntent.putExtra( EXTRA + "TO_PATH", toPath );
            broadcastIntent.putExtra( EXTRA + "AUTOPLAY", autoPlay );
            if ( errorMessage != null )
            {
                broadcastIntent.putExtra( EXTRA + "ERROR_MESSAGE", errorMessage );
            }
            sendBroadcast( broadcastIntent );
        }
    }
}
