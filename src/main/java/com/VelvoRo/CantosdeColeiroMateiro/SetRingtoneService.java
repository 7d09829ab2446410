/*
 * Handles one request per intent on IntentService's worker thread. The intent names an AudioItem,
 * an optional asset folder and a RingtoneManager type. The type chooses both the public folder and
 * the MediaStore flag column. The asset is streamed into a new MediaStore audio row by one of two
 * paths, depending on the Android version, and that row becomes the default sound of the type.
 * Every outcome ends in exactly one broadcast, RINGTONE_SET or ERROR, with the default category
 * added.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track's asset into the public Ringtones, Notifications or Alarms folder, registers the
 * copy with MediaStore as that kind of sound and makes it the default one. The screens check the
 * storage, the storage permission and the settings permission before they start it.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.AUDIO_FOLDER");
        // A missing type falls back to ringtone, and any value other than notification or alarm
        // also takes the ringtone branch below.
        int type = intent.getIntExtra("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        String directory;
        String kindColumn;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            kindColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            kindColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
            kindColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        }

        String action;
        try {
            // Only the last path segment of the asset name is kept, so an asset in a subfolder
            // lands directly in the public folder.
            String name = new File(item.uri).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The extension is the text after the last dot: song.mp3 gives mp3. A name with no dot
            // passes the whole name, since lastIndexOf returns -1 and substring then starts at 0.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
            values.put(kindColumn, true);
            // With no folder the asset path is item.uri itself; otherwise it is folder/uri, so
            // folder sounds and uri bird.mp3 give sounds/bird.mp3.
            InputStream in = getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);

            // From Android 10 on, MediaStore makes the file in the public folder and hands out a
            // stream to fill it; before, the file is written there and then registered by path.
            Uri soundUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The row must be inserted before any writing, because only the returned Uri gives
                // a stream to the new file.
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (soundUri != null) {
                    copy(in, getContentResolver().openOutputStream(soundUri));
                } else {
                    // Without a row there is nowhere to write, so the open asset stream is closed
                    // here; on the other path copy closes it.
                    in.close();
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The mkdirs result is ignored. It is false both when the folder already exists
                // and when the folder cannot be made; in the second case FileOutputStream then
                // throws an IOException.
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                // DATA carries the file path, which links the row to the file written just above.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // An earlier row for the same file is replaced, because MediaStore keeps one row per path.
                getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }

            // A null row would clear the default sound instead of setting it.
            if (soundUri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
                action = "com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.RINGTONE_SET";
            } else {
                action = "com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.ERROR";
            }
        } catch (IOException e) {
            // An IOException from opening the asset or copying it makes the result ERROR.
            action = "com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.ERROR";
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    /**
     * Copies in 8192-byte chunks until read returns -1. It then closes both streams even if a read
     * or write throws, so callers hand over ownership of both.
     */
    private void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
