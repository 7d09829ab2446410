/*
 * Handles one load request at a time on the IntentService worker thread and answers each with a
 * broadcast carrying the same FILENAME extra. AudioCacheMap.readFrom decodes the file through an
 * AtomicFile; a decoding failure becomes ERROR, and requests still queued when the service is
 * destroyed become CANCELLED.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the AudioCacheMap saved under FILENAME in the app's files folder and broadcasts LOADED
 * with it. A file that was never saved loads as an empty map.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String EXTRA = "com.VelvoRo.CantosdeColeiroMateiro.extra.";
    private static final String BROADCAST = "com.VelvoRo.CantosdeColeiroMateiro.AudioCacheLoader.broadcast.";

    // requests not handled yet; IntentService drops them when it is destroyed
    private final List<String> waiting = Collections.synchronizedList( new ArrayList<String>() );

    public AudioCacheLoader()
    {
        super( "AudioCacheLoader" );
    }

    /**
     * Called on the main thread before the request is queued, so the name is tracked from the
     * moment it arrives until onHandleIntent picks it up.
     */
    @Override public int onStartCommand( final Intent intent, final int flags, final int startId )
    {
        waiting.add( intent.getStringExtra( EXTRA + "FILENAME" ) );
        return super.onStartCommand( intent, flags, startId );
    }

    @Override protected void onHandleIntent( final Intent intent )
    {
        final String filename = intent.getStringExtra( EXTRA + "FILENAME" );
        // remove takes out one occurrence, so two queued requests for the same name are each
        // tracked.
        waiting.remove( filename );

        final Intent broadcastIntent = new Intent();
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( EXTRA + "FILENAME", filename );

        try
        {
            AudioCacheMap map;
            try
            {
                final DataInputStream in = new DataInputStream(
                        new AtomicFile( new File( getFilesDir(), filename ) ).openRead() );
                try
                {
                    map = AudioCacheMap.readFrom( in );
                }
                finally
                {
                    // Closed even when readFrom throws, before the outer catch turns the failure
                    // into ERROR.
                    in.close();
                }
            }
            catch ( FileNotFoundException e )
            {
                map = new AudioCacheMap();
            }

            broadcastIntent.setAction( BROADCAST + "LOADED" );
            broadcastIntent.putExtra( EXTRA + "AUDIO_CACHE", map );
        }
        catch ( IOException | IllegalArgumentException e )
        {
            // unreadable, or a state name this version does not know
            broadcastIntent.setAction( BROADCAST + "ERROR" );
        }

        // Sent in every case, so each handled request gets exactly one reply.
        sendBroadcast( broadcastIntent );
    }

    @Override public void onDestroy()
    {
        super.onDestroy();

        // Iterating a synchronizedList needs a manual lock on the list; each name still here was
        // queued but never handled, so listeners get CANCELLED instead of waiting forever.
        synchronized ( waiting )
        {
            for ( String filename : waiting )
            {
                final Intent broadcastIntent = new Intent( BROADCAST + "CANCELLED" );
                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                broadcastIntent.putExtra( EXTRA + "FILENAME", filename );
                sendBroadcast( broadcastIntent );
            }
        }
    }
}
