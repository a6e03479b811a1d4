package com.RaldaRa.SaifAmer;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and calls back on it with the result.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * Succeeds only if every given file was deleted.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths)
            success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null)
            callback.onDeleted(success);
    }
}
