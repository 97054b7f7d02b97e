/*
 * Shows the photos listed in a string-array resource as swipeable pages read from app assets, each
 * with its own title and caption. PhotoPagerAdapter builds one PhotoViewerFragment per position
 * and keeps weak references to them, so a caption toggle can reach every page that is still alive.
 * The context and options menus lead to sharing through a content URI, or to setting a wallpaper.
 * For the wallpaper, the activity first gets storage-write permission, copies the asset into the
 * public Pictures folder, resolves a media-store URI and offers a chooser, with
 * WallpaperManager.setStream as the fallback. A receiver registered in onCreate and removed in
 * onDestroy shows a success toast while a direct set is pending.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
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

public class Gallery100965_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Shared by every instance because it is static; its only use here is answering
     * isParentReachable.
     */
    static private AndromoActivity.ActivityFeatures activityFeatures = new AndromoActivity.ActivityFeatures();
    PhotoPagerAdapter adapter;
    PhotoViewPager pager;
    /**
     * Set to 2 on each permission attempt, matching the case onRequestPermissionsResult handles;
     * the rationale dialog reads it when OK is tapped.
     */
    private int permissionRequestCode;
    int lastPosition = -1;
    /**
     * When true, onCreate opens the pager at the "index_position" intent extra instead of the
     * first page.
     */
    private boolean useIntentIndex = true;
    /**
     * Fixed per build; it hides the wallpaper menu entries and makes setAsWallpaper do nothing
     * when false.
     */
    private boolean wallpaperEnabled = !BuildFlags.isWallpaperDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
    /**
     * Raised just before a direct setStream and lowered by the receiver or on failure, so a
     * success toast appears only for a change that arrives while this activity's own set is
     * pending.
     */
    private boolean wallpaperPending = false;
    /**
     * Starts from captionsEnabled, is replaced from saved state in onCreate, is handed to every
     * new fragment, and is flipped by the captions menu item.
     */
    private boolean captionsVisible = captionsEnabled;
    /**
     * Null until onCreate fills it, which happens before the adapter exists, so every fragment
     * getItem builds receives the loaded instance.
     */
    private CaptionSettings imageCache = null;

    @Override
    protected boolean isParentReachable() {
        return activityFeatures.isParentReachable(this, "material");
    }

    /**
     * Gets ACTION_WALLPAPER_CHANGED broadcasts through the filter set up in onCreate.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast toast = Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG);
                toast.show();

                // Cleared after one toast, so later wallpaper changes from other apps stay silent.
                wallpaperPending = false;
            }
        }
    }

    private Uri exportPhotoToGallery(int position, boolean wallpaper) {
        Uri photoUri = null;
        Uri saveUri = null;
        File saveFile = null;

        String assetPath = getPhotoAssetPath(position);
        if (assetPath != "") {
            photoUri = Uri.parse(assetPath);
            if (photoUri != null) {
                // For an asset path ending in "shark.png" this yields "shark.png"; the asset path
                // is relative, so the URI is only used to split off the last segment.
                String filename = photoUri.getLastPathSegment();
                // ext keeps the leading dot, e.g. ".png" from "shark.png"; a name without one gets
                // ".jpg".
                String ext = (filename.lastIndexOf(".") >= 0) ? filename.substring(filename.lastIndexOf(".")) : ".jpg";

                String saveName = "image";
                String saveExt = ext;

                // Wallpaper exports always use the base name "wallpaper", so repeated sets produce
                // wallpaper.ext, wallpaper1.ext and so on. Gallery exports take the whole last
                // segment as the base name.
                if (wallpaper) {
                    saveName = "wallpaper";
                    if (filename == null || "".equals(filename)) {
                        saveExt = ".jpg";
                    } else {
                        saveExt = ext;
                    }
                } else {
                    saveName = filename;
                    if (saveName == null || "".equals(saveName)) {
                        saveName = "image";
                        saveExt = ".jpg";
                    } else {
                        saveExt = ext;
                    }
                }

                File path;
                // FROYO and later ask the platform for the public Pictures directory; older builds
                // assemble the same location by hand from the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    path = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), File.separator + "Lagu Baby Shark");
                } else {
                    path = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Lagu Baby Shark");
                }

                if (!path.exists()) {
                    // Creates the whole folder chain the first time anything is exported.
                    path.mkdirs();
                }

                String saveAbsPath = path.getAbsolutePath();
                if (saveAbsPath != null) {
                    // Picks a name not yet taken in the folder, so earlier exports are never
                    // overwritten.
                    String saveUriStr = uniqueFileUri(saveAbsPath, saveName, saveExt);

                    if (saveUriStr != null) {
                        saveUri = Uri.parse(saveUriStr);
                        if (saveUri != null) {
                            saveFile = new File(saveUri.getPath());
                        }
                    }
                }

                if (saveFile != null) {
                    try {
                        // AssetManager.openFd throws an IOException (FileNotFoundException) for an
                        // asset stored compressed, and that is handled by the catch below.
                        copyAssetToFile(getResources().getAssets().openFd(assetPath), saveFile);

                        // Asks the media scanner to index the new file. Scanning runs separately,
                        // which is why setAsWallpaper also inserts a media-store row itself when
                        // its query finds none.
                        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, saveUri);
                        sendBroadcast(scanFileIntent);
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        // No partial copy is left for setAsWallpaper to find and offer.
                        saveFile.delete();
                    }
                }
            }
        }

        return saveUri;
    }

    private static String uniqueFileUri(String dir, String baseName, String ext) {
        String uniqueFileUri;

        String filename = baseName + ext;
        int dupeId = 0;
        File uniqueFile = new File(dir, filename);

        while (uniqueFile.exists()) {
            dupeId++;
            filename = baseName + Integer.toString(dupeId) + ext;
            uniqueFile = new File(dir, filename);
        }

        uniqueFileUri = "file://" + dir + File.separator + filename;
        return uniqueFileUri;
    }

    /**
     * If write permission is already granted, the current page becomes the wallpaper at once.
     * Otherwise it shows a rationale dialog or asks directly, and the work resumes in
     * onRequestPermissionsResult under request code 2.
     */
    private void requestStoragePermissionAndSetWallpaper() {
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied before without choosing not to be asked again; the
            // request then waits for OK in the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String explanation = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery100965_Content.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            // Cancel sends no request, so no result arrives and no wallpaper is
                            // set.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // do nothing
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(explanation).setPositiveButton(android.R.string.ok, dialogClickListener)
                        .setNegativeButton(android.R.string.cancel, dialogClickListener).create().show();
            } else {
                // Request the permission. The result will be received in onRequestPermissionResult().
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }

            // Returns here so the wallpaper is not set before the grant arrives;
            // onRequestPermissionsResult finishes the job.
            return;
        }

        setAsWallpaper(pager.getCurrentItem());
    }

    /**
     * There are two routes. Before GINGERBREAD, unless WallpaperHelper.isPreferred, the asset is
     * streamed straight into WallpaperManager. Otherwise the photo is exported, a media-store
     * content URI is found or created, and an ACTION_ATTACH_DATA chooser lets the user pick the
     * app that applies it.
     */
    private void setAsWallpaper(int position) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.isPreferred()) {
                String assetPath = getPhotoAssetPath(position);
                if (assetPath != "") {
                    try (InputStream is = getResources().getAssets().open(assetPath)) {
                        // Raised before setStream so the change broadcast that follows finds the
                        // flag set.
                        wallpaperPending = true;
                        WallpaperManager.getInstance(this).setStream(is);
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else {
                if (wallpaperEnabled) {
                    String assetPath = getPhotoAssetPath(position);
                    if (assetPath != "") {
                        // The flag passed is wallpaperEnabled, which is true on this path, so the
                        // export is named "wallpaper" plus a number and the extension.
                        Uri saveUri = exportPhotoToGallery(position, wallpaperEnabled);
                        File saveFile = new File(saveUri.getPath());
                        String saveAbsPath = saveFile.getAbsolutePath();

                        Uri photoContentUri = null;
                        // Looks for an existing media-store row whose DATA column equals the
                        // exported file's absolute path.
                        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{saveAbsPath}, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            // Appending the row ID to the images collection URI gives the item's
                            // content URI.
                            photoContentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (saveFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, saveAbsPath);
                            photoContentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        // Closed here so the cursor is released on both the found and the
                        // not-found paths.
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (photoContentUri != null) {
                            Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            attachIntent.setDataAndType(photoContentUri, "image/*");
                            attachIntent.putExtra("mimeType", "image/*");
                            // The grant flags let the chosen app read the image through the
                            // content URI.
                            attachIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            Intent attachChooserIntent = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));
                            // Needed because the chooser may be started from a non-activity
                            // context.
                            attachChooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getActivityTitleForAnalytics();

                            try {
                                startActivity(attachChooserIntent);
                            } catch (ActivityNotFoundException anfe) {
                                // This branch runs only when no app can take the attach intent.
                                if(WallpaperHelper.isAvailable()) {
                                    WallpaperHelper.launch(this);
                                } else {
                                    // Fall back to setting the wallpaper directly from the asset
                                    try {
                                        if (assetPath != "") {
                                            try (InputStream is = getResources().getAssets().open(assetPath)) {
                                                wallpaperPending = true;
                                                WallpaperManager.getInstance(this).setStream(is);

                                                getActivityTitleForAnalytics();
                                            } catch (IOException e) {
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                                                        .show();
                                            }
                                        }
                                    } catch (NullPointerException npe) {
                                        // Failed to open assets using asset path
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a chooser that wraps ACTION_SEND, with EXTRA_STREAM pointing at the app's
     * FileAssetProvider authority plus the asset path. It returns null when sharing is off or the
     * position has no asset. The MIME type is always image/jpeg, whatever the file extension.
     */
    private Intent createShareIntent(int position) {
        Intent shareChooserIntent = null;

        if (shareEnabled) {
            Intent shareIntent = null;
            if (shareEnabled) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");

                String assetPath = getPhotoAssetPath(position);
                if (assetPath != "") {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(
                            "content://com.bravenix.baby.shark.tigabelascorp.provider.FileAssetProvider/"
                            + assetPath));
                } else {
                    shareIntent = null;
                }

            }

            if (shareIntent != null) {
                shareChooserIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }

        return shareChooserIntent;
    }

    /**
     * Re-reads the array on each call. Example: photos[0] = "a.jpg" gives
     * "Gallery100965/gallery_660395_495624_100965/a.jpg". A position below 0 or at least the array
     * length, or a blank entry, gives "".
     */
    private String getPhotoAssetPath(int position) {
        String[] photos = getResources().getStringArray(R.array.Gallery100965_photo_files);
        String path = "";

        if (position >= 0 && position < photos.length) {
            if (!"".equals(photos[position])) {
                path = "Gallery100965/" + "gallery_660395_495624_100965/" + photos[position];
            }
        }

        return path;
    }

    /**
     * Streams the asset into destFile and closes both streams in finally, whether or not the copy
     * succeeds. Any IOException is printed and rethrown, so the caller decides what to do with the
     * partly written file.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFile, File destFile)
            throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            // The copy moves 8 KB at a time; a 20 000-byte asset takes three reads of 8192, 8192
            // and 3616 bytes.
            byte[] buffer = new byte[8192];
            int read;

            in = new BufferedInputStream(assetFile.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destFile));

            while((read = in.read(buffer)) != -1) {
                // Writes only the bytes actually read, so the last short chunk is not padded with
                // stale buffer contents.
                out.write(buffer, 0, read);
            }
        } catch(IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                throw ioe;
            }
        }
    }

    /**
     * Positions outside 0 to getCount()-1 are ignored, which covers position+1 past the last page.
     * instantiateItem returns the fragment already held for that position, or builds one through
     * getItem, and records it in fragments.
     */
    private void applyCaptionState(int position, boolean visible, boolean animate) {
        if (position >= 0 && position < adapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment)adapter.instantiateItem(pager, position);
            if (fragment != null)
                fragment.setCaptionVisibility(visible, animate);
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        // nothing to do here
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While dragging, both the page leaving and the one arriving are on screen, so both get
        // the current caption state without animation.
        applyCaptionState(position, captionsVisible, false);
        applyCaptionState(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        // Clears gestureOwner on every page change, before syncing that page's captions.
        pager.gestureOwner = null;
        applyCaptionState(position, captionsVisible, false);
    }

    /**
     * FragmentStatePagerAdapter destroys off-screen fragments and keeps only their saved state.
     * The fragments map is keyed by position and holds weak references, so the captions toggle can
     * reach live pages without keeping destroyed ones in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            // The page count is the length of the photo-file array; the titles and captions arrays
            // are indexed by the same position.
            return getResources().getStringArray(R.array.Gallery100965_photo_files).length;
        }

        @Override
        public final Fragment getItem(final int position) {
            final Resources res = getResources();
            if (res != null) {
                String[] photos = res.getStringArray(R.array.Gallery100965_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Gallery100965_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Gallery100965_photo_captions);
                if (photos != null && photoTitles != null && photoCaptions != null) {
                    // Assumes the titles and captions arrays are at least as long as the files
                    // array; a shorter one throws ArrayIndexOutOfBoundsException here.
                    return PhotoViewerFragment.newInstance("Gallery100965/" + "gallery_660395_495624_100965/" + photos[position],
                                                    photoTitles[position], photoCaptions[position],
                                                    captionsVisible, imageCache);
                }
            }

            return null;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            // The map entry stays but is cleared, so get() returns null and the captions loop
            // skips this position.
            WeakReference<Fragment> weakRef = fragments.get(position);
            if (weakRef != null)
                weakRef.clear();
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // Replaces any earlier reference for this position, so the map always points at the
            // fragment currently shown there.
            Object item = super.instantiateItem(container, position);
            if (item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)item;
                WeakReference<Fragment> weakRef = fragments.get(position);
                if (weakRef != null)
                    weakRef.clear();
                fragments.put(position, new WeakReference<Fragment>(fragment));
            }
            return item;
        }
    }

    /**
     * The two unpinned detail styles are swapped for their pinned counterparts; any other style ID
     * passes through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int id = super.getDetailOverridesResId();
        if (id == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (id == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }
        return id;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * The entries are told apart by group ID, not item ID: group 1 is wallpaper and group 3 is
     * share. onContextItemSelected switches on these groups.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = pager.getCurrentItem();

        if (position != -1) {
            // Groups other than those handled here fall through to the superclass.
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        requestStoragePermissionAndSetWallpaper();
                    }
                    handled = true;
                    break;
                case 2:
                    handled = true;
                    break;
                case 3:
                    if (shareEnabled) {
                        Intent shareChooserIntent = createShareIntent(position);
                        if (shareChooserIntent != null) {
                            // The null check skips the launch when the current page has no asset.
                            startActivity(shareChooserIntent);
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Caption state and imageCache are set before the adapter is created, so the first fragments
     * are built with the right values. The receiver registered here is paired with the unregister
     * call in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery100965_activity_title);

        // With saved state, a missing "CaptionState" key defaults to visible; on a fresh start the
        // value comes from captionsEnabled.
        captionsVisible = savedInstanceState != null ?
                savedInstanceState.getBoolean("CaptionState", true) :
                captionsEnabled;

        imageCache = CaptionSettings.getInstance(this);

        // Register broadcast receiver for wallpaper changes
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangeReceiver, filter);

        adapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager)findViewById(R.id.pager);
        // Turns 16 dp into pixels for the current screen, for example 32 px at a density of 2.0.
        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        pager.setPageMargin(margin);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);

        if (useIntentIndex) {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            int page = -1;
            if (extras != null) {
                page = extras.getInt("index_position", -1);
            }
            if (page != -1) {
                // Passing false jumps straight to the requested page without a scroll animation;
                // -1 or a missing extra leaves the pager on page 0.
                pager.setCurrentItem(page, false);
            }
        }

        LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads an ad into the content layout; onDelayedAdLoad repeats the same call.
        AdHelper.loadAd(this, adViewLayout, AdUnits.AdSize.CONTENT);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery100965_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            // The share item is added in code instead of being inflated, and is always shown as a
            // toolbar icon.
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 2 matches requestStoragePermissionAndSetWallpaper. An empty result array means
            // the dialog was dismissed, and nothing is set.
            case 2: {
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the page that is current when the result arrives.
                    setAsWallpaper(this.pager.getCurrentItem());
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        if (state != null) {
            // Reads the same key and default as onCreate; the platform calls this after onStart.
            captionsVisible = state.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(state);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.set_as_wallpaper: {
                requestStoragePermissionAndSetWallpaper();
                break;
            }
            case R.id.captions: {
                int index = pager.getCurrentItem();

                // Flips the shared flag first, so pages built later by getItem also pick up the
                // new state.
                captionsVisible = !captionsVisible;
                // Only the current page animates; the loop below updates the other live pages
                // without animation.
                applyCaptionState(index, captionsVisible, true);

                // Apply to all currently instantiated fragments
                for (int i = 0; i < adapter.getCount(); i ++) {
                    // Only positions that have been instantiated have entries, and destroyed ones
                    // hold cleared references that come back null.
                    WeakReference<Fragment> weakRef = adapter.fragments.get(i);
                    PhotoViewerFragment fragment = weakRef != null ? (PhotoViewerFragment)weakRef.get() : null;
                    if (i != index && fragment != null) {
                        fragment.setCaptionVisibility(captionsVisible, false);
                    }
                }
                break;
            }
            case R.id.share: {
                // Uses the current page, exactly as the context-menu share does.
                startActivity(createShareIntent(pager.getCurrentItem()));
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }

        return handled;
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Runs the same ad load onCreate does, into the same layout.
        LinearLayout adViewLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adViewLayout, AdUnits.AdSize.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregister dynamic broadcast receivers
        unregisterReceiver(wallpaperChangeReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (state != null) {
            // Stored under "CaptionState", the key that onCreate and onRestoreInstanceState read
            // back.
            state.putBoolean("CaptionState", captionsVisible);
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
}
