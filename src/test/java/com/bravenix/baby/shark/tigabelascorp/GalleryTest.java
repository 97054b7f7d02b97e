/*
 * Opens each gallery through HomeActivity and checks its grid, its viewer, and the intents, files
 * and provider answers they produce. AsyncTask's executor is replaced by a paused one, so a test
 * first sees a view before any decode and then the decoded result after runTasks. The media store
 * is replaced by MediaRows so wallpaper exports can be read back as rows. Helpers such as grid,
 * viewer, page and pick get around by clicks the way a user does, and photos are told apart by the
 * colour of their top-left pixel. Most tests loop over both galleries, and files exported to
 * external storage stay between iterations of a test.
 */
package com.bravenix.baby.shark.tigabelascorp;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import com.bumptech.glide.Glide;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The two galleries, from the home screen: grid, viewer, captions, wallpaper, share, provider. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	/**
	 * Resource and asset names are built from these; for example, array(0, "photo_titles") reads
	 * Gallery100965_photo_titles.
	 */
	private static final String[] NAMES = {"Gallery100965", "Gallery100967"};
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds AsyncTask work until runTasks runs it.
	 */
	private final PausedExecutorService background = new PausedExecutorService();
	private MediaRows mediaStore;

	@Before
	public void setUp() throws Exception {
		// Every AsyncTask started from here on is queued on background instead of running.
		ShadowPausedAsyncTask.overrideExecutor(background);
		// The bitmap cache lives for the process; each test starts from an empty one.
		java.lang.reflect.Field cache = CaptionSettings.class.getDeclaredField("instance");
		cache.setAccessible(true);
		// Clearing the static instance field makes the next lookup build a new one.
		cache.set(null, null);
		// Inserts into the media store land in MediaRows, whose rows assertOffered reads back in
		// order.
		mediaStore = Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
	}

	private String[] array(int g, String kind) {
		// Resolves the string-array by name at run time, since gallery g's arrays differ only by
		// prefix.
		return app.getResources().getStringArray(app.getResources().getIdentifier(NAMES[g] + "_" + kind, "array", app.getPackageName()));
	}

	private String assetPath(int g, int i) {
		// substring(7) drops "Gallery", so gallery 0's photo i is
		// Gallery100965/gallery_660395_495624_100965/ followed by photo_files[i].
		return NAMES[g] + "/gallery_660395_495624_" + NAMES[g].substring(7) + "/" + array(g, "photo_files")[i];
	}

	private void runTasks() {
		// Runs the queued decodes, then idles the main looper so their results reach the views.
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens gallery g's grid from the home screen. */
	private Activity grid(int g) {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The home screen's content holds the ListView of screens as its first child; clicking
		// position g starts SCREENS[g].
		ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		list.performItemClick(null, g, g);
		// The screen is built from the intent the home activity started, as a real launch would
		// be.
		return Robolectric.buildActivity(HomeActivity.SCREENS[g].asSubclass(Activity.class),
				shadowOf(home).getNextStartedActivity()).setup().get();
	}

	private static View cell(Activity grid, int i) {
		// Child i of the recycler; it matches adapter position i only while the list is
		// unscrolled.
		return ((RecyclerView) grid.findViewById(R.id.recycler)).getChildAt(i);
	}

	/** Taps photo i in gallery g's grid and opens the viewer it starts. */
	private ActivityController<? extends Activity> viewer(int g, int i) {
		Activity grid = grid(g);
		cell(grid, i).performClick();
		Intent open = shadowOf(grid).getNextStartedActivity();
		// Each gallery's viewer class is its grid class name plus _Content.
		assertEquals(HomeActivity.SCREENS[g].getName() + "_Content", open.getComponent().getClassName());
		try {
			return Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The viewer's current page. */
	private View page(Activity viewer) {
		// Decodes run first so the page's photo is set.
		runTasks();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		// Asking the adapter for the current position returns the fragment already shown there.
		return ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
	}

	/** Long-presses the view and picks the context menu item titled title. */
	private void pick(View view, int title) {
		assertTrue(view.performLongClick());
		// The long press opens a dialog listing the context menu's items, matched below by title
		// text rather than id.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (app.getString(title).equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) {
				items.performItemClick(null, i, i);
				return;
			}
		}
		fail("no menu item " + app.getString(title));
	}

	private byte[] asset(String path) throws Exception {
		try (InputStream in = app.getAssets().open(path)) {
			return in.readAllBytes();
		}
	}

	/** The colour that tells the photo apart. */
	private int colour(String assetPath) throws Exception {
		try (InputStream in = app.getAssets().open(assetPath)) {
			// Pixel (0,0) of the asset decoded at full size; shown bitmaps are compared against
			// it.
			return BitmapFactory.decodeStream(in).getPixel(0, 0);
		}
	}

	private static File exportDir() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Lagu Baby Shark");
	}

	@Test
	public void gridShowsEveryThumbnailDecodedOffTheUiThread() throws Exception {
		for (int g = 0; g < 2; g++) {
			Activity grid = grid(g);
			// One cell per entry of photo_index_files, all laid out at once.
			int count = array(g, "photo_index_files").length;
			assertEquals(count, ((RecyclerView) grid.findViewById(R.id.recycler)).getChildCount());
			// Still empty here: the decode waits on the paused executor and has not run on the UI
			// thread.
			assertNull(((ImageView) cell(grid, 0).findViewById(R.id.thumbnail)).getDrawable());
			runTasks();
			for (int i = 0; i < count; i++) {
				ImageView thumbnail = (ImageView) cell(grid, i).findViewById(R.id.thumbnail);
				Bitmap shown = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
				// Thumbnails are decoded 120 pixels wide, and their views are square.
				assertEquals(120, shown.getWidth());
				assertEquals(colour(assetPath(g, i)), shown.getPixel(0, 0));
				assertEquals(thumbnail.getLayoutParams().width, thumbnail.getLayoutParams().height);
			}
			// Cached: opened again, the grid shows them at once.
			assertNotNull(((ImageView) cell(grid(g), 0).findViewById(R.id.thumbnail)).getDrawable());
			// Leaving the window, the grid lets its adapter go.
			RecyclerView recycler = (RecyclerView) grid.findViewById(R.id.recycler);
			((ViewGroup) recycler.getParent()).removeView(recycler);
			assertNull(recycler.getAdapter());
		}
	}

	@Test
	public void tapOpensViewerAtThatPhotoAndSwipingChangesPhotoTitleAndCaption() throws Exception {
		for (int g = 0; g < 2; g++) {
			// Opened by tapping the second photo, so the pager starts at 1 and the loop checks
			// pages 1 and 2.
			Activity viewer = viewer(g, 1).get();
			ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
			for (int i = 1; i <= 2; i++) {
				assertEquals(i, pager.getCurrentItem());
				View page = page(viewer);
				assertEquals(array(g, "photo_titles")[i], ((TextView) page.findViewById(R.id.photo_title)).getText().toString());
				assertEquals(array(g, "photo_captions")[i], ((TextView) page.findViewById(R.id.photo_caption)).getText().toString());
				ImageView photo = (ImageView) page.findViewById(R.id.photo);
				Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
				// Viewer images are decoded 480 pixels wide.
				assertEquals(480, shown.getWidth());
				assertEquals(colour(assetPath(g, i)), shown.getPixel(0, 0));
				// The 3:2 photo fills the page's width at its own aspect ratio.
				assertEquals(page.getWidth(), photo.getWidth());
				// For example, a photo view 480 wide is 320 high.
				assertEquals(photo.getWidth() * 2 / 3, photo.getHeight());
				// Swipe left to the next page.
				pager.beginFakeDrag();
				// A drag of half the pager's width to the left is enough to settle on the next
				// page; the idleFor below lets the settle finish.
				pager.fakeDragBy(-pager.getWidth() / 2f);
				pager.endFakeDrag();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			}
		}
	}

	@Test
	public void captionsItemTogglesThePanelAndTheStateSurvivesRecreation() {
		for (int g = 0; g < 2; g++) {
			ActivityController<? extends Activity> viewer = viewer(g, 0);
			// Captions start shown.
			assertEquals(View.VISIBLE, page(viewer.get()).findViewById(R.id.caption_panel).getVisibility());
			shadowOf(viewer.get()).clickMenuItem(R.id.captions);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(View.GONE, page(viewer.get()).findViewById(R.id.caption_panel).getVisibility());
			// recreate builds a new activity instance; the hidden state carries over to it.
			viewer.recreate();
			assertEquals(View.GONE, page(viewer.get()).findViewById(R.id.caption_panel).getVisibility());
			shadowOf(viewer.get()).clickMenuItem(R.id.captions);
			assertEquals(View.VISIBLE, page(viewer.get()).findViewById(R.id.caption_panel).getVisibility());
		}
	}

	/** Checks the screen's newest chooser: ATTACH_DATA of the media-store row of export n, a copy of the asset. */
	private void assertOffered(Activity screen, String assetPath, int n) throws Exception {
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
		// Rows get ids from 1, so export n is row n + 1.
		assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, n + 1), attach.getData());
		// The first export is wallpaper.jpg, then wallpaper1.jpg, wallpaper2.jpg and so on; n = 3
		// gives wallpaper3.jpg.
		File copy = new File(exportDir(), n == 0 ? "wallpaper.jpg" : "wallpaper" + n + ".jpg");
		assertEquals(copy.getAbsolutePath(), mediaStore.rows.get(n).getAsString(MediaStore.MediaColumns.DATA));
		assertArrayEquals(asset(assetPath), Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void wallpaperFromGridMenuAsksPermissionThenExportsACopyAndOffersIt() throws Exception {
		for (int g = 0; g < 2; g++) {
			// Denied so that the first menu pick has to ask.
			shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
			Activity grid = grid(g);
			pick(cell(grid, 1), R.string.photo_context_menu_wallpaper);
			PermissionsRequest request = shadowOf(grid).getLastRequestedPermission();
			assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
			// The permission request is itself an activity start, read off before the chooser.
			assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(grid).getNextStartedActivity().getAction());
			shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
			// Granted in the shadow before the result is delivered, so the permission holds when
			// the export goes on.
			grid.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
			// Export numbers carry over between galleries in one test: gallery 0 makes exports 0
			// and 1, and gallery 1 makes 2 and 3, as the earlier files and rows remain.
			assertOffered(grid, assetPath(g, 1), 2 * g);
			// Once granted, the menu goes straight on; each export takes the next free name.
			pick(cell(grid, 1), R.string.photo_context_menu_wallpaper);
			assertOffered(grid, assetPath(g, 1), 2 * g + 1);
		}
	}

	@Test
	public void refusedPermissionAfterTheRationaleSetsNothing() {
		for (int g = 0; g < 2; g++) {
			Activity viewer = viewer(g, 0).get();
			// With a rationale due, the menu item first shows the explanation dialog.
			shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
			shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
			android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(app.getString(R.string.file_save_permission_request),
					((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
			rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			PermissionsRequest request = shadowOf(viewer).getLastRequestedPermission();
			assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
			viewer.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
			// Only the permission request was started; after the denial no chooser follows and
			// nothing was exported.
			assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(viewer).getNextStartedActivity().getAction());
			assertNull(shadowOf(viewer).getNextStartedActivity());
			assertTrue(!exportDir().exists() || exportDir().list().length == 0);
		}
	}

	@Test
	public void whenNoAppTakesThePhotoTheSystemWallpaperPickerOpens() {
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// With activity checks on, starting an intent that no activity resolves throws; only
		// ACTION_SET_WALLPAPER is given a resolver here.
		shadowOf(app).checkActivities(true);
		ResolveInfo picker = new ResolveInfo();
		picker.activityInfo = new ActivityInfo();
		picker.activityInfo.packageName = "com.example.wallpaper";
		picker.activityInfo.name = "Picker";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SET_WALLPAPER), picker);
		for (int g = 0; g < 2; g++) {
			Activity viewer = viewer(g, 0).get();
			pick(page(viewer), R.string.photo_context_menu_wallpaper);
			// The page's wallpaper item ends in the system picker rather than a chooser.
			assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(viewer).getNextStartedActivity().getAction());
		}
	}

	@Test
	public void shareSendsTheProviderUriWhichOpensSizesAndTypesTheAsset() throws Exception {
		for (int g = 0; g < 2; g++) {
			Activity grid = grid(g);
			// The same photo is shared three ways: by grid long press, by the viewer's menu item
			// and by long press on the viewer's page.
			pick(cell(grid, 2), R.string.photo_context_menu_share);
			ActivityController<? extends Activity> viewer = viewer(g, 2);
			shadowOf(viewer.get()).clickMenuItem(R.id.share);
			pick(page(viewer.get()), R.string.photo_context_menu_share);
			// Chooser intents are read in the order they were started, matching the three shares
			// above.
			for (Activity screen : new Activity[]{grid, viewer.get(), viewer.get()}) {
				Intent chooser = shadowOf(screen).getNextStartedActivity();
				assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
				Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
				assertEquals(Intent.ACTION_SEND, send.getAction());
				assertEquals("image/jpeg", send.getType());
				Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
				// The stream is the FileAssetProvider uri followed by the asset path.
				assertEquals("content://com.bravenix.baby.shark.tigabelascorp.provider.FileAssetProvider/" + assetPath(g, 2), stream.toString());

				int length = asset(assetPath(g, 2)).length;
				// The provider is then asked, as a receiving app would ask, for the file's length,
				// type and OpenableColumns row.
				try (AssetFileDescriptor fd = app.getContentResolver().openAssetFileDescriptor(stream, "r")) {
					assertEquals(length, fd.getLength());
				}
				assertEquals("image/jpeg", app.getContentResolver().getType(stream));
				Cursor row = app.getContentResolver().query(stream, null, null, null, null);
				assertTrue(row.moveToFirst());
				assertEquals(array(g, "photo_files")[2], row.getString(row.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)));
				assertEquals(length, row.getLong(row.getColumnIndex(android.provider.OpenableColumns.SIZE)));
			}
		}
	}

	@Test
	public void glideTakesTheAppsModuleFromTheManifest() {
		// The GlideModule named in the manifest is the app's GlideConfiguration.
		assertTrue(new ManifestParser(app).parse().get(0) instanceof GlideConfiguration);
		assertTrue(Glide.get(app).getBitmapPool() != null);
	}

	@Test
	public void providerRefusesAnUnknownPath() {
		Uri unknown = Uri.parse("content://com.bravenix.baby.shark.tigabelascorp.provider.FileAssetProvider/Gallery100965/none.jpg");
		try {
			// A path with no asset behind it fails the open.
			app.getContentResolver().openAssetFileDescriptor(unknown, "r");
			fail();
		} catch (java.io.FileNotFoundException e) {
			// The exception message is the unable_to_open_file string formatted with the uri.
			assertEquals(app.getString(R.string.unable_to_open_file, unknown), e.getMessage());
		}
	}
}
