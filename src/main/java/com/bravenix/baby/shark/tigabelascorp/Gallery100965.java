/*
 * Shows the photos bundled as assets in a list or grid, and long-pressing a photo offers to set it
 * as wallpaper or share it. Clicking a photo opens a detail activity at that position. Choosing
 * "set as wallpaper" first asks for external-storage write permission and keeps the position in
 * pendingPosition until the permission result arrives. setAsWallpaper then copies the asset into
 * the public pictures directory, registers the copy with the media store and offers it to other
 * apps through a chooser, setting the wallpaper directly only as a fallback. wallpaperPending
 * links each direct wallpaper write to the receiver that shows the success toast.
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Photo index grid activity.
 */
public class Gallery100965 extends AndromoActivity implements ItemClickListener {
	// State flag: set to true to enable setting images as wallpaper
	private static boolean wallpaperEnabled = !BuildFlags.isWallpaperDisabled();
	// State flag: set to true to enable sharing images
	private static boolean shareEnabled = true;
	
	/**
	 * Static, so every instance of this activity shares one checker for isParentReachable.
	 */
	private static AndromoActivity.ActivityFeatures parentChecker = new AndromoActivity.ActivityFeatures();
	
	/**
	 * -1 means the mode has not been read yet; onCreate fills it from AppNames only in that case.
	 */
	int screenMode = -1;
	PhotoAdapter photoAdapter;

	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	
	private int lastIndex = -1;
	/**
	 * Set just before a direct WallpaperManager write and cleared when the write fails or the
	 * change broadcast is handled. This lets the receiver tell this activity's changes apart from
	 * wallpaper changes made elsewhere.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so the register and unregister calls
	 * stay paired over the activity's lifetime.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	
	/**
	 * Set to 2 before a wallpaper permission request; onRequestPermissionsResult matches that same
	 * value.
	 */
	int permissionRequestCode;
	/**
	 * Position saved across the asynchronous permission request so the granted callback can still
	 * act on the photo that was chosen.
	 */
	private int pendingPosition;

