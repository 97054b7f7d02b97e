/*
 * Downloads a URL's whole body into memory and decodes it as UTF-8; parse then turns that text
 * into a TrackInfo through HtmlParser.
 */
package com.bravenix.baby.shark.tigabelascorp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches the text at a remote track's URL.
 */
class HtmlLoadTask extends BaseLoadTask<String> {

    HtmlLoadTask(HtmlParser.Callback callback) {
        super(callback);
    }

    HtmlLoadTask(BaseLoadTask.Callback callback) {
        super(callback);
    }

    @Override
    String load(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Stops reading once the task is cancelled, and the bytes read so far are still
            // decoded and returned.
            while (((n = in.read(buffer)) != -1) && !isCancelled()) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // Closes the stream whether reading finishes, fails or is cut short.
            in.close();
        }
    }

    @Override
    TrackInfo parse(String url, String text) {
        return HtmlParser.extractTrackInfo(url, text);
    }
}
