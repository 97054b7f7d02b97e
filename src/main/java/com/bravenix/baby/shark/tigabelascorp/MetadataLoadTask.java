package com.bravenix.baby.shark.tigabelascorp;

import java.net.URL;

/**
 * Fetches a live stream's status page: /7.html on the stream's own server.
 */
final class MetadataLoadTask extends HtmlLoadTask {

    /**
     * Told a stream's parsed {@link TrackInfo}, or an error with its text and a negative code.
     */
    interface Callback {
        void onMetadataLoaded(TrackInfo trackInfo);

        void onMetadataError(String text, int code);
    }

    MetadataLoadTask(HtmlParser.Callback callback) {
        super(callback);
    }

    MetadataLoadTask(BaseLoadTask.Callback callback) {
        super(callback);
    }

    @Override
    String load(String url) throws Exception {
        return super.load(new URL(new URL(url), "/7.html").toString());
    }

    @Override
    TrackInfo parse(String url, String text) {
        return HtmlParser.extractShoutcastInfo(url, text);
    }
}