	/**
	 * Broadcast receiver that detects wallpaper changes.
	 */
	private final class WallpaperReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			// Any ACTION_WALLPAPER_CHANGED broadcast arriving while nothing is pending is ignored,
			// so the toast appears only once per direct write.
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The receiver is registered before any other setup, so it is already listening by the
		// time a wallpaper can be set.
		final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, filter);
	
		if (screenMode == -1) {
			screenMode = AppNames.getScreenMode(this);
		}
		
		setToolbarTitle(R.string.Gallery100965_activity_title);

		// attach the adapter to the grid
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		if (recyclerView != null) {
	        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	        // Each cell gets a third of the shorter screen side. The column count is rounded up so
	        // that cells cover the full width, and the width is then recomputed. Example
	        // 1080x1920: itemWidth = min(360, 640) = 360, spanCount = 3, and 3 < 3.0 is false, so
	        // the width stays 360. Example 1920x1080: itemWidth = 360, spanCount = 5, and 5 < 5.33
	        // is true, so spanCount becomes 6 and the width becomes 1920/6 = 320.
	        itemWidth = Math.min(display.getWidth() / 3, display.getHeight() / 3);
	        spanCount = display.getWidth() / itemWidth; 
	        if (spanCount < (double) display.getWidth() / itemWidth) {
	        	spanCount++;
	        }
	        itemWidth = display.getWidth() / spanCount; 
	        
			recyclerView.setHasFixedSize(true);
	
			// layoutType 1 selects the grid; 0 and any other value fall back to a single-column
			// list.
			switch (layoutType) {
				case 0: // list
					layoutManager = new LinearLayoutManager(this);
					break;
	
				case 1: // grid
					layoutManager = new GridLayoutManager(this, spanCount);
					break;
	
				default:
					layoutManager = new LinearLayoutManager(this);
			}
			
			recyclerView.setLayoutManager(layoutManager);
		
			photoAdapter = new PhotoAdapter(this, itemWidth, this);
			// The spacing decoration is added only for the grid layout.
			if (layoutType == 1) {
				recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
			}
			recyclerView.setAdapter(photoAdapter);
		}
		
		final LinearLayout adHolderLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adHolderLayout);	// Load ad
	}
	
	/**
	 * Sets an image as wallpaper, either directly or by handing the exported
	 * image to another app.
	 * @param position
	 *            Index of the resource ID to load.
	 */
	private void setAsWallpaper(final int position) {
		// Returns before any permission-gated work when wallpaper support is switched off by
		// BuildFlags.
		if (!wallpaperEnabled) {
			return;
		}

		// Below API 9, unless WallpaperHelper is preferred, the asset stream goes straight to
		// WallpaperManager. Otherwise the photo is exported and offered to other apps.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.isPreferred()) {
			// Set the wallpaper directly from the asset
			final String photoFilePath = getPhotoPath(position);
			if (photoFilePath != "") {
				try (final InputStream source = getResources().getAssets().open(photoFilePath)) {
					// The flag is raised before setStream, because the change broadcast can arrive
					// only after the write has started.
					wallpaperPending = true;
					WallpaperManager.getInstance(this).setStream(source);
					getActivityTitleForAnalytics();
				} catch (IOException e) {
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
			return;
		}

		// From here on the photo is exported to a public file and offered to other apps through a
		// chooser, rather than written straight to WallpaperManager.
		final String photoFilePath = getPhotoPath(position);
		if (photoFilePath != "") {
			// Export the photo so that another app can use it
			final Uri exportedUri = exportPhoto(position, wallpaperEnabled);
			final File exportedFile = new File(exportedUri.getPath());
			final String exportedPath = exportedFile.getAbsolutePath();

			// Look up the exported file in the media store, adding it when missing
			final Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=? ", new String[]{exportedPath}, null);
			// The content URI for the exported file: an existing media-store row whose DATA column
			// equals the exported path, a newly inserted row, or null when the file is missing.
			Uri contentUri;
			// A row found by the DATA lookup is reused, so exporting the same path twice does not
			// add a duplicate entry.
			if (cursor != null && cursor.moveToFirst()) {
				final int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
				contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
			} else if (exportedFile.exists()) {
				// Inserted only when the copy really exists on disk; a failed copy deletes the
				// file and falls through to null.
				final ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, exportedPath);
				contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				contentUri = null;
			}
			// The cursor is closed on every branch, including when no row was found.
			if (cursor != null) {
				cursor.close();
			}

			// With no content URI the method does nothing further and shows no message.
			if (contentUri != null) {
				final Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
				attachIntent.setDataAndType(contentUri, "image/*");
				attachIntent.putExtra("mimeType", "image/*");
				// The receiving app gets read and write access to the media-store item it is
				// given.
				attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				final Intent chooser = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));
				// The chooser is started as a new task.
				chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getActivityTitleForAnalytics();
				try {
					startActivity(chooser);
				} catch (ActivityNotFoundException e) {
					// When no app handles ACTION_ATTACH_DATA, WallpaperHelper is tried first, and
					// the direct WallpaperManager write is used only when the helper is
					// unavailable.
					if (WallpaperHelper.isAvailable()) {
						WallpaperHelper.launch(this);
						return;
					}
					// No app takes the image: set the wallpaper directly
					try {
						// Reached only when no app handles ACTION_ATTACH_DATA and no WallpaperHelper
						// fallback exists.
						try (final InputStream source = getResources().getAssets().open(photoFilePath)) {
							wallpaperPending = true;
							WallpaperManager.getInstance(this).setStream(source);
							getActivityTitleForAnalytics();
						} catch (IOException e1) {
							// A failed read or write clears the pending flag so that a later
							// unrelated wallpaper change does not trigger the success toast.
							wallpaperPending = false;
							Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
						}
					} catch (NullPointerException e1) {
						// ignored
					}
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery100965_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Supplies strings that specify this Activity's parent Activity.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from the string-array resource
		// activity_000_classes.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Whether the parent can be reached is decided by the shared checker, using the "material"
		// style key.
		return parentChecker.isParentReachable(this, "material");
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
	public boolean onContextItemSelected(final MenuItem item) {
		// Access context menu's position ID, set when creating the menu
		final int position = item.getItemId();
		// The item id carries the adapter position that ThumbnailHolder put in when it built the
		// menu; NO_POSITION means the holder was no longer bound to an item.
		if (position == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}

		// Group ids match those added in onCreateContextMenu: 1 sets the wallpaper and 3 shares
		// the image. Group 2 is consumed with no action.
		switch (item.getGroupId()) {
			case 1:
				// Set as wallpaper
				if (wallpaperEnabled) {
					
					// The request code and position are stored before any permission prompt,
					// because onRequestPermissionsResult reads both later.
					permissionRequestCode = 2;
					pendingPosition = position;

					final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
						// After an earlier denial, a dialog explains the request first; only OK
						// goes on to request the permission, and Cancel leaves the photo unset.
						if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery100965.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

							final String requestText = getString(R.string.file_save_permission_request);
							final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(final DialogInterface dialog, final int which) {
									switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											ActivityCompat.requestPermissions(Gallery100965.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
											break;
											
										case DialogInterface.BUTTON_NEGATIVE:
											break;
									}
								}
								
							};
							
							final AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setMessage(requestText)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.create()
								.show();
							return true;
						}
					
						// No explanation is needed here, so the permission is requested straight
						// away; the wallpaper step resumes in onRequestPermissionsResult.
						ActivityCompat.requestPermissions(Gallery100965.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
						return true;
					}					

					// The permission is already granted, so the wallpaper is set at once.
					setAsWallpaper(position);
				}
				return true;

			case 2:
				return true;

			case 3:
				// Share image
				if (shareEnabled) {
					// getShareIntent returns null when sharing is off or the photo path is empty;
					// in that case nothing is started but the item still counts as handled.
					final Intent intent = getShareIntent(position);
					if (intent != null) {
						startActivity(intent);
					}
				}
				// Handled
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		final LinearLayout adHolderLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adHolderLayout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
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
		setContentView(R.layout.photo_index_main);
	}

	// ActivityCompat.OnRequestPermissionsResultCallback API
	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 2:
				// An empty grantResults array means the request was cancelled, and it is treated
				// like a denial.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsWallpaper(pendingPosition);
				}
				return;
		}
	
		// Request codes other than 2 are passed on to the superclass.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Supplies one thumbnail holder per entry in the Gallery100965_photo_index_files array. Every
	 * cell is sized to the square columnWidth computed by the activity.
	 */
	public static final class PhotoAdapter extends RecyclerView.Adapter {
		private final LayoutInflater inflater;
		
		// This is the array adapter that supplies content to the grid

		// Cache bitmaps so that they're not repeatedly resampled and loaded from
		// assets when the grid is scrolling
		private CaptionSettings imageCache = null;

		Resources resources;
		// Resource ID containing photo references
		int photoFilesResId = R.array.Gallery100965_photo_index_files;
		/**
		 * Read once in the constructor; the item count is its length.
		 */
		String[] photoFiles;
		private int columnWidth;
		private ItemClickListener clickListener;
	
		/**
		 * Listens for clicks on specific grid items.
		 */
		public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
			/**
			 * Clicks are forwarded to the listener. The context menu listener is attached only
			 * when at least one menu action is enabled.
			 */
			public ThumbnailHolder(View itemView, int columnWidth, ItemClickListener clickListener) {
				super(itemView);
				this.clickListener = clickListener;
				itemView.setOnClickListener(this);

	            if (wallpaperEnabled || shareEnabled) {
	    			itemView.setOnCreateContextMenuListener(this);
	            }
	            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
	            if (thumbnail != null) {
	            	// Makes the thumbnail a columnWidth by columnWidth square, which matches the
	            	// grid span arithmetic in onCreate.
	            	thumbnail.setLayoutParams(new LinearLayout.LayoutParams(columnWidth, columnWidth));
	            }
	        }
			
			ImageView thumbnail = null;
			private ItemClickListener clickListener;
			
			@Override
			public final void onClick(final View v) {
				// getAdapterPosition can be NO_POSITION while the item is being removed, and that
				// value is passed on unchanged.
				if (clickListener != null) {
					clickListener.onItemClick(getAdapterPosition());
				}
			}

			
			@Override
			public final void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
				// The position goes into each menu item's id, which is how onContextItemSelected
				// finds out which photo was pressed.
				final int position = getAdapterPosition();
			
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if (wallpaperEnabled) {
					menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
				}
				if (shareEnabled) {
					menu.add(3, position, 0, R.string.photo_context_menu_share);
				}
			}
		}

		/**
		 * Initializes the adapter.
		 * @param context
		 *            Activity context.
		 */
		public PhotoAdapter(final Context context, int columnWidth, ItemClickListener clickListener) {
			inflater = LayoutInflater.from(context);
			
			imageCache = CaptionSettings.getInstance(context);
			resources = context.getResources();
			photoFiles = resources.getStringArray(photoFilesResId);
			this.columnWidth = columnWidth;
			this.clickListener = clickListener;
		}

		@Override
		public final int getItemCount() {
			return photoFiles.length;
		}


		@Override
		public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
			// Loads asynchronously...and caches bitmaps for smoother scrolling
			final ThumbnailHolder photoHolder = (ThumbnailHolder)holder;
			if ((photoHolder != null) && (photoHolder.thumbnail != null)) {
				// The asset path is the gallery folder prefix plus the array entry; getPhotoPath
				// builds its paths with the same prefix.
				final String photoFilePath = "Gallery100965/gallery_660395_495624_100965/" + photoFiles[position];
				final ImageLoadTask imageTask = new ImageLoadTask(photoHolder.thumbnail, photoFilePath);
				// The tag holds the path while the image may still be loading, and it is cleared
				// once a cached drawable is shown.
				photoHolder.thumbnail.setTag(photoFilePath);
				
				// loadBitmap receives the load task together with the path. A non-null result is a
				// cached drawable, which is shown at once.
				final BitmapDrawable cachedImage = imageCache.loadBitmap(photoFilePath, imageTask);
				if (cachedImage != null) {
					photoHolder.thumbnail.setImageDrawable(cachedImage);
					photoHolder.thumbnail.setTag(null);
				}
			}
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			// Each new holder is inflated from index_grid_entry and gets the shared column width
			// and click listener.
			final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
			return new ThumbnailHolder(view, columnWidth, clickListener);
		}
	}

	private Uri exportPhoto(final int position, final boolean isWallpaper) {
		Uri imgURI = null;
		String baseName = "";
		String ext = "";
		
		// Get photo path for selected index position
		String photoPath = getPhotoPath(position);
		// An empty path skips the export and falls through to return the still-null imgURI.
		if (photoPath != "") {
			imgURI = Uri.parse(photoPath);
			if (imgURI != null) {
				// The last path segment of the asset path is the file name, e.g. "x.png" for
				// ".../gallery/x.png".
				String imgName = imgURI.getLastPathSegment();
				
				// The extension keeps its dot, so "shark.jpg" gives ".jpg"; a name without one gets
				// ".jpg".
				ext = (imgName.lastIndexOf(".") >= 0) ? imgName.substring(imgName.lastIndexOf(".")) : ".jpg";

				// For a wallpaper export the base becomes "wallpaper" and the asset's extension is
				// kept.
				if (isWallpaper) {
					// A wallpaper export is always named "wallpaper" plus the asset's extension,
					// e.g. "wallpaper.png", and falls back to "wallpaper.jpg" when there is no
					// name.
					if ((imgName == null) || ("".equals(imgName))) {
						imgName = "wallpaper";
						baseName = imgName;
						ext = ".jpg";
					} else {
						ext = (imgName.lastIndexOf(".") >= 0) ? imgName.substring(imgName.lastIndexOf(".")) : ".jpg";
						baseName = "wallpaper";
					}
				} else {
					if ((imgName == null) || ("".equals(imgName))) {
						imgName = "image";
						baseName = imgName;
						ext = ".jpg";
					} else {
						// For a non-wallpaper export the base name is the whole segment as it
						// stands, extension included.
						baseName = imgName;
					}
				}
				
				// export from asset folder...
				Uri outUri = null;
				File outFile = null;
			
				File path;
				// Uses the public pictures directory on API 8 and above, and a hand-built
				// "Pictures" path under external storage below that.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Lagu Baby Shark");
				} else {
					path = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Lagu Baby Shark");
				}
				
				if (!path.exists()) {
					path.mkdirs();
				}

				String outDirPath = path.getAbsolutePath();
		
				// Scan for an unused exported file name
				String saveFilePath = null;
				if (outDirPath != null) {
					saveFilePath = uniqueFileUri(outDirPath, baseName, ext);
				}
			
				if (saveFilePath != null) {
					outUri = Uri.parse(saveFilePath);
					if (outUri != null) {
						outFile = new File(outUri.getPath()); 
					}
				}
				
				if (outFile != null) {
	
					AssetManager assetMgr = getResources().getAssets();
					AssetFileDescriptor assetFileDescr;
					try {
						// The asset is opened through a file descriptor, and the copy is then
						// announced to the media scanner so gallery apps can see it.
						assetFileDescr = assetMgr.openFd(photoPath);
						copyAssetToFile(assetFileDescr, outFile);
			
						final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outUri);
						sendBroadcast(mediaScanIntent);
					} catch (IOException e) {
						// Export failed: no partial file is left to be offered
						e.printStackTrace();
						// A failed copy removes the output file, but its URI is still returned.
						outFile.delete();
					}
					
				}
				return outUri;
			} 
		} 
		return imgURI;
	}
	
	private static String uniqueFileUri(final String saveDirPath, final String baseName, final String ext) {
		final StringBuilder sb = new StringBuilder();
		sb.append(baseName).append(ext);

		String fileName = sb.toString();
		int n = 0;
		
		File file = new File(saveDirPath, fileName);
		while (file.exists()) {
			n++;
			sb.setLength(0);
			sb.append(baseName).append(n).append(ext);
			
			fileName = sb.toString();
			file = new File(saveDirPath, fileName);
		}

		sb.setLength(0);
		sb.append("file://").append(saveDirPath).append(File.separator).append(fileName);
		return sb.toString();
	}

	/**
	 * Streams the asset into dstFile in 8 KB chunks. Both streams are closed in finally, and an
	 * IOException from the copy or from closing is logged and rethrown to the caller.
	 */
	private static void copyAssetToFile(final AssetFileDescriptor assetFileDescr, final File dstFile) throws IOException {
		InputStream is = null;
		OutputStream os = null;

	    try {
	        final byte[] buff = new byte[8192];
	
	        is = new BufferedInputStream(assetFileDescr.createInputStream());
	        os = new BufferedOutputStream(new FileOutputStream(dstFile));
	        int read = 0;
	        while ((read = is.read(buff)) != -1) {
	            os.write(buff, 0, read);
	        }
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;			
			}
		}
	}
	
	
	/**
	 * Reads the Gallery100965_photo_files array and returns "" for an empty entry. Callers test
	 * for "" before using the path.
	 */
	private String getPhotoPath(final int position) {
		String photoPath = "";
		String[] photoFiles;
	
		photoFiles = getResources().getStringArray(R.array.Gallery100965_photo_files);
		// Only non-empty entries get the asset folder prefix.
		if (!"".equals(photoFiles[position])) {
			photoPath = "Gallery100965/gallery_660395_495624_100965/" + photoFiles[position];
		}
		return photoPath;
	}

	/**
	 * Filled in by onCreate's span calculation before the adapter is created.
	 */
	private int itemWidth = 0;
	private int spanCount = 0;
	
	// 0 = list, 1 = grid
	private int layoutType = 1;
	
	/**
	 * Builds a chooser around an ACTION_SEND intent whose stream is a content URI made of the
	 * provider authority and the asset path. It returns null when sharing is off or the path is
	 * empty.
	 */
	private Intent getShareIntent(final int position) {
		Intent intent = null;
		String photoFilePath = "";
		final String MIME_TYPE = "image/jpeg";
		
		if (!shareEnabled) {
			return intent;
		}
		
		photoFilePath = getPhotoPath(position);
		if (photoFilePath != "") {
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType(MIME_TYPE);
			final Uri imgURI = Uri.parse("content://com.bravenix.baby.shark.tigabelascorp.provider.FileAssetProvider" + "/" + photoFilePath);
			shareIntent.putExtra(Intent.EXTRA_STREAM, imgURI);
			final String chooseTitle = getString(R.string.share_using);
			intent = Intent.createChooser(shareIntent, chooseTitle);
		}
		return intent;
	}

	@Override
	public final void onItemClick(final int position) {
		// Launch content activity for selected photo position
		try {
			// The detail activity is looked up by name. If the class is missing, the exception is
			// swallowed and the click does nothing.
			final Class<?> contentClass = Class.forName("com.bravenix.baby.shark.tigabelascorp.Gallery100965_Content");
			final Intent intent = new Intent(Gallery100965.this, contentClass);
			// CLEAR_TOP reuses an existing instance of the detail activity in the back stack. The
			// chosen photo is passed as the extra "index_position".
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index_position", position);
			ActivityLauncher.start(this, intent);
		} catch (ClassNotFoundException e) {
		}

	}

}
