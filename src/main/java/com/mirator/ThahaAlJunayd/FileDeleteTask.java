package com.mirator.ThahaAlJunayd;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onResult(boolean result);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        if (params == null || params.length <= 0) {
            return Boolean.FALSE;
        }

        String path = params[0];
        if (path == null || path.length() <= 0) {
            return Boolean.FALSE;
        }

        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }

        //The result is whether the file is gone.
        return Boolean.valueOf(!file.exists());
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onResult(result != null && result.booleanValue());
        }
    }
}
