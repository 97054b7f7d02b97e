package com.bravenix.baby.shark.tigabelascorp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file with an HTTP GET.
 */
public final class FileFetcher {
    private FileFetcher() {
    }

    /**
     * Follows a fetch; its onProgress answers whether to cancel.
     */
    public interface FetchListener {
        /**
         * The size to be fetched, 0 when the server does not tell it.
         */
        void setTotalBytes(long bytes);

        /**
         * How many bytes to fetch between two onProgress calls.
         */
        int getProgressStep();

        /**
         * The bytes fetched so far, at each step and once at the end; true cancels the fetch.
         */
        boolean onProgress(long progressBytes);
    }

    /**
     * Fetches from into toFile, sending accept as the Accept header when given. An HTTP error, a
     * Content-Type in refusedMimeTypes or a failed transfer is an IOException; a cancel returns.
     * Neither leaves a partial file.
     */
    public static void fetch(String from, File toFile, String accept, Collection<String> refusedMimeTypes,
                             FetchListener listener) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        try {
            final InputStream in = connection.getInputStream();
            final String type = connection.getContentType();
            if (type != null && refusedMimeTypes != null
                    && refusedMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Refused content type " + type + ": " + from);
            }
            listener.setTotalBytes(Math.max(0, connection.getContentLength()));
            final int step = listener.getProgressStep();
            final OutputStream out = new FileOutputStream(toFile);
            boolean complete = false;
            try {
                final byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    if (total - reported >= step) {
                        reported = total;
                        if (listener.onProgress(total)) return;
                    }
                }
                complete = !listener.onProgress(total);
            } finally {
                out.close();
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
