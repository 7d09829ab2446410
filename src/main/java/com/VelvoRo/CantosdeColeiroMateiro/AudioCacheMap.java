/*
 * Keeps one CacheItem per track uri and carries the records three ways: in memory behind the
 * AudioCacheStore methods, as a Parcelable in the saver's and loader's intents, and as a
 * DataOutputStream file through writeTo and readFrom. Only setStatus adds entries; the other
 * setters change existing entries and ignore unknown uris. Status changes, and only those, are
 * reported to the one listener.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.VelvoRo.CantosdeColeiroMateiro.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download records of one cache file: a CacheItem per track URI. AudioCacheService keeps one,
 * AudioCacheSaver writes it to a file and AudioCacheLoader reads it back.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order is kept, so the file and the parcel list entries in the order they were
     * first added, and reading restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    /**
     * One listener at most; a later setListener replaces it, and null turns notification off.
     */
    private StatusListener listener;

    public AudioCacheMap()
    {
    }

    @Override public boolean isCached( final String uri )
    {
        // Depends on the downloaded flag alone, not on the state; an unknown uri is not cached.
        final CacheItem item = items.get( uri );
        return item != null && item.downloaded;
    }

    @Override public CacheState getStatus( final String uri )
    {
        final CacheItem item = items.get( uri );
        return item != null ? item.state : CacheState.NONE;
    }

    @Override public void setStatus( final String uri, final CacheState status )
    {
        CacheItem item = items.get( uri );
        if ( item == null )
        {
            // named after the URI's last segment; no file yet
            final String name = Uri.parse( uri ).getLastPathSegment();
            item = new CacheItem();
            item.path = "";
            item.name = name != null ? name : "";
            items.put( uri, item );
        }

        item.state = status;

        // Fired after the state is stored, even when the status is unchanged.
        if ( listener != null )
        {
            listener.onStatusChanged( uri, status );
        }
    }

    @Override public void setProgress( final String uri, final int progress )
    {
        final CacheItem item = items.get( uri );
        if ( item != null )
        {
            item.progress = progress;
        }
    }

    /**
     * setStatus runs first because it is what creates a missing entry; in the other order the
     * progress for a new uri would be dropped.
     */
    @Override public void setStatusAt( final String uri, final int progress, final CacheState status )
    {
        setStatus( uri, status );
        setProgress( uri, progress );
    }

    @Override public String getPath( final String uri )
    {
        final CacheItem item = items.get( uri );
        return item != null ? item.path : "";
    }

    @Override public void setPath( final String uri, final String path )
    {
        final CacheItem item = items.get( uri );
        if ( item != null )
        {
            item.path = path;
        }
    }

    @Override public void setDownloaded( final String uri, final boolean downloaded )
    {
        final CacheItem item = items.get( uri );
        if ( item != null )
        {
            item.downloaded = downloaded;
        }
    }

    @Override public String getName( final String uri )
    {
        final CacheItem item = items.get( uri );
        return item != null ? item.name : "";
    }

    @Override public CacheItem getItem( final String uri )
    {
        final CacheItem item = items.get( uri );
        // Unknown uris get CacheItem.empty() rather than a new entry, so reading never grows the
        // map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The app's own folder on external storage, Android/data/(package)/cache/audio. No
     * permission is needed to write it, and it goes when the app is uninstalled.
     */
    @Override public String getCachePath()
    {
        return new File( Environment.getExternalStorageDirectory(),
                         "Android/data/com.VelvoRo.CantosdeColeiroMateiro/cache/audio" ).getPath();
    }

    @Override public boolean hasItem( final String uri )
    {
        return items.containsKey( uri );
    }

    /**
     * A new empty file in the cache folder, named after the URI's extension so that the player
     * can tell the format; "" when it cannot be made.
     */
    @Override public String createPath( final String uri )
    {
        // For song.mp3 the dot is at 4 and the suffix is .mp3, giving a file like audio1234.mp3;
        // with no dot the null suffix makes createTempFile use .tmp. If the cache folder does not
        // exist, createTempFile throws and the result is empty.
        final String segment = Uri.parse( uri ).getLastPathSegment();
        final int dot = segment != null ? segment.lastIndexOf( '.' ) : -1;

        try
        {
            return File.createTempFile( "audio", dot >= 0 ? segment.substring( dot ) : null,
                                        new File( getCachePath() ) ).getPath();
        }
        catch ( IOException e )
        {
            return "";
        }
    }

    @Override public void setListener( final StatusListener listener )
    {
        this.listener = listener;
    }

    /**
     * Layout: an int count, then for each entry the uri, path, progress, name, downloaded flag and
     * state name; readFrom reads exactly this order, so both must change together. writeUTF throws
     * UTFDataFormatException for a string over 65535 encoded bytes.
     */
    void writeTo( final DataOutputStream out ) throws IOException
    {
        out.writeInt( items.size() );
        for ( Map.Entry<String, CacheItem> entry : items.entrySet() )
        {
            final CacheItem item = entry.getValue();
            out.writeUTF( entry.getKey() );
            out.writeUTF( item.path );
            out.writeInt( item.progress );
            out.writeUTF( item.name );
            out.writeBoolean( item.downloaded );
            out.writeUTF( item.state.name() );
        }
    }

    static AudioCacheMap readFrom( final DataInputStream in ) throws IOException
    {
        final AudioCacheMap map = new AudioCacheMap();
        // A zero or negative count gives an empty map, and a duplicate uri keeps the later item;
        // an unknown state name makes valueOf throw IllegalArgumentException.
        for ( int count = in.readInt(); count > 0; count-- )
        {
            final String uri = in.readUTF();
            final CacheItem item = new CacheItem();
            item.path = in.readUTF();
            item.progress = in.readInt();
            item.name = in.readUTF();
            item.downloaded = in.readBoolean();
            item.state = CacheState.valueOf( in.readUTF() );
            map.items.put( uri, item );
        }
        return map;
    }

    @Override public int describeContents()
    {
        return 0;
    }

    /**
     * Same field order as the file format, with the flag written as 1 or 0; createFromParcel must
     * read in this order.
     */
    @Override public void writeToParcel( final Parcel out, final int flags )
    {
        out.writeInt( items.size() );
        for ( Map.Entry<String, CacheItem> entry : items.entrySet() )
        {
            final CacheItem item = entry.getValue();
            out.writeString( entry.getKey() );
            out.writeString( item.path );
            out.writeInt( item.progress );
            out.writeString( item.name );
            out.writeInt( item.downloaded ? 1 : 0 );
            out.writeString( item.state.name() );
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override public AudioCacheMap createFromParcel( final Parcel in )
        {
            final AudioCacheMap map = new AudioCacheMap();
            for ( int count = in.readInt(); count > 0; count-- )
            {
                final String uri = in.readString();
                final CacheItem item = new CacheItem();
                item.path = in.readString();
                item.progress = in.readInt();
                item.name = in.readString();
                item.downloaded = in.readInt() != 0;
                item.state = CacheState.valueOf( in.readString() );
                map.items.put( uri, item );
            }
            return map;
        }

        @Override public AudioCacheMap[] newArray( final int size )
        {
            return new AudioCacheMap[size];
        }
    };
}
