package com.mirator.ThahaAlJunayd;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads the title, artist, album and year of a track bundled in the assets in
 * the background. The task owns the descriptor it is given and closes it.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    // The descriptor to close, also when the task is cancelled before it runs.
    private volatile AssetFileDescriptor descriptor;

    AssetMetadataTask(FileMetadataTask.FileMetadataCallback callback) {
        super(callback);
    }

    /**
     * Starts reading the tags of the asset behind the descriptor.
     */
    final AsyncTask<AssetFileDescriptor, Void, Boolean> execute(AssetFileDescriptor afd) {
        descriptor = afd;
        return super.execute(afd);
    }

    @Override
    boolean run(AssetFileDescriptor afd) throws Exception {
        try {
            return super.run(afd);
        }
        finally {
            close(afd);
        }
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws Exception {
        retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    @Override
    protected void onCancelled(Boolean result) {
        // Called once the work is over, or when it never started.
        close(descriptor);
        super.onCancelled(result);
    }

    private void close(AssetFileDescriptor afd) {
        if (afd == null) {
            return;
        }

        try {
            afd.close();
        }
        catch (Exception e) {
            // Already closed.
        }

        if (descriptor == afd) {
            descriptor = null;
        }
    }
}
