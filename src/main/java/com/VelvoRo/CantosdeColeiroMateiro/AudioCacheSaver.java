/*
 * Handles one save request at a time on the IntentService worker thread: the AUDIO_CACHE map from
 * the intent is written with AudioCacheMap.writeTo into an AtomicFile named by FILENAME. Each
 * handled request gets one broadcast with that FILENAME, either SAVED or ERROR, and requests still
 * queued at destroy time get CANCELLED.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes the AUDIO_CACHE map under FILENAME in the app's files folder and broadcasts SAVED. The
 * old file stays whole until the new one is complete.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String EXTRA = "com.VelvoRo.CantosdeColeiroMateiro.extra.";
    private static final String BROADCAST = "com.VelvoRo.CantosdeColeiroMateiro.AudioCacheSaver.broadcast.";

    // requests not handled yet; IntentService drops them when it is destroyed
    private final List<String> waiting = Collections.synchronizedList( new ArrayList<String>() );

    public AudioCacheSaver()
    {
        super( "AudioCacheSaver" );
    }

    /**
     * Recorded on the main thread as the request arrives, before it waits in the queue.
     */
    @Override public int onStartCommand( final Intent intent, final int flags, final int startId )
    {
        waiting.add( intent.getStringExtra( EXTRA + "FILENAME" ) );
        return super.onStartCommand( intent, flags, startId );
    }

    @Override protected void onHandleIntent( final Intent intent )
    {
        final String filename = intent.getStringExtra( EXTRA + "FILENAME" );
        waiting.remove( filename );

        final AudioCacheMap map = intent.getParcelableExtra( EXTRA + "AUDIO_CACHE" );
        final AtomicFile file = new AtomicFile( new File( getFilesDir(), filename ) );

        final Intent broadcastIntent = new Intent( BROADCAST + "SAVED" );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( EXTRA + "FILENAME", filename );

        FileOutputStream stream = null;
        try
        {
            // Between startWrite and finishWrite the previous contents stay recoverable;
            // finishWrite syncs the new data and commits it.
            stream = file.startWrite();
            final DataOutputStream out = new DataOutputStream( stream );
            map.writeTo( out );
            out.flush();
            file.finishWrite( stream );
        }
        catch ( IOException e )
        {
            // failWrite is only possible once startWrite has returned a stream; it discards the
            // partial data and keeps the previous file.
            if ( stream != null )
            {
                file.failWrite( stream );
            }
            // ERROR replaces the SAVED action set above, keeping the FILENAME extra.
            broadcastIntent.setAction( BROADCAST + "ERROR" );
        }

        sendBroadcast( broadcastIntent );
    }

    @Override public void onDestroy()
    {
        super.onDestroy();

        // Manual lock needed to iterate a synchronizedList; each leftover name gets CANCELLED.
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
