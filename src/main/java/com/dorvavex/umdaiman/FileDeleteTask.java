/*
 * Deletes a single file on the AsyncTask worker thread and hands the boolean outcome to a callback
 * on the main thread.
 */
package com.dorvavex.umdaiman;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one path off the main thread and reports on the main thread whether the delete worked.
 */
@SuppressWarnings("deprecation")
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. File.delete returns false when nothing was removed, for
        // example when the file does not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
