package com.cyvinex.vengaboyscollectionalbum;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and reports on the main thread whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onDeleteResult(boolean deleted);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false when the file is missing or cannot be
        // deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // The listener may be null; the result is then dropped.
        if (listener != null) {
            listener.onDeleteResult(deleted);
        }
    }
}
