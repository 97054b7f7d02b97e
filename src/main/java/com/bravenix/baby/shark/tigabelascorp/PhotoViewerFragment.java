package com.bravenix.baby.shark.tigabelascorp;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of the photo viewer: the photo, with its title and caption in a panel that slides in
 * and out. Long-pressing the page opens the viewer's context menu.
 */
public class PhotoViewerFragment extends Fragment {
	private static final String ASSET_PATH = "assetPath";
	private static final String TITLE = "title";
	private static final String CAPTION = "caption";
	private static final String CAPTIONS_VISIBLE = "captionsVisible";

	private CaptionSettings cache;
	private boolean captionsVisible;
	private SlidingPanel captionPanel;

	public static PhotoViewerFragment newInstance(final String assetPath, final String title, final String caption,
			final boolean captionsVisible, final CaptionSettings cache) {
		final PhotoViewerFragment fragment = new PhotoViewerFragment();
		final Bundle args = new Bundle();
		args.putString(ASSET_PATH, assetPath);
		args.putString(TITLE, title);
		args.putString(CAPTION, caption);
		fragment.setArguments(args);
		fragment.captionsVisible = captionsVisible;
		fragment.cache = cache;
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated fragment has lost the cache and takes its caption state from its saved state.
		if (cache == null) {
			cache = CaptionSettings.getInstance(getActivity());
		}
		if (savedInstanceState != null) {
			captionsVisible = savedInstanceState.getBoolean(CAPTIONS_VISIBLE, captionsVisible);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.photo_viewer_page, container, false);
		final Bundle args = getArguments();
		final String assetPath = args.getString(ASSET_PATH);

		final ImageView photo = (ImageView) view.findViewById(R.id.photo);
		photo.setTag(assetPath);
		final BitmapDrawable cached = cache.loadBitmap(assetPath, new ImageLoadTask(photo, assetPath));
		if (cached != null) {
			photo.setImageDrawable(cached);
		}
		((TextView) view.findViewById(R.id.photo_title)).setText(args.getString(TITLE));
		((TextView) view.findViewById(R.id.photo_caption)).setText(args.getString(CAPTION));

		captionPanel = (SlidingPanel) view.findViewById(R.id.caption_panel);
		captionPanel.setExpanded(captionsVisible, false);
		registerForContextMenu(view);
		return view;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(CAPTIONS_VISIBLE, captionsVisible);
	}

	/**
	 * Expands or collapses the caption panel, sliding it when animate is true; before the view
	 * exists the state is kept for it.
	 */
	public void setCaptionVisibility(final boolean visible, final boolean animate) {
		captionsVisible = visible;
		if (captionPanel != null) {
			captionPanel.setExpanded(visible, animate);
		}
	}
}
