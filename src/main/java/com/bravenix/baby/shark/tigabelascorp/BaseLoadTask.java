package com.bravenix.baby.shark.tigabelascorp;

import android.os.AsyncTask;

/**
 * A track-info task: loads some text off the main thread and hands it over, either as it is to an
 * {@link HtmlParser.Callback}, or parsed into a {@link TrackInfo} to a {@link Callback}. Both are
 * called on the task's thread, and not at all once the task is cancelled.
 */
abstract class BaseLoadTask<Params> extends AsyncTask<Params, Void, Void> {

    /**
     * Told the parsed {@link TrackInfo}, or the failure's message.
     */
    interface Callback {
        void onResult(TrackInfo result);

        void onError(String errorMessage);
    }

    private final HtmlParser.Callback htmlCallback;
    private final Callback callback;

    BaseLoadTask(HtmlParser.Callback callback) {
        this.htmlCallback = callback;
        this.callback = null;
    }

    BaseLoadTask(Callback callback) {
        this.htmlCallback = null;
        this.callback = callback;
    }

    /** The text this task fetches for {@code param}. */
    abstract String load(Params param) throws Exception;

    /** The track info the text loaded for {@code param} gives. */
    abstract TrackInfo parse(Params param, String text);

    @SafeVarargs
    @Override
    protected final Void doInBackground(Params... params) {
        try {
            String text = load(params[0]);
            if (isCancelled()) {
                return null;
            }
            if (htmlCallback != null) {
                htmlCallback.htmlLoaded(text);
            } else {
                callback.onResult(parse(params[0], text));
            }
        } catch (Exception e) {
            if (isCancelled()) {
                return null;
            }
            if (htmlCallback != null) {
                htmlCallback.loadError(e);
            } else {
                callback.onError(e.getLocalizedMessage());
            }
        }
        return null;
    }
}
