/*
 * Queues download requests on the IntentService worker thread, while cancel requests are handled
 * at once on the main thread; the two meet in a shared concurrent set of cancelled URLs. The
 * worker checks that set before it starts and after each chunk it reads. It writes into a ".part"
 * file beside the target and renames it only when the body is complete. Every event goes out as a
 * local broadcast that copies the request's extras, so receivers can tell requests apart by their
 * own FROM_URI and TO_PATH.
 */
package com.valdedex.mp3dangdutnellakharisma;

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
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. It reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each broadcast carrying the request's extras.
 * A CANCEL for a URL stops its download, running or queued, and leaves no partial file.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.valdedex.mp3dangdutnellakharisma.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";

    /**
     * onStartCommand writes to this set on the main thread and onHandleIntent drains it on the
     * worker, hence a concurrent set; a URL is removed once its cancel has been acted on.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while a download may be running on the worker.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel is never queued behind running downloads, which is what lets it stop one
            // mid-transfer.
            cancelled.add(intent.getStringExtra(PREFIX + "extra.FROM_URI"));
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void report(Intent request, String event, String errorMessage) {
        // The action is the event name appended, e.g. "...FileDownloader.broadcast.PROGRESS".
        Intent broadcast = new Intent(PREFIX + "FileDownloader.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        if (errorMessage != null) {
            broadcast.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String from = request.getStringExtra(PREFIX + "extra.FROM_URI");
        File to = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
        // The body goes to the ".part" file so TO_PATH only ever appears as a complete file.
        File part = new File(to.getPath() + ".part");
        if (cancelled.remove(from)) {
            report(request, "CANCELLED", null);
            return;
        }
        report(request, "DOWNLOADING", null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                report(request, "ERROR", "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String mimeType = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // The split drops media-type parameters, so "text/html; charset=UTF-8" is checked as
            // "text/html".
            if (mimeType != null && refused != null && refused.contains(mimeType.split(";")[0].trim())) {
                report(request, "ERROR", "Unacceptable type " + mimeType);
                return;
            }
            // This is -1 when the server sends no length, and that -1 is passed on as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long bytes = 0;
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = input.read(buffer)) > 0; ) {
                    if (cancelled.remove(from)) {
                        // Closed before delete so the file is no longer open when it is removed;
                        // the try-with-resources close that follows does nothing further.
                        output.close();
                        part.delete();
                        report(request, "CANCELLED", null);
                        return;
                    }
                    output.write(buffer, 0, n);
                    bytes += n;
                    // A copy of the request, so progress extras never leak into the request used
                    // for later reports.
                    Intent progress = new Intent(request);
                    progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", bytes);
                    progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                    report(progress, "PROGRESS", null);
                }
            }
            if (!part.renameTo(to)) {
                throw new IOException("Unable to write " + to);
            }
            report(request, "DOWNLOADED", null);
        } catch (IOException e) {
            // Any failure, including a failed rename, removes the partial file before reporting
            // ERROR.
            part.delete();
            report(request, "ERROR", e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
