/*
 * Runs one download at a time on the worker thread of an AudioCacheWorker. It announces the start,
 * checks the target file, connects, and rejects non-OK responses and listed content types. It then
 * streams the body into the file while broadcasting a running byte count. The cancelled flag, set
 * when the service is destroyed, is checked before each read and again after the loop. The
 * connection is disconnected on every path.
 */
package com.RaldaRa.SaifAmer;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP and reports DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR as local broadcasts, each with the request's extras.
 */
public class FileDownloader extends AudioCacheWorker {

    public FileDownloader() {
        // Passing false means onStartCommand posts no foreground notification for this worker.
        super("FileDownloader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUri = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.FROM_URI");
        final File file = new File(intent.getStringExtra("com.RaldaRa.SaifAmer.extra.TO_PATH"));
        broadcast(new Intent("com.RaldaRa.SaifAmer.FileDownloader.broadcast.DOWNLOADING").putExtras(intent));
        HttpURLConnection connection = null;
        boolean writing = false;
        try {
            // An existing file fails the request unless OVERWRITE is true; writing is still false
            // here, so the catch leaves that file in place.
            if (file.exists() && !intent.getBooleanExtra("com.RaldaRa.SaifAmer.extra.OVERWRITE", false))
                throw new IOException("File exists: " + file);
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request, so the Accept header has to be set before this
            // call.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            // The MIME type is the content type without its parameters, e.g. "text/html" of
            // "text/html; charset=utf-8".
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra("com.RaldaRa.SaifAmer.extra.UNACCEPTABLE_MIME_TYPES");
            // For example, "text/html; charset=utf-8" is checked against the list as "text/html".
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable MIME type " + contentType + " of " + fromUri);
            // TOTAL_BYTES is -1 when the server gives no length.
            final long total = connection.getContentLength();
            long progress = 0;
            // From here on, a failure deletes the file, because opening the output stream
            // truncates it and it may hold a partial body.
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                // read returns -1 at the end of the stream; cancellation is checked before each
                // read, so a cancel stops after at most one buffer.
                for (int n; !cancelled && (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                    progress += n;
                    // There is one PROGRESS broadcast per read. For a 40000-byte body whose reads
                    // fill the buffer, the counts are 16384, 32768 and 40000.
                    broadcast(new Intent("com.RaldaRa.SaifAmer.FileDownloader.broadcast.PROGRESS").putExtras(intent)
                            .putExtra("com.RaldaRa.SaifAmer.extra.PROGRESS_BYTES", progress)
                            .putExtra("com.RaldaRa.SaifAmer.extra.TOTAL_BYTES", total));
                }
            }
            if (cancelled) {
                // A cancelled download leaves no partial file behind.
                file.delete();
                broadcast(new Intent("com.RaldaRa.SaifAmer.FileDownloader.broadcast.CANCELLED").putExtras(intent));
            } else {
                broadcast(new Intent("com.RaldaRa.SaifAmer.FileDownloader.broadcast.DOWNLOADED").putExtras(intent));
            }
        } catch (IOException e) {
            // Only a partly written file is deleted, never one that was there before.
            if (writing)
                file.delete();
            broadcast(new Intent("com.RaldaRa.SaifAmer.FileDownloader.broadcast.ERROR").putExtras(intent)
                    .putExtra("com.RaldaRa.SaifAmer.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
