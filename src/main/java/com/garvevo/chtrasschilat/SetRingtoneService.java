/*
 * Picks a public folder and MediaStore flags from RINGTONE_TYPE, opens the track from the app's
 * assets or over HTTP, and copies it into storage. On Android 10 and later the MediaStore row is
 * inserted first and the copy is written through it. On older versions the file is written first
 * and the row is added afterwards. The new row's Uri then becomes the default sound for that type.
 * Every outcome ends in one broadcast.
 */
package com.garvevo.chtrasschilat;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the public folder for a sound type, adds it to the MediaStore audio table
 * and makes it the default sound of that type. Broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.garvevo.chtrasschilat.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.garvevo.chtrasschilat.SetRingtoneService.AUDIO_FOLDER");
        // A missing type means ringtone, and any value other than notification or alarm also goes
        // to the ringtones folder.
        int type = intent.getIntExtra("com.garvevo.chtrasschilat.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            String directory;
            switch (type) {
                case RingtoneManager.TYPE_NOTIFICATION:
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    directory = Environment.DIRECTORY_ALARMS;
                    break;
                default:
                    directory = Environment.DIRECTORY_RINGTONES;
                    break;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The track is named after the last path segment of its url, for an asset as well as a
            // web address.
            File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // For the three known types exactly one flag is true; for any other type value all
            // three are false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // From Android 10 (scoped storage) the MediaStore refuses a DATA path: it places the
            // file in the folder (RELATIVE_PATH) itself and the copy is written through the row.
            boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            if (scoped) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                // Creates the public folder if it is missing, since the file is written there
                // directly.
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }

            InputStream in;
            HttpURLConnection connection = null;
            // Asset urls are relative to folder; an empty or null folder means the assets root.
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
            } else {
                connection = (HttpURLConnection) new URL(item.url).openConnection();
                // Any status other than 200 throws, which the catch below turns into an ERROR
                // broadcast.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.url);
                }
                in = connection.getInputStream();
            }
            // Scoped storage needs the row before the copy because its Uri is the write target.
            Uri uri = scoped ? getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values) : null;
            try {
                OutputStream out = scoped ? getContentResolver().openOutputStream(uri) : new FileOutputStream(file);
                // The nested finally blocks close the output, then the input and the connection,
                // even when the copy fails.
                try {
                    TrackInfoTask.copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
                if (connection != null) {
                    connection.disconnect();
                }
            }

            if (!scoped) {
                // On older versions the row is inserted after the copy so that its DATA path names
                // a file that already exists.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            if (uri == null) {
                throw new IOException("MediaStore insert failed for " + file);
            }
            // Makes the new MediaStore entry the system default for this sound type.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent("com.garvevo.chtrasschilat.SetRingtoneService.RINGTONE_SET");
        } catch (Exception e) {
            result = new Intent("com.garvevo.chtrasschilat.SetRingtoneService.ERROR");
            result.putExtra("com.garvevo.chtrasschilat.SetRingtoneService.ERROR_MESSAGE", e.toString());
        }
        // The category lets receivers whose filters list CATEGORY_DEFAULT match the broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }
}
