package com.mirator.ThahaAlJunayd;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that read a track's information in the background for
 * the track information dialog. The activity keeps the running task and
 * cancels it when the dialog is dismissed: a cancelled task calls back nothing.
 *
 * By default the task reads the title, artist, album and year of a track with
 * a MediaMetadataRetriever and hands them to a FileMetadataCallback; the tag
 * readers only say how the retriever gets its data. Other tasks replace run()
 * and deliver().
 */
abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Boolean> {

    private final FileMetadataTask.FileMetadataCallback callback;

    // The tags read by the default run(), never null.
    String title = "";
    String artist = "";
    String album = "";
    String year = "";

    // Why the task failed, never null.
    String errorMessage = "";

    MetadataTask(FileMetadataTask.FileMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    @SafeVarargs
    protected final Boolean doInBackground(Params... params) {
        Params source = (params != null && params.length > 0) ? params[0] : null;
        if (source == null) {
            errorMessage = "No data source";
            return false;
        }

        try {
            return run(source);
        }
        catch (Exception e) {
            errorMessage = describe(e);
            return false;
        }
    }

    @Override
    protected final void onPostExecute(Boolean result) {
        // A cancelled task has no one left to tell.
        if (!isCancelled()) {
            deliver(result != null && result);
        }
    }

    /**
     * Does the work in the background; true on success. Reads the tags of the
     * source by default.
     */
    boolean run(Params source) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, source);

            // A file without tags is still a success: the caller falls back to its own title.
            title = extract(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            artist = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            year = extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        }
        finally {
            release(retriever);
        }

        return true;
    }

    /**
     * Points the retriever at the source. The tag readers override this; a
     * task that reads no tags refuses.
     */
    void setDataSource(MediaMetadataRetriever retriever, Params source) throws Exception {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " reads no tags");
    }

    /**
     * Reports the result on the main thread; never called after cancel().
     */
    void deliver(boolean success) {
        if (callback == null) {
            return;
        }

        if (success) {
            callback.onSuccess(title, artist, album, year);
        }
        else {
            callback.onError(errorMessage);
        }
    }

    static String describe(Exception e) {
        String message = e.getMessage();
        return (message != null && message.length() > 0) ? message : e.getClass().getSimpleName();
    }

    private static String extract(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (Exception e) {
            // Nothing more to free.
        }
    }
}
