package com.mirator.ThahaAlJunayd;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the title, artist, album and year of a web track (by its URL) or of a
 * file (by its path) in the background.
 */
class FileMetadataTask extends MetadataTask<String> {

    /**
     * Told on the main thread what the track holds; empty strings stand for
     * missing tags.
     */
    interface FileMetadataCallback {
        void onError(String errorMessage);

        void onSuccess(String title, String artist, String album, String year);
    }

    FileMetadataTask(FileMetadataCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) throws Exception {
        String source = uri.trim();
        if (source.length() == 0) {
            throw new IllegalArgumentException("No track address");
        }

        String lower = source.toLowerCase(Locale.US);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            retriever.setDataSource(source, new HashMap<String, String>());
        }
        else if (lower.startsWith("file://")) {
            String path = Uri.parse(source).getPath();
            if (path == null || path.length() == 0) {
                throw new IllegalArgumentException("No file path in " + source);
            }
            retriever.setDataSource(path);
        }
        else {
            retriever.setDataSource(source);
        }
    }
}
