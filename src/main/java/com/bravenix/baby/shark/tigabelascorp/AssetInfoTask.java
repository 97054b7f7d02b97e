/*
 * Extends BaseLoadTask for an asset's file descriptor: load reads up to four metadata tags into
 * newline-separated text, and parse hands that text to HtmlParser.extractTrackInfo. Load closes
 * the descriptor, so parse must not read from it.
 */
package com.bravenix.baby.shark.tigabelascorp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset track's tags (title, artist, album, year) from its file descriptor, one a line.
 */
final class AssetInfoTask extends BaseLoadTask<AssetFileDescriptor> {

    /**
     * This order fixes the line order of load's text; a missing tag adds no line, so a line's
     * position does not tell which tag it holds.
     */
    private static final int[] KEYS = {
            MediaMetadataRetriever.METADATA_KEY_TITLE,
            MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_ALBUM,
            MediaMetadataRetriever.METADATA_KEY_YEAR
    };

    AssetInfoTask(HtmlParser.Callback callback) {
        super(callback);
    }

    AssetInfoTask(BaseLoadTask.Callback callback) {
        super(callback);
    }

    @Override
    String load(AssetFileDescriptor fd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length pick the track's bytes out of the packed asset file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            StringBuilder tags = new StringBuilder();
            for (int key : KEYS) {
                String tag = retriever.extractMetadata(key);
                if (tag != null) {
                    tags.append(tag).append('\n');
                }
            }
            return tags.toString();
        } finally {
            retriever.release();
            fd.close();
        }
    }

    @Override
    TrackInfo parse(AssetFileDescriptor fd, String text) {
        return HtmlParser.extractTrackInfo(null, text);
    }
}
