/*
 * Shows a swipeable pager of photos bundled as assets. Their file names, titles and captions come
 * from three parallel string arrays indexed by page position. The adapter builds a viewer fragment
 * per page and keeps weak references to live ones, so the caption toggle and the scroll and
 * selection callbacks can push caption visibility into them. Context and options menus lead to
 * sharing, through a content URI over the asset, or to setting the wallpaper, which first needs
 * storage write permission under request code 2. A receiver registered in onCreate and removed in
 * onDestroy toasts after a wallpaper change this screen started, and caption state survives
 * recreation under "CaptionState".
 */
package com.bravenix.baby.shark.tigabelascorp;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery100967_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Page count and page content both come from the photo resource arrays. fragmentCache maps
	 * each position to the fragment last instantiated there, so the activity can reach live pages
	 * without the fragment manager.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Weak values let a fragment be collected once the state pager drops it. Entries are
		 * cleared but never removed, so a lookup can return a reference whose get() yields null.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentCache;

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
			this.fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();        }

		@Override
		public final int getCount() {
			// The count is the number of file names, so the title and caption arrays need at least
			// as many entries or getItem would index past their ends.
			String[] photoFiles = Gallery100967_Content.this.getResources()
					.getStringArray(R.array.Gallery100967_photo_files);
			return photoFiles.length;
		}

		@Override
		public final Fragment getItem(int position) {
			Fragment fragment = null;
			Resources res = Gallery100967_Content.this.getResources();
			if (res != null) {
				String[] photoFiles = res.getStringArray(R.array.Gallery100967_photo_files);
				String[] photoTitles = res.getStringArray(R.array.Gallery100967_photo_titles);
				String[] photoCaptions = res.getStringArray(R.array.Gallery100967_photo_captions);
				if ((photoFiles != null) && (photoTitles != null) && (photoCaptions != null)) {
					// Example: a file entry "a.jpg" gives
					// "Gallery100967/gallery_660395_495624_100967/a.jpg", the same prefix that
					// getPhotoAssetPath builds.
					String assetPath = "Gallery100967/gallery_660395_495624_100967/" + photoFiles[position];
					// The caption state is captured when the page is created. Later toggles reach
					// the fragment only through setCaptionVisibility.
					fragment = PhotoViewerFragment.newInstance(assetPath, photoTitles[position], photoCaptions[position], captionsShown, captionSettings);
				}
			}
			// Null when resources or any of the three arrays is unavailable.
			return fragment;
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			WeakReference<Fragment> weakRef = fragmentCache.get(position);
			if (null != weakRef) {
				weakRef.clear();
			}
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			// super hands back the fragment still held for this position, or calls getItem to make
			// one. The cast below assumes every page is a PhotoViewerFragment.
			final Object item = super.instantiateItem(container, position);
			if (item != null) {
				final PhotoViewerFragment fragment = (PhotoViewerFragment)item;
				final WeakReference<Fragment> weakRef = fragmentCache.get(position);
				if (null != weakRef) {
					weakRef.clear();
				}
				// Replacing the entry keeps at most one reference per position.
				fragmentCache.put(position, new WeakReference<Fragment>(fragment));
			}
			return item;
		}

	}

	PhotoViewPager pager;
	PhotoPagerAdapter adapter;

	private static AndromoActivity.ActivityFeatures activityFeatures = new AndromoActivity.ActivityFeatures();

	int selectedIndex = -1;
	private boolean useIndexExtra = true;
	private boolean wallpaperEnabled = !BuildFlags.isWallpaperDisabled();
	private boolean shareEnabled = true;
	private boolean captionsEnabled = true;
	/**
	 * Set to 2 in setAsWallpaper and read by the rationale dialog's listener. It must match the
	 * case handled in onRequestPermissionsResult.
	 */
	private int storagePermissionRequestCode;

	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
	/**
	 * Set true just before a direct WallpaperManager write and cleared on failure or by the
	 * receiver. This way the success toast follows only a change requested from this screen.
	 */
	private boolean wallpaperPending = false;

	/**
	 * Field initializers run in order, so captionsEnabled already holds true here.
	 */
	private boolean captionsShown = captionsEnabled;
	private CaptionSettings captionSettings = null;

	private Uri exportPhotoToPictures(int currentIndex, boolean isWallpaperIntent) {
		String assetPath = getPhotoAssetPath(currentIndex);
		String fileName = "", ext = "";
		if (assetPath != "") {
			Uri imgAssetUri = Uri.parse(assetPath);
			if (imgAssetUri != null) {
				fileName = imgAssetUri.getLastPathSegment();
				// A name without a dot gets the default ".jpg".
				ext = (fileName.lastIndexOf(".") >= 0) ? fileName.substring(fileName.lastIndexOf(".")) : ".jpg";
				if (isWallpaperIntent) {
					if (fileName == null || "".equals(fileName)) {
						fileName = "wallpaper";
						ext = ".jpg";
					} else {
						ext = (fileName.lastIndexOf(".") >= 0) ? fileName.substring(fileName.lastIndexOf(".")) : ".jpg";
						fileName = "wallpaper";
					}
				} else {
					if (fileName == null || "".equals(fileName)) {
						fileName = "image";
						ext = ".jpg";
					}
				}

				File mediaStorageDir;
				// getExternalStoragePublicDirectory exists from FROYO on; older releases build the
				// same Pictures path by hand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					mediaStorageDir = new File(
							Environment.getExternalStoragePublicDirectory(
									Environment.DIRECTORY_PICTURES
							)
							, File.separator + "Lagu Baby Shark"
					);
				} else {
					mediaStorageDir = new File(
							Environment.getExternalStorageDirectory()
									+ File.separator + "Pictures"
									+ File.separator + "Lagu Baby Shark"
					);
				}

				if (!mediaStorageDir.exists()) {
					mediaStorageDir.mkdirs();
				}

				// create a unique file name
				String path = null;
				if (mediaStorageDir != null) {
					path = mediaStorageDir.getAbsolutePath();
					if (path != null) {
						path = uniqueFileUri(path, fileName, ext);
					}
				}
				Uri fileUri = null;
				File mediaFile = null;
				if (path != null) {
					fileUri = Uri.parse(path);
					if (fileUri != null) {
						mediaFile = new File(fileUri.getPath());
					}
				}
				if (mediaFile != null) {
					//copy the asset into the created file
					try {
						AssetManager am = this.getResources().getAssets();
						// openFd works only for assets stored uncompressed in the package; a
						// compressed asset throws an IOException here.
						AssetFileDescriptor afd = am.openFd(assetPath);

						copyAssetToFile(afd, mediaFile);

						// The scan runs asynchronously, which is why setPhotoAsWallpaper also
						// queries for or inserts the MediaStore row itself.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
					} catch (IOException e) {
						e.printStackTrace();
						// No partial copy is left to be offered as wallpaper.
						mediaFile.delete();
					}
				}
				// The URI is returned even when the copy failed and the file was deleted;
				// setPhotoAsWallpaper checks File.exists before inserting a row.
				return fileUri;
			}
		}
		return null;
	}

	private static String uniqueFileUri(String path, String baseName,
										String extension) {
		int cnt = 0;
		String uniqueFileName = baseName + extension;
		File file = new File(path, uniqueFileName);
		while (file.exists()) {
			uniqueFileName = baseName + ++cnt + extension;
			file = new File(path, uniqueFileName);
		}
		return "file://" + path + File.separator + uniqueFileName;
	}

	/**
	 * Setting the wallpaper requires WRITE_EXTERNAL_STORAGE. If it is granted, the current page
	 * goes straight to setPhotoAsWallpaper. Otherwise permission is requested, after an
	 * explanatory dialog when the system asks for a rationale, and the flow resumes in
	 * onRequestPermissionsResult.
	 */
	private void setAsWallpaper() {
		this.storagePermissionRequestCode = 2;
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both buttons share this listener; only the positive one requests
								// permission, so cancel just closes the dialog.
								if (which == DialogInterface.BUTTON_POSITIVE) {
									ActivityCompat.requestPermissions(Gallery100967_Content.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											Gallery100967_Content.this.storagePermissionRequestCode);
								}
							}
						};
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Gallery100967_Content.this);
				builder.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.create()
						.show();
			} else {
				// The literal 2 matches the stored code and the case handled in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
			}
		} else {
			setPhotoAsWallpaper( pager.getCurrentItem() );
		}
		
	}

	@Override
	public final void onPageScrollStateChanged(int state) {

	}

	/**
	 * During a drag, the page at position and the incoming page at position + 1 are both refreshed
	 * without animation, so their captions match captionsShown as they come into view.
	 * updateFragmentAt ignores position + 1 past the last page.
	 */
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		updateFragmentAt(position, captionsShown, false);
		updateFragmentAt(position + 1, captionsShown, false);
	}
	
	@Override
	public final void onPageSelected(int position) {
		pager.gestureOwner = null;
		updateFragmentAt(position, captionsShown, false);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery100967_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected int getDetailOverridesResId() {
		int resId = super.getDetailOverridesResId();
		// Each unpinned detail style maps to its pinned counterpart; any other style passes
		// through unchanged.
		if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
			resId = R.style.DetailOverrides_PinnedNoImage;
		}
		return resId;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return activityFeatures.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int currentIndex = pager.getCurrentItem();
		if (currentIndex != -1) {
			// Group ids are the ones added in onCreateContextMenu: 1 is wallpaper and 3 is share.
			// Group 2 is consumed without action, and any other group goes to super.
			switch (item.getGroupId()) {
			case 1:
				if (wallpaperEnabled) {
					setAsWallpaper();
				}
				break;
			case 2:
				break;
			case 3:
				if (shareEnabled) {
					final Intent intent = createShareIntent(currentIndex);
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery100967_activity_title);

		// A saved "CaptionState" overrides the default, falling back to true if the key is absent,
		// so the toggle survives rotation.
		captionsShown = (savedInstanceState != null)
				? savedInstanceState.getBoolean("CaptionState", true)
				: captionsEnabled;
		captionSettings = CaptionSettings.getInstance(this);
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// The receiver stays registered for the activity's lifetime and is paired with
		// unregisterReceiver in onDestroy.
		this.registerReceiver(wallpaperReceiver, filter);

		adapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = (PhotoViewPager)findViewById(R.id.pager);
	    // Converts a 16dp gap between pages into pixels for this display's density.
	    pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);
		
		int page = -1;
		if (useIndexExtra) {
			Bundle extras = getIntent().getExtras();
			int extraValue = -1;
			if (extras != null) {
				// Callers open a given photo by passing "index_position"; a missing extra or -1
				// leaves the pager on page 0.
				extraValue = extras.getInt( "index_position", -1);
				if (extraValue != -1) {
					page = extraValue;
				}
			}
		}
		
		if (page != -1) {
			// false jumps without the scroll animation; ViewPager clamps an index past the end to
			// the last page.
			pager.setCurrentItem( page , false);
		}

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout, AdUnits.AdSize.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);

		// Group ids here are what onContextItemSelected switches on, and an item is added only
		// when its feature flag is on.
		if (wallpaperEnabled) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
			if (!captionsEnabled  ) {
				menu.removeItem(R.id.captions);
			}

			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		if (shareEnabled) {
            // Share is added in code rather than from the menu resource and always shown as a
            // toolbar action. Its id R.id.share is handled in onOptionsItemSelected.
            MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout, AdUnits.AdSize.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.captions:
			captionsShown = !captionsShown;
			int currentIndex = pager.getCurrentItem();
			// Only the current page is updated with animate set to true. Other live
			// pages get false. Pages created later pick up captionsShown in getItem.
			updateFragmentAt(currentIndex, captionsShown, true);
			// Walks every position. Cleared or collected references yield null and are skipped, as
			// is the current page, which was already updated with animation.
			for (int i = 0; i < adapter.getCount(); i++) {
				Fragment cached = null;
				WeakReference<Fragment> weakRef = adapter.fragmentCache.get(i);
				if (weakRef != null) {
					cached = weakRef.get();
				}
				PhotoViewerFragment fragment = (PhotoViewerFragment)cached;
				if ((i != currentIndex) && (fragment != null)) {
					fragment.setCaptionVisibility(captionsShown, false);
				}
			}
			return true;
		case R.id.set_as_wallpaper:
			setAsWallpaper();
			return true;
		case R.id.share:
			startActivity(createShareIntent(pager.getCurrentItem()));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only code 2, the storage request from setAsWallpaper, is handled here. An empty
		// grantResults, as for a cancelled request, does nothing.
		switch (requestCode) {
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setPhotoAsWallpaper( pager.getCurrentItem() );
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Reads the same key as onCreate. This runs after onStart, so the value is in place
			// before pages are refreshed in onResume.
			captionsShown = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (bundle != null) {
	    	// Uses the key that onCreate and onRestoreInstanceState read back.
	    	bundle.putBoolean("CaptionState", captionsShown);
	    }
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	/**
	 * The system sends ACTION_WALLPAPER_CHANGED for any wallpaper change. The toast shows only
	 * while wallpaperPending is set, and clearing the flag makes one request produce one toast.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	/**
	 * Streams the asset to the file in 8 KB chunks until read returns -1. Errors are logged and
	 * rethrown so exportPhotoToPictures can delete the partial file.
	 */
	private static void copyAssetToFile(AssetFileDescriptor afd, File destFile) throws IOException {
		InputStream is = null;
		OutputStream os = null;        
		try {
			byte[] buffer = new byte[8192];
			int read;

			is = new BufferedInputStream(afd.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(destFile));
            read = is.read(buffer);
            while (read != -1) {
                os.write(buffer, 0, read);
                read = is.read(buffer);
            }
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (is != null) { is.close(); }
				if (os != null) { os.close(); }
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}            
		}
	}

	/**
	 * Builds an ACTION_SEND chooser whose stream is a content URI over the asset through the app's
	 * FileAssetProvider authority, so no copy is written. It returns null when sharing is off or
	 * the index has no asset.
	 */
	private Intent createShareIntent(int currentIndex) {
		Intent intent;
		if (shareEnabled) {
			intent = new Intent(Intent.ACTION_SEND);
			// The MIME type is fixed at image/jpeg whatever the file's extension.
			intent.setType("image/jpeg");
			String assetPath = getPhotoAssetPath(currentIndex);
			if( assetPath != "" ){
				Uri imgAssetUri = Uri.parse("content://com.bravenix.baby.shark.tigabelascorp.provider.FileAssetProvider/"+ assetPath);
				intent.putExtra(Intent.EXTRA_STREAM, imgAssetUri);
			}
			else {
				intent = null;
			}
		} else {
			intent = null;
		}
		if (intent != null) {
			return Intent.createChooser(intent, getString(R.string.share_using));
		} else {
			return null;
		}
	}


	/**
	 * Returns an empty string for an index outside the array or for a blank entry, and callers
	 * test for that before use. Otherwise the result is the gallery folder prefix plus the file
	 * name.
	 */
	private String getPhotoAssetPath(int currentIndex) {
		String assetPath = "";
		String[] photoFiles = this.getResources().getStringArray(R.array.Gallery100967_photo_files);
		
		if( ( currentIndex < 0) || ( currentIndex >= photoFiles.length) || "".equals(photoFiles[currentIndex])){
			assetPath = "";
		}
		else {
			assetPath = "Gallery100967/gallery_660395_495624_100967/" + photoFiles[currentIndex];
		}
			
		return assetPath;
	}

	/**
	 * Below Gingerbread, unless WallpaperHelper is preferred, the asset is
	 * streamed straight into WallpaperManager. Otherwise a copy is exported, matched to a
	 * MediaStore row, and offered through an ACTION_ATTACH_DATA chooser.
	 */
	private void setPhotoAsWallpaper(int currentIndex){
		if (wallpaperEnabled) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
					&& !WallpaperHelper.isPreferred()) {
				//use SDK API method
				String assetPath = getPhotoAssetPath(currentIndex);
				if (assetPath != "") {
					try (InputStream is = getResources().getAssets().open(assetPath)) {
						// The flag is set before the write, so the change broadcast that setStream
						// triggers shows the success toast.
						wallpaperPending = true;
						WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
						wallpaperManager.setStream(is);
						getActivityTitleForAnalytics();
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			} else if (wallpaperEnabled) {
				//use android.intent.action.ATTACH_DATA method
				//	add a content URI to the asset file to the Media Store
				String assetPath = getPhotoAssetPath(currentIndex);
				if (assetPath != "") {
					//	export photo asset to a picture file
					Uri fileUri = exportPhotoToPictures(currentIndex, wallpaperEnabled);
					File imageFile = new File(fileUri.getPath());

					String filePath = imageFile.getAbsolutePath();
					// Looks up a MediaStore row for the exported path. If none exists yet but the
					// file does, a row holding only its DATA path is inserted, giving a content
					// URI either way.
					Cursor cursor = this.getContentResolver().query(
							Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { Images.Media._ID },
							Images.Media.DATA + "=? ",
							new String[] { filePath }, 
							null
					);

					Uri uri = null;
					if (cursor != null && cursor.moveToFirst()) {
						int id = cursor.getInt(cursor.getColumnIndex(Images.Media._ID));
						uri = Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
					} else if (imageFile.exists()) {
						ContentValues values = new ContentValues();
						values.put(Images.Media.DATA, filePath);
						uri = this.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
					}
					if (cursor != null) {
						cursor.close();
					}

					if (uri != null) {
						Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
						intent.setDataAndType(uri, "image/*");
						intent.putExtra("mimeType", "image/*");
						// These grants let the receiving wallpaper or crop app read and write the
						// media URI.
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
						chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getActivityTitleForAnalytics();
						try {
							startActivity(chooser);
						} catch (ActivityNotFoundException e) {
							// When no app handles ATTACH_DATA, WallpaperHelper is tried first,
							// then a direct setStream of the asset as a last resort.
							if (WallpaperHelper.isAvailable()) {
								WallpaperHelper.launch(this);
							} else {
								//an activity was not found to set the data as wallpaper image
								// so we will use the Wallpaper Manager as a last resort fallback
								try {
									if (assetPath != "") {
										try (InputStream is = getResources().getAssets().open(assetPath)) {
											wallpaperPending = true;
											WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
											wallpaperManager.setStream(is);
											getActivityTitleForAnalytics();
										} catch (IOException e2) {
											wallpaperPending = false;
											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										}
									}
								} catch (NullPointerException e3) {

								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * instantiateItem returns the fragment already held for the position, or creates one through
	 * getItem, so this call also refreshes that position's fragmentCache entry. Positions outside
	 * the page range are ignored.
	 */
	private void updateFragmentAt(int position, boolean visible, boolean animate) {
		if ((position >= 0) && (position < adapter.getCount())) {
			PhotoViewerFragment fragment = (PhotoViewerFragment)adapter.instantiateItem(pager, position);
			if (fragment != null) {
				fragment.setCaptionVisibility(visible, animate);
			}
		}
	}

}
