/*
 * Takes a path as the first execute argument, deletes that file on a worker thread and passes the
 * result back on the main thread.
 */
package com.mivorio.dev675887.app760143;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file (params[0]) off the main thread and reports whether it was deleted to a
 * DeleteCallback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // The result is false when no argument or a null path is given, or when File.delete()
        // fails, which includes a file that does not exist.
        return params.length > 0 && params[0] != null && new File(params[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The callback may be null, and then the result is dropped.
        if (callback != null)
            callback.onResult(result);
    }
}
