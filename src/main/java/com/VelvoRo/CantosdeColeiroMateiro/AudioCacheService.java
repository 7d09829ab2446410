/*
 * Keeps a map of cached audio keyed by source URI, and runs as an Android service that passes
 * downloads and the loading and saving of the map to other services, learning their outcome
 * through broadcasts. Requests arrive as start intents, dispatched in onStartCommand, or as direct
 * calls from bound clients through the AudioCacheStore methods. Those methods forward to the
 * current map and return neutral defaults once onDestroy has dropped it. Three nested receivers,
 * registered in onCreate, turn replies from the downloader, loader and saver into map updates and
 * rebroadcast them under this service's own actions. The fields pendingLoadFile, pendingSaveFile
 * and queuedFile tie these steps together: switchCache first saves the current file, and the
 * saver's reply then starts the load of the queued one.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.VelvoRo.CantosdeColeiroMateiro.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore by delegating to the field cache, so each store method has to cope
 * with that field being null after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheStore
{
	/**
	 * Loads, saves and downloads are only started here; the work runs in other services.
	 * START_NOT_STICKY tells Android not to recreate the service after killing it, so a command
	 * lost that way is not retried.
	 */
	@Override public int onStartCommand( Intent intent, int flags, int startId )
	{
		final String action = intent.getAction();

		if ( action.equals( "com.VelvoRo.CantosdeColeiroMateiro.AudioCache.action.START" ) )
		{
		}
		else if ( action.equals( "com.VelvoRo.CantosdeColeiroMateiro.AudioCache.action.SAVE_CACHE" ) )
		{
			String filename = intent.getStringExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.FILENAME" );

			// A missing or empty FILENAME extra falls back to the default cache file name, so a
			// SAVE_CACHE intent with no extras still saves.
			if ( ( filename == null ) || ( filename.length() == 0 ) )
			{
				filename = "com.VelvoRo.CantosdeColeiroMateiro_cache.dat";
			}

			saveCache( filename );
		}
		else if ( action.equals( "com.VelvoRo.CantosdeColeiroMateiro.AudioCache.action.LOAD_CACHE" ) )
		{
			String filename = intent.getStringExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.FILENAME" );

			// The same default name applies to loading, so a bare SAVE_CACHE and a bare LOAD_CACHE
			// both address the same file.
			if ( ( filename == null ) || ( filename.length() == 0 ) )
			{
				filename = "com.VelvoRo.CantosdeColeiroMateiro_cache.dat";
			}

			loadCache( filename );
		}
		else if ( action.equals( "com.VelvoRo.CantosdeColeiroMateiro.AudioCache.action.SET_ITEM" ) )
		{
		}
		else if ( action.equals( "com.VelvoRo.CantosdeColeiroMateiro.AudioCache.action.DOWNLOAD" ) )
		{
			// Both boolean extras default to false, so a bare DOWNLOAD reuses an existing cached
			// file and does not request autoplay.
			download( intent.getStringExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.FROM_URI" ),
			          intent.getBooleanExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.OVERWRITE", false ),
			          intent.getBooleanExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.AUTOPLAY", false ) );
		}
		else if ( action.equals( "com.VelvoRo.CantosdeColeiroMateiro.AudioCache.action.DELETE" ) )
		{
			deleteItem( intent.getStringExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.FROM_URI" ) );
		}

		return START_NOT_STICKY;
	}

	@Override public void onCreate()
	{
		// The field initializer has already built a map, so this replaces only a null or the
		// shared EMPTY sentinel.
		if ( ( cache == null ) || ( cache == AudioCacheMap.EMPTY ) )
		{
			cache = new AudioCacheMap();
		}

		// The relay first sends each status change the map reports as a STATUS_CHANGE broadcast,
		// then passes it to the listener a bound client set through setListener.
		// AudioCacheLoaderReceiver attaches the same relay again whenever a loaded map replaces
		// this one.
		cache.setListener( new StatusListener()
		{
			@Override public final void onStatusChanged( String uri, CacheState status )
			{
				broadcastStatus( uri, status );

				if ( listener != null )
				{
					listener.onStatusChanged( uri, status );
				}
			}
		} );

		// Each receiver is created only while its field is null; onDestroy unregisters it and
		// clears the field again.
		if ( downloaderReceiver == null )
		{
			final IntentFilter downloadFilter = new IntentFilter(
					"com.VelvoRo.CantosdeColeiroMateiro.FileDownloader.broadcast.DOWNLOADED" );

			downloadFilter.addAction( "com.VelvoRo.CantosdeColeiroMateiro.FileDownloader.broadcast.DOWNLOADING" );
			downloadFilter.addAction( "com.VelvoRo.CantosdeColeiroMateiro.FileDownloader.broadcast.CANCELLED" );
			downloadFilter.addAction( "com.VelvoRo.CantosdeColeiroMateiro.FileDownloader.broadcast.ERROR" );

			downloadFilter.addCategory( Intent.CATEGORY_DEFAULT );

			downloaderReceiver = new FileDownloaderReceiver();
			if ( downloaderReceiver != null )
			{
				registerAppReceiver( downloaderReceiver, downloadFilter );
			}
		}

		if ( saverReceiver == null )
		{
			final IntentFilter saveFilter = new IntentFilter(
					"com.VelvoRo.CantosdeColeiroMateiro.AudioCacheSaver.broadcast.SAVED" );

			saveFilter.addAction( "com.VelvoRo.CantosdeColeiroMateiro.AudioCacheSaver.broadcast.CANCELLED" );
			saveFilter.addAction( "com.VelvoRo.CantosdeColeiroMateiro.AudioCacheSaver.broadcast.ERROR" );

			saveFilter.addCategory( Intent.CATEGORY_DEFAULT );

			saverReceiver = new AudioCacheSaverReceiver();
			if ( saverReceiver != null )
			{
				registerAppReceiver( saverReceiver, saveFilter );
				// An empty pendingSaveFile means no save is in flight, so a saver reply is acted
				// on only after saveCache has recorded a matching name.
				saving = false;
				pendingSaveFile = "";
			}
		}

		if ( loaderReceiver == null )
		{
			final IntentFilter loadFilter = new IntentFilter(
					"com.VelvoRo.CantosdeColeiroMateiro.AudioCacheLoader.broadcast.LOADED" );

			loadFilter.addAction( "com.VelvoRo.CantosdeColeiroMateiro.AudioCacheLoader.broadcast.CANCELLED" );
			loadFilter.addAction( "com.VelvoRo.CantosdeColeiroMateiro.AudioCacheLoader.broadcast.ERROR" );

			loadFilter.addCategory( Intent.CATEGORY_DEFAULT );

			loaderReceiver = new AudioCacheLoaderReceiver();
			if ( loaderReceiver != null )
			{
				registerAppReceiver( loaderReceiver, loadFilter );
				loading = false;
				// As with saving, a loader reply counts only once loadCache has set
				// pendingLoadFile to its file name.
				pendingLoadFile = "";
			}
		}
	}

	/**
	 * From API 33 the NOT_EXPORTED flag keeps broadcasts sent by other apps out of these
	 * receivers. Older releases lack that overload, so the plain form is used there.
	 */
	private void registerAppReceiver( final BroadcastReceiver receiver, final IntentFilter filter )
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
		{
			registerReceiver( receiver, filter, Context.RECEIVER_NOT_EXPORTED );
		}
		else
		{
			registerReceiver( receiver, filter );
		}
	}

	@Override public void onDestroy()
	{
		// All receivers are unregistered before the final save, so the saver's reply to that save
		// is not handled by this instance.
		if ( downloaderReceiver != null )
		{
			unregisterReceiver( downloaderReceiver );
			downloaderReceiver = null;
		}

		if ( saverReceiver != null )
		{
			unregisterReceiver( saverReceiver );
			saverReceiver = null;
			saving = false;
			pendingSaveFile = "";
		}

		if ( loaderReceiver != null )
		{
			unregisterReceiver( loaderReceiver );
			loaderReceiver = null;
			loading = false;
			pendingLoadFile = "";
		}

		// pendingSaveFile was cleared just above, so saveCache's duplicate check cannot skip
		// loadedFile even if an earlier save of it was outstanding. An empty loadedFile, meaning
		// no cache was ever loaded, makes this a no-op.
		saveCache( loadedFile );

		if ( cache != null )
		{
			cache.setListener( null );
		}

		// With cache null, every store method returns its default: false, NONE, an empty string or
		// CacheItem.empty().
		cache = null;
	}

	/**
	 * Returning true asks Android to call onRebind rather than onBind when clients bind again
	 * after all of them had unbound.
	 */
	@Override public boolean onUnbind( Intent intent )
	{
		return true;
	}

	@Override public IBinder onBind( Intent intent )
	{
		// Each bind gets a new ServiceBinder built around this service instance.
		return new ServiceBinder<>( this );
	}

	/**
	 * Sends the ERROR action with an empty FILE and no ERROR_MESSAGE, so receivers learn that
	 * something failed but not which file or item.
	 */
	final void broadcastError()
	{
		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction( "com.VelvoRo.CantosdeColeiroMateiro.AudioCache.broadcast.ERROR" );

		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

		broadcastIntent.putExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.FILE", "" );

		sendBroadcast( broadcastIntent );
	}

	/**
	 * Reports a cancelled load or save, naming the cache file in FILENAME.
	 */
	final void broadcastCancel( final String filename )
	{
		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction( "com.VelvoRo.CantosdeColeiroMateiro.AudioCache.broadcast.CANCELLED" );

		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

		broadcastIntent.putExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.FILENAME", filename );

		sendBroadcast( broadcastIntent );
	}

	/**
	 * The status travels as its enum name, so receivers turn it back with CacheState.valueOf;
	 * status must not be null, because name() is called on it.
	 */
	final void broadcastStatus( final String uri, final CacheState status )
	{
		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction( "com.VelvoRo.CantosdeColeiroMateiro.AudioCache.broadcast.STATUS_CHANGE" );

		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

		broadcastIntent.putExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.STATUS", status.name() );
		broadcastIntent.putExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.FILE", uri );

		sendBroadcast( broadcastIntent );
	}

	/**
	 * Starts an asynchronous load and returns at once; the result arrives through
	 * AudioCacheLoaderReceiver. Empty names, a missing map and a repeat of the load already
	 * pending are all ignored.
	 */
	final void loadCache( final String filename )
	{
		if ( filename == null || filename.length() <= 0 )
		{
			return;
		}

		if ( cache == null )
		{
			return;
		}

		if ( filename.equals( pendingLoadFile ) )
		{
			// already in the process of loading this cache
			return;
		}

		// AudioCacheLoader gets only the file name; its reply is matched by that name against
		// pendingLoadFile.
		final Intent serviceIntent = new Intent( this, AudioCacheLoader.class );
		serviceIntent.putExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.FILENAME", filename );

		loading = true;

		pendingLoadFile = filename;

		startService( serviceIntent );

		// If a direct load picks up the file that switchCache queued, the queue entry is cleared
		// so the saver's later reply does not load it a second time.
		if ( filename.equals( queuedFile ) )
		{
			queuedFile = "";
		}
	}

	/**
	 * Starts an asynchronous save with the same guards as loadCache; the outcome arrives through
	 * AudioCacheSaverReceiver.
	 */
	private void saveCache( final String filename )
	{
		if ( filename == null || filename.length() <= 0 )
		{
			return;
		}

		if ( cache == null )
		{
			return;
		}

		if ( filename.equals( pendingSaveFile ) )
		{
			// already in the process of saving
			return;
		}

		final Intent serviceIntent = new Intent( this, AudioCacheSaver.class );
		// The map is attached as a Parcelable extra; the cast is needed because the field is
		// declared as the interface.
		serviceIntent.putExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.AUDIO_CACHE", (AudioCacheMap) cache );
		serviceIntent.putExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.FILENAME", filename );

		saving = true;

		pendingSaveFile = filename;

		startService( serviceIntent );
	}

	/**
	 * Returns true once the item is either confirmed already cached or handed to FileDownloader,
	 * and false when there is no map, no URI, or the cache is not writable.
	 */
	public final boolean download(
			final String fromUri, final boolean bOverWrite, final boolean autoPlay )
	{
		if ( cache == null )
		{
			return false;
		}

		if ( fromUri == null || fromUri.length() <= 0 )
		{
			return false;
		}

		// A cached entry whose file no longer exists on disk falls through and is downloaded
		// again. Example: download(u, false, true) with u cached and its file present sets READY
		// and broadcasts ALREADY_IN_CACHE with AUTOPLAY true, with no new download.
		if ( !bOverWrite && cache.isCached( fromUri ) )
		{
			final String path = cache.getPath( fromUri );

			final File filePath = new File( path );

			if ( filePath.exists() )
			{
				cache.setStatus( fromUri, CacheState.READY );

				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction( "com.VelvoRo.CantosdeColeiroMateiro.AudioCache.broadcast.ALREADY_IN_CACHE" );
				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

				broadcastIntent.putExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.FROM_URI", fromUri );
				broadcastIntent.putExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.TO_PATH", path );
				broadcastIntent.putExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.AUTOPLAY", autoPlay );

				sendBroadcast( broadcastIntent );

				return true;
			}
		}

		// The writability check comes after the cache hit, so an existing file can still be served
		// while the cache is not writable.
		if ( !CacheSettings.isCacheWritable() )
		{
			return false;
		}

		// The item is QUEUED before the downloader starts; FileDownloaderReceiver moves it to
		// DOWNLOADING when the downloader reports progress.
		cache.setStatus( fromUri, CacheState.QUEUED );

		final File cacheDir = new File( cache.getCachePath() );

		if ( !cacheDir.exists() )
		{
			cacheDir.mkdirs();
		}

		// The target path is stored in the map before the request is built, and TO_PATH below is
		// read back from the map.
		final String toPath = cache.createPath( fromUri );

		cache.setPath( fromUri, toPath );

		final Intent serviceIntent = new Intent( this, FileDownloader.class );
		serviceIntent.putExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.FROM_URI", fromUri );
		serviceIntent.putExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.TO_PATH", cache.getPath( fromUri ) );
		serviceIntent.putExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.ACCEPT_HEADER", "audio/*" );
		serviceIntent.putExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.AUTOPLAY", autoPlay );

		// FileDownloader is always told not to overwrite. bOverWrite only decides whether the
		// cache-hit shortcut above is skipped.
		serviceIntent.putExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.OVERWRITE", false );

		final ArrayList<String> unacceptable = new ArrayList<>();

		unacceptable.add( "text/html" );

		// text/html is passed to FileDownloader as the only entry in its list of unacceptable MIME
		// types.
		serviceIntent.putStringArrayListExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.UNACCEPTABLE_MIME_TYPES",
		                                       unacceptable );

		startService( serviceIntent );

		// The true result means only that the request was sent; completion, cancellation or error
		// arrive later as FileDownloader broadcasts.
		return true;
	}

	/**
	 * Only an item in DOWNLOADING gets a cancel request. QUEUED, NONE and every other state return
	 * without action. The CANCEL intent is addressed explicitly to FileDownloader, and its
	 * CANCELLED broadcast later sets the status.
	 */
	public final void cancelDownload( final String fromUri )
	{
		if ( cache == null )
		{
			return;
		}

		if ( fromUri == null || fromUri.length() == 0 )
		{
			return;
		}

		final CacheState status = cache.getStatus( fromUri );
		if ( status == CacheState.QUEUED )
		{
			// queued items are not cancelled here
		}
		else if ( status == CacheState.DOWNLOADING )
		{
			final Intent cancelIntent = new Intent( "com.VelvoRo.CantosdeColeiroMateiro.FileDownloader.action.CANCEL", null,
			                                        getApplicationContext(), FileDownloader.class );
			cancelIntent.putExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.FROM_URI", fromUri );
			startService( cancelIntent );
		}
	}

	/**
	 * This and the following store methods forward to the map and return false, NONE or an empty
	 * string once cache is null.
	 */
	@Override public final boolean isCached( final String fromUri )
	{
		if ( cache == null )
		{
			return false;
		}

		return cache.isCached( fromUri );
	}

	@Override public final CacheState getStatus( final String fromUri )
	{
		if ( cache == null )
		{
			return CacheState.NONE;
		}

		return cache.getStatus( fromUri );
	}

	@Override public final void setStatus( final String fromUri, final CacheState status )
	{
		if ( cache == null )
		{
			return;
		}

		cache.setStatus( fromUri, status );
	}

	@Override public final void setProgress( final String fromUri, final int progress )
	{
		if ( cache == null )
		{
			return;
		}

		cache.setProgress( fromUri, progress );
	}

	@Override public final void setStatusAt(
			final String fromUri, final int progress, final CacheState status )
	{
		if ( cache == null )
		{
			return;
		}

		cache.setStatusAt( fromUri, progress, status );
	}

	@Override public final String getPath( final String fromUri )
	{
		if ( cache == null )
		{
			return "";
		}

		return cache.getPath( fromUri );
	}

	@Override public final void setPath( final String fromUri, final String path )
	{
		if ( cache == null )
		{
			return;
		}

		cache.setPath( fromUri, path );
	}

	@Override public final void setDownloaded( final String fromUri, final boolean downloaded )
	{
		if ( cache == null )
		{
			return;
		}

		cache.setDownloaded( fromUri, downloaded );
	}

	@Override public final String getName( final String fromUri )
	{
		if ( cache == null )
		{
			return "";
		}

		return cache.getName( fromUri );
	}

	/**
	 * Returns false when there is no map, no URI, the cache is not writable or the URI is not
	 * cached. It returns true when the reset has been done or the asynchronous delete has been
	 * started.
	 */
	public final boolean deleteItem( final String fromUri )
	{
		if ( cache == null )
		{
			return false;
		}

		if ( fromUri == null || fromUri.length() == 0 )
		{
			return false;
		}

		if ( !CacheSettings.isCacheWritable() )
		{
			return false;
		}

		if ( !cache.isCached( fromUri ) )
		{
			return false;
		}

		final String path = cache.getPath( fromUri );

		// A cached entry with no path is treated as done: true comes back and the entry is left as
		// it is.
		if ( path == null || path.length() == 0 )
		{
			return true;
		}

		final File localFile = new File( path );
		if ( localFile.exists() )
		{
			// The callback resets the entry and broadcasts DELETED on success, or broadcasts ERROR
			// with a localized message naming the path on failure. It reads the cache field at the
			// time the callback runs.
			FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback()
			{
				@Override public final void onDeleteFinished( boolean bDeleted )
				{
					if ( bDeleted )
					{
						cache.setDownloaded( fromUri, false );
						cache.setStatus( fromUri, CacheState.READY );

						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( "com.VelvoRo.CantosdeColeiroMateiro.AudioCache.broadcast.DELETED" );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						broadcastIntent.putExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.FROM_URI", fromUri );
						broadcastIntent.putExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.TO_PATH", path );
						sendBroadcast( broadcastIntent );
					}
					else
					{
						final String errorMessage = getString( R.string.unable_to_delete_file, path );

						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( "com.VelvoRo.CantosdeColeiroMateiro.AudioCache.broadcast.ERROR" );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						broadcastIntent.putExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.ERROR_MESSAGE", errorMessage );
						broadcastIntent.putExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.FILE", fromUri );
						sendBroadcast( broadcastIntent );
					}
				}
			};

			// The delete runs in FileDeleteTask, so the true returned below does not yet mean the
			// file is gone.
			new FileDeleteTask( callback ).execute( path );
		}
		else
		{
			// When the file is already missing, the entry is reset at once and no DELETED
			// broadcast is sent.
			cache.setDownloaded( fromUri, false );
			cache.setStatus( fromUri, CacheState.READY );
		}

		return true;
	}

	/**
	 * Turns FileDownloader's broadcasts into status changes in the map. The hasItem checks drop
	 * reports for URIs the current map does not hold, for example after a loaded map has replaced
	 * the one the download started in.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		// this method is called by Android from the main thread
		@Override public void onReceive( Context context, Intent intent )
		{
			final String intentAction = intent.getAction();

			if ( "com.VelvoRo.CantosdeColeiroMateiro.FileDownloader.broadcast.DOWNLOADING".equals( intentAction ) )
			{
				final String fromUri = intent.getStringExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.FROM_URI" );

				if ( fromUri != null && fromUri.length() > 0 )
				{
					if ( cache.hasItem( fromUri ) )
					{
						final String toPath = intent.getStringExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.TO_PATH" );

						// The DOWNLOADING rebroadcast passes TO_PATH on unchanged from the
						// downloader's broadcast, so it may be null if the downloader left it out.
						cache.setStatus( fromUri, CacheState.DOWNLOADING );

						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( "com.VelvoRo.CantosdeColeiroMateiro.AudioCache.broadcast.DOWNLOADING" );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						broadcastIntent.putExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.FROM_URI", fromUri );
						broadcastIntent.putExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.TO_PATH", toPath );
						sendBroadcast( broadcastIntent );
					}
				}
			}

			if ( "com.VelvoRo.CantosdeColeiroMateiro.FileDownloader.broadcast.DOWNLOADED".equals( intentAction ) )
			{
				final String fromUri = intent.getStringExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 )
				{
					if ( cache.hasItem( fromUri ) )
					{
						final String toPath =
								intent.getStringExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.TO_PATH" );

						// The downloaded flag and the status are both set, and the AUTOPLAY value
						// read from the downloader's broadcast, defaulting to false, is passed on.
						cache.setDownloaded( fromUri, true );

						cache.setStatus( fromUri, CacheState.DOWNLOADED );

						final boolean autoPlay =
								intent.getBooleanExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.AUTOPLAY", false );

						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( "com.VelvoRo.CantosdeColeiroMateiro.AudioCache.broadcast.DOWNLOADED" );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						broadcastIntent.putExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.FROM_URI", fromUri );
						broadcastIntent.putExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.TO_PATH", toPath );
						broadcastIntent.putExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.AUTOPLAY", autoPlay );
						sendBroadcast( broadcastIntent );
					}
				}
			}
			else if ( "com.VelvoRo.CantosdeColeiroMateiro.FileDownloader.broadcast.CANCELLED".equals( intentAction ) )
			{
				final String fromUri = intent.getStringExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.FROM_URI" );

				if ( fromUri != null && fromUri.length() > 0 )
				{
					if ( cache.hasItem( fromUri ) )
					{
						// A cancel changes only the status; the path stays stored in the map and
						// no broadcast is sent here.
						cache.setStatus( fromUri, CacheState.CANCELLED );
					}
				}
			}
			else if ( "com.VelvoRo.CantosdeColeiroMateiro.FileDownloader.broadcast.ERROR".equals( intentAction ) )
			{
				final String fromUri = intent.getStringExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.FROM_URI" );

				if ( fromUri != null && fromUri.length() > 0 )
				{
					if ( cache.hasItem( fromUri ) )
					{
						cache.setStatus( fromUri, CacheState.ERROR );

						String errorMessage =
								intent.getStringExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.ERROR_MESSAGE" );

						// Without a message, broadcastError sends an ERROR with an empty FILE.
						// With a message, both the text and the URI are sent.
						if ( errorMessage == null || errorMessage.length() <= 0 )
						{
							broadcastError();
						}
						else
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( "com.VelvoRo.CantosdeColeiroMateiro.AudioCache.broadcast.ERROR" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							broadcastIntent.putExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.ERROR_MESSAGE", errorMessage );
							broadcastIntent.putExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.FILE", fromUri );
							sendBroadcast( broadcastIntent );
						}
					}
				}
			}
		}
	}

	/**
	 * Completes the loads started by loadCache. Each reply is acted on only when its FILENAME
	 * equals pendingLoadFile, so a reply for an earlier or unknown request is ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override public void onReceive( Context context, Intent intent )
		{
			final String intentAction = intent.getAction();

			if ( "com.VelvoRo.CantosdeColeiroMateiro.AudioCacheLoader.broadcast.LOADED".equals( intentAction ) )
			{
				final String filename = intent.getStringExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.FILENAME" );

				if ( filename != null && filename.equals( pendingLoadFile ) )
				{
					loadedFile = filename;
					// The received map replaces the current one wholesale, and loadedFile switches
					// to the new name; a later onDestroy saves back to that file.
					cache = (AudioCacheMap) intent.getParcelableExtra(
							"com.VelvoRo.CantosdeColeiroMateiro.extra.AUDIO_CACHE" );

					if ( filename.equals( queuedFile ) )
					{
						queuedFile = "";
					}

					// The relay attached in onCreate belongs to the replaced object, so the new
					// map needs its own relay for status broadcasts to continue.
					cache.setListener( new StatusListener()
					{
						@Override public final void onStatusChanged( String uri, CacheState status )
						{
							broadcastStatus( uri, status );

							if ( listener != null )
							{
								listener.onStatusChanged( uri, status );
							}
						}
					} );

					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( "com.VelvoRo.CantosdeColeiroMateiro.AudioCache.broadcast.LOADED" );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					broadcastIntent.putExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.FILENAME", filename );
					sendBroadcast( broadcastIntent );

					loading = false;
					pendingLoadFile = "";
				}
			}
			else if ( "com.VelvoRo.CantosdeColeiroMateiro.AudioCacheLoader.broadcast.CANCELLED".equals( intentAction ) )
			{
				final String filename = intent.getStringExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.FILENAME" );

				if ( filename != null && filename.equals( pendingLoadFile ) )
				{
					// On cancel or error, the previous map and loadedFile stay in place; only the
					// pending state is cleared.
					broadcastCancel( filename );

					loading = false;
					pendingLoadFile = "";
				}
			}
			else if ( "com.VelvoRo.CantosdeColeiroMateiro.AudioCacheLoader.broadcast.ERROR".equals( intentAction ) )
			{
				final String filename = intent.getStringExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.FILENAME" );

				if ( filename != null && filename.equals( pendingLoadFile ) )
				{
					broadcastError();

					loading = false;
					pendingLoadFile = "";
				}
			}
		}
	}

	/**
	 * Completes the saves started by saveCache. After any outcome for the pending file, a queued
	 * switch proceeds. Example: with loadedFile a.dat, switchCache("b.dat") queues b.dat and saves
	 * a.dat; SAVED for a.dat then calls loadCache("b.dat"), and the later LOADED makes b.dat the
	 * current map.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override public void onReceive( Context context, Intent intent )
		{
			final String intentAction = intent.getAction();

			if ( "com.VelvoRo.CantosdeColeiroMateiro.AudioCacheSaver.broadcast.SAVED".equals( intentAction ) )
			{
				final String filename = intent.getStringExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.FILENAME" );

				if ( filename != null && filename.equals( pendingSaveFile ) )
				{
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( "com.VelvoRo.CantosdeColeiroMateiro.AudioCache.broadcast.SAVED" );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					broadcastIntent.putExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.FILENAME", filename );
					sendBroadcast( broadcastIntent );

					saving = false;
					pendingSaveFile = "";

					// The queued load runs even when the save failed or was cancelled, so an
					// unsaved map can be replaced by the loaded one.
					if ( queuedFile != null && queuedFile.length() > 0 )
					{
						loadCache( queuedFile );
						queuedFile = "";
					}
				}
			}
			else if ( "com.VelvoRo.CantosdeColeiroMateiro.AudioCacheSaver.broadcast.CANCELLED".equals( intentAction ) )
			{
				final String filename = intent.getStringExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.FILENAME" );

				if ( filename != null && filename.equals( pendingSaveFile ) )
				{
					broadcastCancel( filename );

					saving = false;
					pendingSaveFile = "";

					if ( queuedFile != null && queuedFile.length() > 0 )
					{
						loadCache( queuedFile );
						queuedFile = "";
					}
				}
			}
			else if ( "com.VelvoRo.CantosdeColeiroMateiro.AudioCacheSaver.broadcast.ERROR".equals( intentAction ) )
			{
				final String filename = intent.getStringExtra( "com.VelvoRo.CantosdeColeiroMateiro.extra.FILENAME" );

				if ( filename != null && filename.equals( pendingSaveFile ) )
				{
					// The ERROR rebroadcast carries no file name, unlike the CANCELLED one, which
					// names the file that was being saved.
					broadcastError();

					saving = false;
					pendingSaveFile = "";

					if ( queuedFile != null && queuedFile.length() > 0 )
					{
						loadCache( queuedFile );
						queuedFile = "";
					}
				}
			}
		}
	}

	/**
	 * Without a map these return CacheItem.empty(), an empty path, false, or an empty created
	 * path.
	 */
	@Override public final CacheItem getItem( final String fromUri )
	{
		if ( cache != null )
		{
			return cache.getItem( fromUri );
		}

		return CacheItem.empty();
	}

	@Override public final String getCachePath()
	{
		if ( cache != null )
		{
			return cache.getCachePath();
		}

		return "";
	}

	@Override public final boolean hasItem( final String fromUri )
	{
		if ( cache != null )
		{
			return cache.hasItem( fromUri );
		}

		return false;
	}

	@Override public final String createPath( final String fromUri )
	{
		if ( cache != null )
		{
			return cache.createPath( fromUri );
		}

		return "";
	}

	/**
	 * Switching is a save followed by a load: a different file is queued, and the current one is
	 * saved first. With nothing loaded yet, the file loads at once; naming the current file only
	 * clears the queue. An empty name does nothing.
	 */
	public final void switchCache( final String filename )
	{
		if ( filename.length() > 0 )
		{
			if ( loadedFile != null && loadedFile.length() != 0 )
			{
				if ( !filename.equals( loadedFile ) )
				{
					queuedFile = filename;
					// If a save of loadedFile is already pending, saveCache returns early, and the
					// queued file loads when that earlier save reports back.
					saveCache( loadedFile );
				}
				else
				{
					queuedFile = "";
				}
			}
			else
			{
				loadCache( filename );
			}
		}
	}

	@Override public final void setListener( StatusListener listener )
	{
		this.listener = listener;
	}

	/**
	 * Declared as the interface and set to AudioCacheMap instances; it is replaced by each
	 * successful load and set to null in onDestroy.
	 */
	private AudioCacheStore cache = new AudioCacheMap();

	/**
	 * Name of the file the current map came from. It stays empty until the first successful load,
	 * and onDestroy saves to it.
	 */
	private String loadedFile = "";

	/**
	 * Null until onCreate sets it to empty. A null or empty value matches no non-empty reply name,
	 * since equals is called on the reply's string.
	 */
	private String pendingLoadFile;
	/**
	 * Set while a load request is outstanding and cleared by every loader reply that matches
	 * pendingLoadFile.
	 */
	private boolean loading;
	private AudioCacheLoaderReceiver loaderReceiver;

	private String pendingSaveFile;
	/**
	 * Set while a save request is outstanding and cleared by every matching saver reply and by
	 * onDestroy.
	 */
	private boolean saving;
	private AudioCacheSaverReceiver saverReceiver;

	private FileDownloaderReceiver downloaderReceiver;

	// eventListener to which status change events get forwarded to
	private StatusListener listener;

	/**
	 * File that switchCache wants loaded once the current save finishes; empty when no switch is
	 * waiting.
	 */
	private String queuedFile = "";

	private final Handler handler = new Handler();
}
