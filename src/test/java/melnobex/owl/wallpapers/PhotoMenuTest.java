/*
 * Robolectric tests of the long-press menu on gallery cells: its two items, set as wallpaper with
 * and without the storage write permission, the media store lookup, the path taken when no app
 * handles the chooser, and sharing through FileAssetProvider. Each test starts a fresh gallery in
 * launch, and longPress and choose then drive the dialog the way a user would. asset reads the
 * bundled bytes so that saved or served files can be compared byte for byte.
 */
package melnobex.owl.wallpapers;

import static melnobex.owl.wallpapers.GalleryTest.COLOURS;
import static melnobex.owl.wallpapers.GalleryTest.DIR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoMenuTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private Gallery70954 gallery;

    @Before
    public void launch() {
        gallery = GalleryTest.launch();
    }

    private AlertDialog longPress(int cell) {
        RecyclerView recycler = gallery.findViewById(R.id.recycler);
        // performLongClick must report the event as handled, or the menu was never shown.
        assertTrue(recycler.getChildAt(cell).performLongClick());
        // The menu is an AlertDialog, so the latest dialog shown is taken as the menu.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void choose(int cell, int titleId) {
        AlertDialog menu = longPress(cell);
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by title rather than by index, so each test names the action it
            // wants.
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(gallery.getString(titleId))) {
                shadowOf(menu).clickOnItem(i);
                // Runs the work the click posts to the main looper before the test checks its
                // effects.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no menu item " + gallery.getString(titleId));
    }

    private byte[] asset(int index) throws IOException {
        // Asset files are numbered from owl1.png, so cell index 0 maps to owl1.png.
        try (InputStream in = gallery.getAssets().open(DIR + "owl" + (index + 1) + ".png")) {
            return in.readAllBytes();
        }
    }

    private static void assertSetAsChooser(Intent chooser) {
        // Set as wallpaper goes through a chooser that wraps ATTACH_DATA on a content URI.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("content", attach.getData().getScheme());
        // Both the read and the write URI grants must be set on the inner intent.
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        assertEquals(grants, attach.getFlags() & grants);
    }

    private void assertPermissionRequested() {
        ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
        // 2 is the request code the gallery is expected to use for the write permission.
        // onRequestPermissionsResult is later called with it.
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[] {WRITE}, request.requestedPermissions);
    }

    @Test
    public void longPressOffersSetAsWallpaperAndShare() {
        AlertDialog menu = longPress(2);

        assertEquals(gallery.getString(R.string.photo_context_menu_title), shadowOf(menu).getTitle().toString());
        ListAdapter items = menu.getListView().getAdapter();
        // Exactly two items, both with item id 2, told apart by their group ids 1 and 3.
        assertEquals(2, items.getCount());
        MenuItem wallpaper = (MenuItem) items.getItem(0);
        MenuItem share = (MenuItem) items.getItem(1);
        assertEquals(gallery.getString(R.string.photo_context_menu_wallpaper), wallpaper.getTitle().toString());
        assertEquals(1, wallpaper.getGroupId());
        assertEquals(2, wallpaper.getItemId());
        assertEquals(gallery.getString(R.string.photo_context_menu_share), share.getTitle().toString());
        assertEquals(3, share.getGroupId());
        assertEquals(2, share.getItemId());
    }

    @Test
    public void setAsWallpaperWithThePermissionSavesACopyAndStartsTheSetAsChooser() throws IOException {
        // Granting the permission up front skips the rationale and the request.
        shadowOf(gallery.getApplication()).grantPermissions(WRITE);
        // Copies are expected in a folder of this name under the public Pictures directory.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Owl Wallpapers");

        choose(1, R.string.photo_context_menu_wallpaper);
        // Cell 1 shows owl2.png, whose bytes must land unchanged in wallpaper.png.
        assertArrayEquals(asset(1), Files.readAllBytes(new File(folder, "wallpaper.png").toPath()));
        assertSetAsChooser(shadowOf(gallery).getNextStartedActivity());

        choose(3, R.string.photo_context_menu_wallpaper);
        // With wallpaper.png taken, the next save goes to wallpaper1.png.
        assertArrayEquals(asset(3), Files.readAllBytes(new File(folder, "wallpaper1.png").toPath()));
        assertSetAsChooser(shadowOf(gallery).getNextStartedActivity());
    }

    /** A media store that already holds the exported file's row, as after the media scanner ran. */
    public static class MediaStoreWithTheRow extends ContentProvider {
        /**
         * Static so the test can check, after the call, that the app closed the cursor it was
         * given.
         */
        static MatrixCursor cursor;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // The row holds one value, 7. MatrixCursor rejects a row whose length differs from the
            // column count, so the app must ask for exactly one column, which it reads as the
            // image id.
            cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[] {7});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void setAsWallpaperOffersTheRowTheMediaStoreHoldsAndClosesItsCursor() {
        shadowOf(gallery.getApplication()).grantPermissions(WRITE);
        // Registers the provider under the media store's authority, so the app's query reaches it.
        Robolectric.setupContentProvider(MediaStoreWithTheRow.class, MediaStore.AUTHORITY);

        choose(0, R.string.photo_context_menu_wallpaper);
        Intent attach = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The offered URI is the external images URI with that id appended.
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"), attach.getData());
        assertTrue(MediaStoreWithTheRow.cursor.isClosed());
    }

    @Test
    public void setAsWallpaperWhenTheCopyFailsSaysSoAndOffersNothing() throws IOException {
        shadowOf(gallery.getApplication()).grantPermissions(WRITE);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Creates the parent first, so that a plain file can take the place where the Owl
        // Wallpapers folder should be and make the copy fail.
        pictures.mkdirs();
        assertTrue(new File(pictures, "Owl Wallpapers").createNewFile());

        choose(1, R.string.photo_context_menu_wallpaper);
        assertNull(shadowOf(gallery).getNextStartedActivity());
        assertEquals(gallery.getString(R.string.failed_to_set_wallpaper), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsWallpaperWithoutThePermissionAsksAndGoesOnOnlyOnAGrant() {
        // With a rationale due, the app must show its own dialog before it asks.
        shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        choose(0, R.string.photo_context_menu_wallpaper);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(gallery.getString(R.string.file_save_permission_request), shadowOf(rationale).getMessage().toString());
        // No request is made until the user accepts the rationale.
        assertNull(shadowOf(gallery).getLastRequestedPermission());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertPermissionRequested();

        ShadowActivity.PermissionsRequest first = shadowOf(gallery).getLastRequestedPermission();
        // Without a rationale, the second choice asks at once and yields a new request object.
        shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, false);
        choose(0, R.string.photo_context_menu_wallpaper);
        assertNotSame(first, shadowOf(gallery).getLastRequestedPermission());
        assertPermissionRequested();

        shadowOf(gallery).clearNextStartedActivities();
        // A denial and an empty result, as happens when the request is cancelled, must each start
        // nothing.
        gallery.onRequestPermissionsResult(2, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_DENIED});
        gallery.onRequestPermissionsResult(2, new String[0], new int[0]);
        assertNull(shadowOf(gallery).getNextStartedActivity());
        // Only a grant for request code 2 resumes the pending set as wallpaper and starts the
        // chooser.
        gallery.onRequestPermissionsResult(2, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertSetAsChooser(shadowOf(gallery).getNextStartedActivity());
    }

    @Test
    public void withNoAppForTheChooserTheAppSetsTheWallpaperAndSaysSoOnce() {
        shadowOf(gallery.getApplication()).grantPermissions(WRITE);
        // checkActivities makes startActivity throw when no activity resolves the intent, which
        // forces the app down its own path.
        shadowOf(gallery.getApplication()).checkActivities(true);

        choose(2, R.string.photo_context_menu_wallpaper);
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(gallery);
        // The app set the third photo itself, read back here from the system wallpaper.
        assertEquals(COLOURS[2], shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(0, 0));
        // No toast yet, because success is reported only on the wallpaper-changed broadcast.
        assertEquals(0, ShadowToast.shownToastCount());

        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        // Two broadcasts but one toast: the app must react to the first only.
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(gallery.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareStartsAChooserWhoseStreamTheAppsProviderServes() throws IOException {
        choose(3, R.string.photo_context_menu_share);

        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(gallery.getString(R.string.share_using), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI is the provider's authority followed by the asset path, which FileAssetProvider
        // turns back into the asset name by dropping the leading slash.
        assertEquals("content://melnobex.owl.wallpapers.provider.FileAssetProvider/" + DIR + "owl4.png", stream.toString());
        try (InputStream in = gallery.getContentResolver().openInputStream(stream)) {
            // Reading through the resolver must return exactly the asset's bytes.
            assertArrayEquals(asset(3), in.readAllBytes());
        }
        // The path names no asset, so the provider's openFd fails and surfaces as
        // FileNotFoundException.
        Uri missing = Uri.withAppendedPath(stream, "../owl9.png");
        assertThrows(FileNotFoundException.class, () -> gallery.getContentResolver().openInputStream(missing));
    }
}
