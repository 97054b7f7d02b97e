package com.bravenix.baby.shark.tigabelascorp;

/**
 * Turns fetched text into a {@link TrackInfo}. A stream server's status page (its /7.html) holds
 * one line: current listeners, stream status, peak listeners, max listeners, unique listeners,
 * bitrate and song title, separated by commas (the title may hold commas itself).
 */
final class HtmlParser {

    /**
     * Told the fetched text, or the failure, of a track-info task; called off the main thread.
     */
    interface Callback {
        void htmlLoaded(String html);

        void loadError(Exception exception);
    }

    private HtmlParser() {
    }

    /**
     * The status line of {@code text}, which came from {@code url}; {@link TrackInfo#empty()} when
     * the text holds no such line.
     */
    static TrackInfo extractShoutcastInfo(String url, String text) {
        if (text == null) {
            return TrackInfo.empty();
        }
        String[] fields = text.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return TrackInfo.empty();
        }
        TrackInfo info = new TrackInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return TrackInfo.empty();
        }
        info.details = fields[6].trim();
        return info;
    }

    /**
     * The track info a remote page or an asset's tags give: {@link TrackInfo#empty()} unless the
     * text holds a stream status line.
     */
    static TrackInfo extractTrackInfo(String url, String text) {
        return extractShoutcastInfo(url, text);
    }
}
