/*
 * Handles each request on the IntentService worker thread. It checks the track and the
 * RingtoneManager type, then opens the track from the app's assets, the web or any uri the content
 * resolver can read. From Android 10 a pending MediaStore entry is inserted first and the bytes
 * are written through it; on older systems the file is written directly and then inserted with its
 * path. The entry is then set as the default for the type and read back to confirm. Every failure
 * goes to one catch block, which undoes the stream, entry and file recorded so far before sending
 * ERROR; success sends RINGTONE_SET with the new uri.
 */
package com.mirator.ThahaAlJunayd;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it
 * to the public folder for that kind of sound, adds it to the media library
 * and makes it the default. Answers with a local RINGTONE_SET or ERROR
 * broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE are read from the request; RINGTONE_TYPE,
     * RINGTONE_URI and ERROR_MESSAGE are written into the replies.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.mirator.ThahaAlJunayd.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mirator.ThahaAlJunayd.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mirator.ThahaAlJunayd.SetRingtoneService.RINGTONE_TYPE";
    private static final String EXTRA_RINGTONE_URI = "com.mirator.ThahaAlJunayd.SetRingtoneService.RINGTONE_URI";
    private static final String EXTRA_ERROR_MESSAGE = "com.mirator.ThahaAlJunayd.SetRingtoneService.ERROR_MESSAGE";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.mirator.ThahaAlJunayd.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.mirator.ThahaAlJunayd.SetRingtoneService.ERROR";

    /**
     * Limits for web tracks in download; a timeout surfaces as an IOException and becomes the
     * download Failure.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Read before the try so the error broadcast can carry it too; it is -1 when the extra or
        // the intent is missing, which getDirectoryName rejects.
        int type = intent != null ? intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1) : -1;
        // These three hold the undo state; each is set as soon as its resource exists, so the
        // catch block undoes exactly what was done.
        File copiedFile = null;
        Uri insertedUri = null;
        InputStream in = null;

        try {
            AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
            if (item == null || item.uri == null || item.uri.trim().length() == 0) {
                throw new Failure(getString(R.string.set_sound_error_no_track));
            }

            //A live stream never ends: there is nothing to copy.
            if (item.type != null && item.type.isLiveStream()) {
                throw new Failure(getString(R.string.set_sound_error_live_stream, item.uri));
            }

            // Both the type and the file name are checked before any I/O, so these failures leave
            // nothing to undo.
            String directoryName = getDirectoryName(type);
            if (directoryName == null) {
                throw new Failure(getString(R.string.set_sound_error_unknown_type, type));
            }

            String uri = item.uri.trim();
            String fileName = getFileName(uri);
            if (fileName == null) {
                throw new Failure(getString(R.string.set_sound_error_no_file_name, uri));
            }

            //Create the public folder for this kind of sound (from Android 10 the media library does).
            boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            File directory = Environment.getExternalStoragePublicDirectory(directoryName);
            if (directory == null) {
                throw new Failure(getString(R.string.set_sound_error_no_folder, directoryName));
            }
            // mkdirs returns false when the folder already exists, so isDirectory tells an
            // existing folder from a real failure.
            if (!scoped && !directory.mkdirs() && !directory.isDirectory()) {
                throw new Failure(getString(R.string.set_sound_error_no_folder, directory.getPath()));
            }

            // A track with the same file name lands at the same path as an earlier copy, which
            // removeFromMediaStore clears below.
            File target = new File(directory, fileName);
            String path = target.getAbsolutePath();
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

            //Open the track before changing anything.
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            in = openTrack(item, uri, folder);

            //Forget an older copy first: newer systems delete the file with its entry.
            removeFromMediaStore(contentUri, path);

            //Add it to the media library, flagged for its kind of sound only.
            String title = (item.title != null && item.title.trim().length() > 0) ? item.title.trim() : fileName;
            // The type is one of the three known kinds here, so exactly one of the IS_ flags below
            // is true.
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            if (scoped) {
                //The media library makes the file in the public folder; the track is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName + "/");
                // The pending flag hides the entry until the bytes are written, and it is cleared
                // again after copy.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                // insertedUri is set before copying, so a failed copy gets its pending entry
                // deleted in the catch block.
                insertedUri = insert(contentUri, values, title);
                copy(in, insertedUri, target, uri);
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                getContentResolver().update(insertedUri, values, null, null);
            }
            else {
                // Recorded before copying, so a partly written file is deleted on failure.
                copiedFile = target;
                copy(in, null, target, uri);
                // The path and the size are given only on older systems; the size is read after
                // the copy so it counts the written bytes.
                values.put(MediaStore.MediaColumns.DATA, path);
                values.put(MediaStore.MediaColumns.SIZE, target.length());
                insertedUri = insert(contentUri, values, title);
            }

            //Make it the default sound.
            try {
                // A refusal by the system or a type the system rejects becomes a user-worded
                // Failure, which rolls back the new entry.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, insertedUri);
            }
            catch (SecurityException | IllegalArgumentException e) {
                throw new Failure(getString(R.string.set_sound_error_not_allowed));
            }

            //The system skips a sound it can't read without saying so.
            if (!insertedUri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                throw new Failure(getString(R.string.set_sound_error_not_set, title));
            }

            // Reached only after the read-back matched the new entry.
            broadcastRingtoneSet(insertedUri, type);
        }
        catch (Exception e) {
            //Undo what was done, then tell why.
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException closeError) {
                    // Nothing more to undo.
                }
            }
            // Deleting the entry also takes its file on newer systems; on older ones the file is
            // removed separately just below.
            if (insertedUri != null) {
                deleteEntry(insertedUri);
            }
            if (copiedFile != null && copiedFile.exists()) {
                copiedFile.delete();
            }

            // Failure messages are already worded for the user; any other exception, such as a
            // RuntimeException from the resolver, falls back to its class name.
            String message = e.getMessage();
            if (message == null || message.length() == 0) {
                message = e.getClass().getSimpleName();
            }
            broadcastError(message, type);
        }
    }

    // The public folder for a kind of sound, or null when the type is unknown.
    private static String getDirectoryName(int type) {
        // Combined or other type values fall to the default and are rejected.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    // The last path segment of the track's uri, made safe as a file name; null when there is none.
    private static String getFileName(String uri) {
        String name;
        // A uri with a scheme takes its last path segment; a plain path takes the File name, e.g.
        // "/sdcard/Music/Intro.mp3" gives "Intro.mp3".
        if (Uri.parse(uri).getScheme() != null) {
            name = Uri.parse(uri).getLastPathSegment();
        }
        else {
            name = new File(uri).getName();
        }

        if (name == null) {
            return null;
        }

        // Characters not allowed in file names, and control characters, become "_", e.g.
        // "Track:1.mp3" gives "Track_1.mp3"; "." and ".." are rejected because they would name the
        // folder itself or its parent.
        name = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
        if (name.length() == 0 || name.equals(".") || name.equals("..")) {
            return null;
        }

        return name;
    }

    private static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0 && dot < fileName.length() - 1) {
            String extension = fileName.substring(dot + 1).toLowerCase(Locale.US);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType != null && mimeType.length() > 0) {
                return mimeType;
            }
        }

        return "audio/*";
    }

    // Opens the track: a bundled asset, a web track, or any other uri the system can open.
    private InputStream openTrack(AudioItem item, String uri, String folder) throws Failure {
        if (item.isAsset()) {
            // For example folder "audio" and uri "a.mp3" open the asset "audio/a.mp3"; without a
            // folder the uri is the asset path.
            String assetPath = (folder != null && folder.length() > 0) ? folder + "/" + uri : uri;
            try {
                return getAssets().open(assetPath);
            }
            catch (IOException e) {
                throw new Failure(getString(R.string.set_sound_error_track_not_found, assetPath));
            }
        }

        if (item.isWebLink()) {
            return download(uri);
        }

        try {
            // A null stream is turned into FileNotFoundException so it gives the same not-found
            // Failure.
            InputStream in = getContentResolver().openInputStream(Uri.parse(uri));
            if (in == null) {
                throw new FileNotFoundException(uri);
            }
            return in;
        }
        catch (IOException | SecurityException e) {
            throw new Failure(getString(R.string.set_sound_error_track_not_found, uri));
        }
    }

    // The body of a web track; the connection closes with the stream.
    private InputStream download(String uri) throws Failure {
        HttpURLConnection connection = null;
        try {
            // The cast fails for a URL whose connection is not HTTP; that is caught below and
            // reported as a download failure.
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setRequestProperty("Accept", "audio/*");

            // Any status other than 200 fails, including 206 and any redirect the connection did
            // not follow itself.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new Failure(getString(R.string.set_sound_error_download, uri));
            }

            // The connection is left open here; it is released when the returned stream is closed.
            return connection.getInputStream();
        }
        catch (IOException | ClassCastException e) {
            if (connection != null) {
                connection.disconnect();
            }
            throw new Failure(getString(R.string.set_sound_error_download, uri));
        }
    }

    /**
     * The resolver returns null when it refuses the row, which is turned into a Failure naming the
     * title.
     */
    private Uri insert(Uri contentUri, ContentValues values, String title) throws Failure {
        Uri insertedUri = getContentResolver().insert(contentUri, values);
        if (insertedUri == null) {
            throw new Failure(getString(R.string.set_sound_error_media_store, title));
        }
        return insertedUri;
    }

    // Copies the stream to the media library's entry (or else the file) and closes the stream.
    private void copy(InputStream in, Uri entry, File target, String uri) throws Failure {
        try {
            // A null entry selects the older path, where the file is written directly.
            OutputStream out = (entry != null) ? getContentResolver().openOutputStream(entry) : new FileOutputStream(target);
            if (out == null) {
                // Only the resolver can return null here; new FileOutputStream throws instead.
                throw new FileNotFoundException(entry.toString());
            }
            try {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            finally {
                // out is closed even after a failed write; the caller then deletes the partial
                // entry or file.
                out.close();
            }
        }
        catch (IOException e) {
            throw new Failure(getString(R.string.set_sound_error_copy, uri, target.getPath()));
        }
        finally {
            try {
                // The track stream is always closed here, so the caller's catch block closes it a
                // second time at most.
                in.close();
            }
            catch (IOException e) {
                // Everything was read.
            }
        }
    }

    /**
     * Matches an older entry by its stored file path, so the new insert does not sit beside a
     * stale row for the same file.
     */
    private void removeFromMediaStore(Uri contentUri, String path) {
        try {
            getContentResolver().delete(contentUri,
                    MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        }
        catch (RuntimeException e) {
            // Not ours to delete: the new entry is added beside it.
        }
    }

    /**
     * Errors are ignored so that the error broadcast is still sent.
     */
    private void deleteEntry(Uri uri) {
        try {
            getContentResolver().delete(uri, null, null);
        }
        catch (RuntimeException e) {
            // Nothing more to undo.
        }
    }

    private void broadcastRingtoneSet(Uri uri, int type) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_RINGTONE_SET);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_RINGTONE_URI, uri.toString());
        intent.putExtra(EXTRA_RINGTONE_TYPE, type);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The type may be -1 when the request carried none.
     */
    private void broadcastError(String message, int type) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_RINGTONE_TYPE, type);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // A reason to give up, already worded for the user.
    private static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;

        /**
         * Checked, so each helper declares it; onHandleIntent catches it with every other
         * exception and broadcasts its message.
         */
        Failure(String message) {
            super(message);
        }
    }
}
