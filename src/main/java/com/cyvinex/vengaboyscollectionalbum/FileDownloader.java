/*
 * Fetches a URL into a file on IntentService's single worker thread, so queued requests run one
 * after another while cancel requests are recorded on the main thread as they arrive. Each request
 * carries a timestamp. onStartCommand stores the newest cancel time for each source URI in a
 * shared concurrent map, and isCancelled compares against it before connecting and before every
 * read in copy. Results go out through LocalBroadcastManager, which delivers only inside this
 * process, and each broadcast carries the request's extras so receivers can match it to its
 * request.
 */
package com.cyvinex.vengaboyscollectionalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS and then DOWNLOADED, CANCELLED or ERROR, each carrying the extras of the request. A
 * download that does not finish leaves no file behind.
 */
public class FileDownloader extends IntentService {

    private static final String PACKAGE = "com.cyvinex.vengaboyscollectionalbum.";
    private static final String ACTION_CANCEL = PACKAGE + "FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = PACKAGE + "extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = PACKAGE + "extra.TIMESTAMP";

    /** Time of the latest cancel request by key: it stops the requests made before it. */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A cancel is noted here, at once, rather than queued behind the download it stops. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA_FROM_URI) != null) {
            // A cancel with no TIMESTAMP is stored as Long.MAX_VALUE, so it stops every request
            // for that URI, including ones queued later.
            cancelled.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
        }
        // The cancel intent is still queued, and onHandleIntent discards it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelled.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request with no TIMESTAMP counts as 0, so any recorded cancel for its URI stops it.
        // With a cancel stamped 1000, requests stamped 900 or 1000 are stopped and one stamped
        // 1100 goes ahead.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private void broadcast(String name, Intent request, Intent extras) {
        Intent intent = new Intent(PACKAGE + "FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (extras != null) {
            // Keys in extras replace request extras of the same name, because they are copied
            // second.
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Cancel intents reach the queue too and do nothing here.
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        File file = new File(request.getStringExtra(PACKAGE + "extra.TO_PATH"));
        // CANCELLED stays the result when the request was cancelled before starting or copy
        // stopped early; any error message turns it into ERROR below.
        String result = "CANCELLED";
        String errorMessage = null;

        if (!isCancelled(request)) {
            broadcast("DOWNLOADING", request, null);
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                // A connect or read timeout throws SocketTimeoutException, an IOException, so it
                // ends as ERROR.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                String accept = request.getStringExtra(PACKAGE + "extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                String type = connection.getContentType();
                // Only 200 counts as success, so a 206 or a 404 ends as ERROR with a message such
                // as "HTTP 404 Not Found: " and the URI.
                if (code != HttpURLConnection.HTTP_OK) {
                    errorMessage = "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri;
                } else if (isUnacceptable(type, request.getStringArrayListExtra(PACKAGE + "extra.UNACCEPTABLE_MIME_TYPES"))) {
                    errorMessage = "Unacceptable content type " + type + ": " + fromUri;
                } else if (copy(connection, file, request)) {
                    result = "DOWNLOADED";
                }
            } catch (IOException e) {
                errorMessage = e.toString() + ": " + fromUri;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        Intent extras = new Intent();
        if (errorMessage != null) {
            result = "ERROR";
            extras.putExtra(PACKAGE + "extra.ERROR_MESSAGE", errorMessage);
        }
        if (!result.equals("DOWNLOADED")) {
            // Removes the partial file of an unfinished copy; it also runs when no copy began,
            // deleting whatever is at TO_PATH.
            file.delete();
        }
        broadcast(result, request, extras);
    }

    private static boolean isUnacceptable(String type, List<String> unacceptableTypes) {
        if (type != null && unacceptableTypes != null) {
            for (String unacceptable : unacceptableTypes) {
                // A case-insensitive prefix match, so "text/" rejects "Text/HTML; charset=UTF-8";
                // a null type or a null list rejects nothing.
                if (type.toLowerCase(Locale.ROOT).startsWith(unacceptable.toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Copies the body into file, with PROGRESS at most every 200 ms and at the end; false when cancelled. */
    private boolean copy(HttpURLConnection connection, File file, Intent request) throws IOException {
        // getContentLength gives -1 when the length is unknown, and that is sent as TOTAL_BYTES 0.
        long totalBytes = Math.max(0, connection.getContentLength());
        long progressBytes = 0;
        // Starting at 0 makes the first read send PROGRESS.
        long lastProgressMillis = 0;
        byte[] buffer = new byte[8192];
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            int count = 0;
            while (count >= 0) {
                // This is checked before each read, so a cancel takes effect within one read,
                // which may block for up to the 30 s read timeout.
                if (isCancelled(request)) {
                    return false;
                }
                count = in.read(buffer);
                if (count > 0) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                }
                long now = System.currentTimeMillis();
                // End of stream always sends a last PROGRESS, so receivers get the final byte
                // count even inside the 200 ms window.
                if (count < 0 || now - lastProgressMillis >= 200) {
                    lastProgressMillis = now;
                    Intent progress = new Intent();
                    progress.putExtra(PACKAGE + "extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra(PACKAGE + "extra.TOTAL_BYTES", totalBytes);
                    broadcast("PROGRESS", request, progress);
                }
            }
        } finally {
            // The finally also closes both streams on the cancelled return and on an exception.
            out.close();
            in.close();
        }
        return true;
    }
}
