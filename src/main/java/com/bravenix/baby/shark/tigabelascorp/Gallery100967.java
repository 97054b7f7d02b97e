/*
 * Shows a grid of square photo thumbnails taken from bundled assets. A tap opens a detail screen
 * for that index, and a long press offers setting the photo as wallpaper or sharing it. The
 * adapter builds one tile per entry of a thumbnail-name array. The context menu stores the tapped
 * position as the item id and the action as the group id, and onContextItemSelected reads both
 * back. Wallpaper first passes a storage-permission check, which may finish later in
 * onRequestPermissionsResult through pendingItemId. The asset is then copied to the public
 * Pictures folder, registered with MediaStore and offered to a "set as" chooser, with direct
 * WallpaperManager streaming as a fallback.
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
 * Grid of gallery photos that can be opened, shared or set as wallpaper.
 */
public class Gallery100967 extends AndromoActivity implements ItemClickListener
{
	private static final String APP_NAME = "Lagu Baby Shark";
	private static final int ITEM_LAYOUT_ID = R.layout.photo_index_main;

	/**
	 * BuildFlags.isWallpaperDisabled() turns off wallpaper. When both wallpaper and share are off,
	 * tiles get no context menu at all.
	 */
	private static boolean wallpaperEnabled = !BuildFlags.isWallpaperDisabled();
	private static boolean shareEnabled = true;

    /**
     * Shared feature helper, read only by isParentReachable.
     */
    private static AndromoActivity.ActivityFeatures activityFeatures = new AndromoActivity.ActivityFeatures();


	/**
	 * Builds one square tile per entry of the thumbnail-file array and forwards taps and menu
	 * creation to the activity through the listener it was given.
	 */
	public static final class PhotoAdapter extends RecyclerView.Adapter
	{
		/**
		 * Reports the holder's current adapter position on a tap and builds the per-tile context
		 * menu on a long press.
		 */
		public static final class PhotoViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener
		{
			ImageView thumbnail = null;

			private ItemClickListener clickListener;

			public PhotoViewHolder(final View itemView, final int tileSize, ItemClickListener listener)
			{
				super(itemView);

				this.clickListener = listener;

				itemView.setOnClickListener(this);
				if (wallpaperEnabled || shareEnabled)
					itemView.setOnCreateContextMenuListener(this);

				thumbnail = (ImageView)itemView.findViewById(R.id.thumbnail);

				// Replaces the layout params from the inflated layout, so each thumbnail becomes a
				// tileSize by tileSize square in pixels.
				if (thumbnail != null)
					thumbnail.setLayoutParams(new LinearLayout.LayoutParams(tileSize, tileSize));
			}

			@Override
			public final void onClick(final View v)
			{
				// getAdapterPosition can return RecyclerView.NO_POSITION while the holder is
				// detached or waiting for layout, and that value is passed on unchanged.
				if (clickListener != null)
					clickListener.onItemClick(getAdapterPosition());
			}

			@Override
			public final void onCreateContextMenu(final ContextMenu menu,
												  final View clickedView, final ContextMenu.ContextMenuInfo menuItemInfo)
			{
				// The position becomes the menu item id, with group 1 for wallpaper and 3 for
				// share; onContextItemSelected switches on these same group numbers, so both
				// places must change together.
				int position = getAdapterPosition();

				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if (wallpaperEnabled)
					menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
				if (shareEnabled)
					menu.add(3, position, 0, R.string.photo_context_menu_share);
			}
		}

		private int thumbnailSize;
		/**
		 * Holds the thumbnail names, which are kept apart from the full-size array used by
		 * getPhotoPath; both are indexed by the same adapter position, so they need the same
		 * length and order.
		 */
		int photoFilesResId = R.array.Gallery100967_photo_index_files;
		String[] photoFiles;

		private final LayoutInflater inflater;
		/**
		 * Shared instance from CaptionSettings.getInstance; onBindViewHolder treats a non-null
		 * result from its loadBitmap as an immediate hit and otherwise leaves the passed
		 * ImageLoadTask in charge.
		 */
		private CaptionSettings imageCache = null;

		Resources resources;

