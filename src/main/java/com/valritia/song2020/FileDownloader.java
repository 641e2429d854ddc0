/*
 * Downloads one request at a time on the service's worker thread and reports its course as local
 * broadcasts: DOWNLOADING first, PROGRESS during the copy, then one of DOWNLOADED, CANCELLED or
 * ERROR. handle leaves the network work to fetch and turns an IOException into an error message.
 * Because the copy loop can also stop quietly on a cancel, success needs both no exception and no
 * cancel.
 */
package com.valritia.song2020;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH. An HTTP error, a content type in
 * UNACCEPTABLE_MIME_TYPES, a failure or a cancel removes the file. PROGRESS goes out for the first
 * chunk, then at most twice a second.
 */
public class FileDownloader extends CancellableIntentService {
    private static final String EXTRA = "com.valritia.song2020.extra.";

    public FileDownloader() {
        super("FileDownloader", false);
    }

    @Override
    void handle(final Intent intent) {
        final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        answer("DOWNLOADING", intent);
        String errorMessage = null;
        try {
            fetch(intent, file);
        } catch (final IOException exc) {
            errorMessage = exc.toString();
        }
        // A cancel ends fetch without an exception and can leave a partial file, so cancelled is
        // checked again here.
        if (errorMessage == null && !cancelled) {
            answer("DOWNLOADED", intent);
        } else {
            file.delete();
            // The answer is built from a copy of the request, so ERROR_MESSAGE is added without
            // changing it; after a cancel with no failure the message is null.
            answer(cancelled ? "CANCELLED" : "ERROR", new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", errorMessage));
        }
    }

    private void fetch(final Intent intent, final File file) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
        try {
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            final int code = connection.getResponseCode();
            // Integer division keeps only 200 to 299: 404 gives 4 and 301 gives 3, so both throw.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, trimmed and lowercased:
            // text/html; charset=utf-8 becomes text/html, so list entries match only when written
            // in lowercase.
            if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // getContentLength gives -1 when the server sends no length, and TOTAL_BYTES passes
            // that on unchanged.
            final long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Zero makes the first elapsed time far above 500 ms, which is how the first chunk
            // always sends PROGRESS.
            long progressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                int count;
                // The cancel check comes first, so a cancel stops the loop before the next read;
                // read returns -1 at the end of the stream, which ends the loop.
                while (!cancelled && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // Bytes are counted for every chunk but sent at most every 500 ms; chunks at
                    // 0, 200 and 600 ms send PROGRESS at 0 and 600.
                    if (System.currentTimeMillis() - progressTime >= 500) {
                        progressTime = System.currentTimeMillis();
                        answer("PROGRESS", new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", progressBytes).putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                    }
                }
            }
        } finally {
            // Runs even when the status or content-type check throws, so the connection is
            // released on every path.
            connection.disconnect();
        }
    }
}