		private ItemClickListener clickListener;
		public PhotoAdapter(final Context context, final int tileSize, ItemClickListener listener)
		{
			inflater = LayoutInflater.from(context);
			imageCache = CaptionSettings.getInstance(context);

			resources = context.getResources();
			photoFiles = resources.getStringArray(photoFilesResId);

			this.thumbnailSize = tileSize;
			this.clickListener = listener;
		}

		@Override public final int getItemCount()
		{
			return photoFiles.length;
		}

		@Override
		public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
		{
			PhotoViewHolder thisHolder = (PhotoViewHolder)holder;
			if (thisHolder != null) {
				if (thisHolder.thumbnail != null) {
					// The asset path joins a fixed folder under the assets root with the thumbnail
					// name at this position.
					String thumbnailSource = "Gallery100967/gallery_660395_495624_100967/" + photoFiles[position];
					ImageLoadTask imageLoadTask = new ImageLoadTask(thisHolder.thumbnail, thumbnailSource);
					// The view is tagged with its source path before the lookup. On an immediate
					// hit the drawable is shown and the tag cleared, while a miss leaves the tag
					// in place alongside the pending task.
					thisHolder.thumbnail.setTag(thumbnailSource);
					BitmapDrawable cachedImage = imageCache.loadBitmap(thumbnailSource, imageLoadTask);
					if (cachedImage != null) {
						thisHolder.thumbnail.setImageDrawable(cachedImage);
						thisHolder.thumbnail.setTag(null);
					}
				}
			}
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
		{
			Context context = parent.getContext();
			LayoutInflater inflater = LayoutInflater.from(context);

			// attachToRoot is false because RecyclerView attaches the item view itself.
			View itemView = inflater.inflate(R.layout.index_grid_entry, parent, false);
			return new PhotoViewHolder(itemView, thumbnailSize, clickListener);
		}
	}

	private static final int ACTIVITY_TITLE_RESOURCE_ID = R.string.Gallery100967_activity_title;
    

	/**
	 * Shows the success toast for ACTION_WALLPAPER_CHANGED only while wallpaperPending is set,
	 * then clears it, so one direct set yields at most one toast.
	 */
	private final class WallpaperReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(final Context context, final Intent intent)
		{
			if (wallpaperPending)
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}


	PhotoAdapter adapter;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	/**
	 * -1 marks the screen mode as not yet fetched.
	 */
	int screenMode = -1;
	private int lastIndex = -1;
	/**
	 * Set just before a direct WallpaperManager.setStream call and cleared on failure or by the
	 * receiver after its toast.
	 */
	private boolean wallpaperPending = false;

	/**
	 * Copies the asset in 8 KB chunks until read returns -1, then closes input before output in
	 * finally. Any IOException from copying or closing is printed and rethrown to the caller.
	 */
	@SuppressWarnings("deprecation")
	private static void copyAssetToFile(final AssetFileDescriptor fd, final File file) throws IOException
	{
		InputStream in = null;
		OutputStream out = null;

		try
		{
			in = new BufferedInputStream(fd.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(file));

			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
				throw e;
			}			
		}		
	}

	/**
	 * Maps a position to its full-size asset path. An empty array entry gives "", which callers
	 * treat as no photo, and a position past the array end throws ArrayIndexOutOfBoundsException.
	 */
	private String getPhotoPath(final int position)
	{
		String[] photoFiles = getResources().getStringArray(R.array.Gallery100967_photo_files);

		if (!"".equals(photoFiles[position]))
			return "Gallery100967/gallery_660395_495624_100967/" + photoFiles[position];
		else
			return "";
	}

	private static String buildUniqueFileUri(final String parentDirectoryPath, final String baseName, final String extension)
	{
		int version = 0;
		String fileName = baseName + extension;

		File file = new File(parentDirectoryPath, fileName);
		while (file.exists()) {
			++version;
			fileName = baseName + version + extension;
			file = new File(parentDirectoryPath, fileName);
		}

		return "file://" + parentDirectoryPath
				+ File.separator + fileName;
	}

	@SuppressWarnings("deprecation")
	private Uri exportPhoto(final int position, final boolean isWallpaper)
	{
		String photoPath = getPhotoPath(position);

		if (photoPath != "")
		{
			Uri uri = Uri.parse(photoPath);
			if (uri != null)
			{
				// lastIndexOf keeps only the final suffix: "a.b.png" gives ".png".
				String baseName = uri.getLastPathSegment();
				// A name without a dot gets the default ".jpg".
				String extension = (baseName.lastIndexOf(".") >= 0) ? baseName.substring(baseName.lastIndexOf(".")) : ".jpg";

				// Wallpaper exports keep the source extension but take the name "wallpaper", so
				// shark.png is saved as wallpaper.png, then wallpaper1.png, and so on.
				if (isWallpaper) {
					if ((baseName != null) && (!"".equals(baseName))) {
						extension = (baseName.lastIndexOf(".") >= 0) ? baseName.substring(baseName.lastIndexOf(".")) : ".jpg";
					} else {
						extension = ".jpg";
					}

					baseName = "wallpaper";
				} else if ((baseName == null) || ("".equals(baseName))) {
					baseName = "image";
					extension = ".jpg";
				}

				File destDir;
				// getExternalStoragePublicDirectory exists from Froyo (API 8); older systems build
				// the same Pictures path by hand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
					destDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + APP_NAME);
				else
					destDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + APP_NAME);

				// If mkdirs fails, the later copy throws IOException and is handled in the catch
				// below.
				if (!destDir.exists()) {
					//noinspection ResultOfMethodCallIgnored
					destDir.mkdirs();
				}

				String absolutePath = destDir.getAbsolutePath();
				if (absolutePath != null) {
					absolutePath = buildUniqueFileUri(absolutePath, baseName, extension);
				}

				if (absolutePath != null) {
					uri = Uri.parse(absolutePath);
				}
				else {
					uri = null;
				}

				File destFile = null;
				if (uri != null) {
					destFile = new File(uri.getPath());
				}

				if (destFile != null) {
					// attempt to copy the source asset to this new file.
					try {
						AssetFileDescriptor fd = getResources().getAssets().openFd(photoPath);
						copyAssetToFile(fd, destFile);

						// Asks the media scanner to index the new file so it shows up in galleries
						// and MediaStore.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
					} catch (IOException e) {
						e.printStackTrace();
						// No partial copy is left to be offered as wallpaper.
						destFile.delete();
					}
				}

				return uri;
			}
		}

		return null;
	}

	/**
	 * Exports the photo and hands it to a "set as" chooser on Gingerbread and later, or when
	 * WallpaperHelper is preferred. Otherwise it streams the asset straight into WallpaperManager.
	 */
	private void setAsWallpaper(final int position)
	{
		if (!wallpaperEnabled)
			return;

		// Below Gingerbread, unless WallpaperHelper is preferred, the wallpaper is set directly from the
		// asset stream, skipping export and MediaStore.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || WallpaperHelper.isPreferred())
		{
			if (wallpaperEnabled)
			{
				String photoPath = getPhotoPath(position);
				Uri uri;
				if (photoPath != "")
				{
					// wallpaperEnabled is true at this point, so the export uses the "wallpaper"
					// file name.
					Uri targetUri = exportPhoto(position, wallpaperEnabled);

					File targetFile = new File(targetUri.getPath());
					String targetPath = targetFile.getAbsolutePath();

					// Obtain a URI for the target file.
					Cursor cursor = getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.MediaColumns._ID},
							MediaStore.MediaColumns.DATA + "=? ", new String[]{targetPath}, null);
					// The scan started by exportPhoto runs asynchronously, so the row may not
					// exist yet. In that case a row is inserted for the file if it exists, and
					// otherwise uri stays null and nothing is launched.
					if (cursor != null && cursor.moveToFirst()) {
						int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));

						uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
					} else if (targetFile.exists()) {
						ContentValues values = new ContentValues();
						values.put(MediaStore.MediaColumns.DATA, targetPath);
						uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					} else {
						uri = null;
					}
					if (cursor != null)
						cursor.close();

					if (uri != null)
					{
						Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
						intent.setDataAndType(uri, "image/*");
						intent.putExtra("mimeType", "image/*");
						// The grant flags let whichever app is chosen open the MediaStore content
						// URI.
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

						Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
						chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						
						getActivityTitleForAnalytics();

						// When no app can handle the chooser, WallpaperHelper is launched if
						// available; otherwise the asset is streamed directly as wallpaper.
						try {
							startActivity(chooserIntent);
						}
						catch(ActivityNotFoundException e)
						{
							if (WallpaperHelper.isAvailable())
								WallpaperHelper.launch(this);
							else
							{
								try
								{
									if (photoPath != "")
									{
										try (InputStream stream = getResources().getAssets().open(photoPath))
										{
											// The flag is raised before setStream so the
											// WALLPAPER_CHANGED broadcast that follows shows the
											// success toast.
											wallpaperPending = true;
											WallpaperManager.getInstance(this).setStream(stream);

											getActivityTitleForAnalytics();
										}
										catch (IOException e1)
										{
											wallpaperPending = false;
											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										}
									}
								}
								catch(NullPointerException e2)
								{
								}
							}
								
						}
						return;
					}
				}
			}
		}
		else
		{
			String photoPath = getPhotoPath(position);
			if (photoPath != "")
			{
				try (InputStream stream = this.getResources().getAssets().open(photoPath))
				{
					// Same ordering as the fallback above: the pending flag comes before setStream
					// and is cleared again if the asset cannot be read.
					wallpaperPending = true;
					WallpaperManager.getInstance(this).setStream(stream);
					getActivityTitleForAnalytics();
				}
				catch (IOException e)
				{
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
		}
	}



	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	private int thumbnailSize = 0;
	private int spanCount = 0;
	/**
	 * 1 selects the grid layout with spacing decoration; 0 or any other value gives a vertical
	 * list.
	 */
	private int layoutType = 1;

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo Index";
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Paired with unregisterReceiver in onDestroy; the receiver is live for the whole activity
		// lifetime.
		registerReceiver(wallpaperReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));

		// The screen mode (orientation) is fetched only once per instance, so later onCreate
		// logic sees the same value.
		if (screenMode == -1)
		{
			screenMode = AppNames.getScreenMode(this);
		}

		setToolbarTitle(ACTIVITY_TITLE_RESOURCE_ID);

		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		if (recyclerView != null)
		{
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			final Display defaultDisplay = wm.getDefaultDisplay();

			// Width and height are divided by 3 before taking the minimum. For 1080x1920, the size
			// is 360 and 1080/360 = 3.0 exactly, giving 3 columns of 360. For 1920x1080, 1920/360
			// = 5.33, so the span is raised to 6 and the tiles shrink to 320 to fill the width.
			thumbnailSize = Math.min(defaultDisplay.getWidth() / 3, defaultDisplay.getHeight() / 3);
			spanCount = (int) ((double) defaultDisplay.getWidth() / thumbnailSize);
			if (spanCount < (double) defaultDisplay.getWidth() / thumbnailSize)
				thumbnailSize = defaultDisplay.getWidth() / ++spanCount;
			else
				thumbnailSize = defaultDisplay.getWidth() / spanCount;

			// Tells RecyclerView that item changes never resize the view itself.
			recyclerView.setHasFixedSize(true);

			switch (layoutType) {
				case 0:
					layoutManager = new LinearLayoutManager(this);
					break;
				case 1:
					layoutManager = new GridLayoutManager(this, spanCount);
					break;
				default:
					layoutManager = new LinearLayoutManager(this);
					break;
			}
			recyclerView.setLayoutManager(layoutManager);

			adapter = new PhotoAdapter(this, thumbnailSize, this);

			if (layoutType == 1)
				recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));

			recyclerView.setAdapter(adapter);
		}

		// The ad goes into contentAdLayout here, and onDelayedAdLoad loads into the same container
		// again.
		LinearLayout adListLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adListLayout);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Keeps the chosen position across the asynchronous permission request so
	 * onRequestPermissionsResult can finish the wallpaper action.
	 */
	private int pendingItemId;
	/**
	 * Set to 2, the request code onRequestPermissionsResult waits for.
	 */
	int pendingRequestCode;

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// The item id is the adapter position stored by onCreateContextMenu.
		int position = item.getItemId();

		if (position != RecyclerView.NO_POSITION)
		{
			switch (item.getGroupId())
			{
				case 1:
					if (wallpaperEnabled)
					{
						pendingRequestCode = 2;
						pendingItemId = position;

						// Without write permission, a rationale dialog may be shown first. OK then
						// requests the permission with pendingRequestCode, and Cancel does
						// nothing.
						if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
								.PERMISSION_GRANTED)
						{
							if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
							{
								String message = getString(R.string.file_save_permission_request);
								DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(final DialogInterface dialog, final int which) {
										switch (which) {

											case DialogInterface.BUTTON_POSITIVE:
												ActivityCompat.requestPermissions(Gallery100967.this,
														new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);

												break;

											case DialogInterface.BUTTON_NEGATIVE:
												break;
										}
									}
								};

								AlertDialog.Builder builder = new AlertDialog.Builder(this);
								builder.setMessage(message)
										.setPositiveButton(android.R.string.ok, dialogClickListener)
										.setNegativeButton(android.R.string.cancel, dialogClickListener)
										.create().show();

								return true;
							}

							ActivityCompat.requestPermissions(this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);

							// The wallpaper step is deferred; onRequestPermissionsResult runs it
							// when access is granted.
							return true;

						}
						setAsWallpaper(pendingItemId);
					}
					return true;

				case 2:
					return true;

				case 3:
				{
					if (shareEnabled)
					{
						Intent intent = null;
						if (shareEnabled)
						{
							String photoPath = getPhotoPath(position);
							if (photoPath != "")
							{
								// The share URI joins the app's asset-provider authority with the
								// asset path, and the MIME type is always image/jpeg, whatever the
								// file extension.
								Intent shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("image/jpeg");
								shareIntent.putExtra(Intent.EXTRA_STREAM,
										Uri.parse("content://com.bravenix.baby.shark.tigabelascorp.provider.FileAssetProvider/" + photoPath));
								intent = Intent.createChooser(shareIntent, getString(R.string.share_using));
							}
						}
						if (intent != null)
						{
							startActivity(intent);
							return true;
						}
					}
					return true;
				}

				default:
					return super.onContextItemSelected(item);
			}
		}

		 return super.onContextItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		// Only code 2, the wallpaper request, is handled here; every other code goes to the base
		// class.
		if (requestCode != 2)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// grantResults can be empty if the request was interrupted; an empty or denied result
		// leaves the wallpaper unset without a message.
		if ((grantResults.length > 0) &&
				(grantResults[0] == PackageManager.PERMISSION_GRANTED))
		{
			// Permission granted.
			setAsWallpaper(pendingItemId);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	@Override protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

    /**
     * Retries the ad load into the same container once the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad()
    {
    	super.onDelayedAdLoad();

        LinearLayout adListLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adListLayout);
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
	protected String getActivityTitleForAnalytics()
	{
		return getString(ACTIVITY_TITLE_RESOURCE_ID);
	}

	@Override
	protected void setContentView()
	{
		setContentView(ITEM_LAYOUT_ID);
	}

    /**
     * Finds the detail activity by class name at run time and does nothing when it is absent. It
     * passes the tapped position as "index_position" and uses CLEAR_TOP, so an existing instance
     * higher in the task is brought forward instead of stacking a new one.
     */
    @Override
	public final void onItemClick(final int position)
	{
		Class cls = null;
		try
		{
			cls = Class.forName("com.bravenix.baby.shark.tigabelascorp.Gallery100967_Content");
		}
		catch (ClassNotFoundException e)
		{
			return;
		}

		if (cls != null)
		{
			Intent intent = new Intent(this, cls);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index_position", position);
			ActivityLauncher.start(this, intent);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

    @Override
	public String[] getParentClassNamesArray()
	{
		// Names of the parent activities, read from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
    {
        return true;
    }

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared feature helper, with the "material" style, whether a parent screen can
		// be reached.
		return activityFeatures.isParentReachable(this, "material");
	}
}
