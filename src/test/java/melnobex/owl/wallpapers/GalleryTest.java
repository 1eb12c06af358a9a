/*
 * Robolectric tests of the gallery and its photo screen, started through the launcher intent. They
 * cover grid layout and title, thumbnails loaded through ThumbnailLoadTask and ThumbnailCache, the
 * tag check that drops late loads, tap to open and Up back, and the ad container. Thumbnail tasks
 * run on the real thread pool, so results are polled with await. PhotoMenuTest shares the static
 * helpers and constants.
 */
package melnobex.owl.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Asset folder of the photos, the same path Gallery70954_Content opens.
     */
    static final String DIR = "Gallery70954/gallery_518731_182190_70954/";
    /** The solid colour of each placeholder photo, in the order of the photo arrays. */
    static final int[] COLOURS = {0xffc62828, 0xff2e7d32, 0xff1565c0, 0xfff9a825};

    /** Starts the gallery as the launcher does. */
    static Gallery70954 launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Checks that the manifest makes Gallery70954 the launcher entry before starting it.
        assertEquals(Gallery70954.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(Gallery70954.class, launcher).setup().get();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart, so it waits about ten seconds at most before the
        // final assert fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Runs the main-looper work queued meanwhile, such as onPostExecute, so the result
            // reaches the view.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static int colour(ImageView view) {
        // Each placeholder photo is one solid colour, so the top-left pixel tells which photo is
        // shown.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    @Config(qualifiers = "w1000dp-h1800dp")
    public void startShowsTheTitledGridOfOneCellPerPhoto() {
        Gallery70954 gallery = launch();

        assertEquals(gallery.getString(R.string.Gallery70954_activity_title), gallery.getTitle().toString());
        assertTrue(gallery.getActionBar().isShowing());
        assertEquals(0, gallery.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        RecyclerView recycler = gallery.findViewById(R.id.recycler);
        // 1000 px wide: a third of the shorter edge is 333 px, 1000 / 333 rounds up to 4 columns of 250 px.
        assertEquals(4, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        // Cell width equals the column width, which ThumbnailLoadTask later reads as its target
        // decode size.
        assertEquals(250, recycler.getChildAt(0).findViewById(R.id.thumbnail).getLayoutParams().width);
        assertTrue(recycler.getItemDecorationAt(0) instanceof GridSpacingDecoration);
        int photos = gallery.getResources().getStringArray(R.array.Gallery70954_photo_index_files).length;
        // The tall qualifier screen keeps every cell laid out at once.
        assertEquals(photos, recycler.getChildCount());
    }

    @Test
    public void thumbnailsShowTheirOwnPhotosAndComeFromTheCacheOnceLoaded() throws InterruptedException {
        RecyclerView recycler = launch().findViewById(R.id.recycler);
        for (int i = 0; i < COLOURS.length; i++) {
            ImageView thumbnail = recycler.getChildAt(i).findViewById(R.id.thumbnail);
            // The first load runs on the thread pool, so the test waits for the drawable before
            // checking its colour.
            await(() -> thumbnail.getDrawable() != null);
            assertEquals(COLOURS[i], colour(thumbnail));
        }

        // Second launch in the same process, where the singleton cache already holds every
        // thumbnail.
        RecyclerView again = launch().findViewById(R.id.recycler);
        for (int i = 0; i < COLOURS.length; i++) {
            ImageView thumbnail = again.getChildAt(i).findViewById(R.id.thumbnail);
            // This test takes a null tag next to a drawable that is already set as the mark of a
            // cache hit with no task started.
            assertNull(thumbnail.getTag());
            assertEquals(COLOURS[i], colour(thumbnail));
        }
    }

    @Test
    public void aLateLoadLandsOnlyWhileTheTagStillNamesItsPath() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        ImageView kept = new ImageView(context);
        ImageView reused = new ImageView(context);
        for (ImageView view : new ImageView[] {kept, reused}) {
            view.setLayoutParams(new LinearLayout.LayoutParams(32, 32));
            // Both views start tagged with the path their task will load.
            view.setTag(DIR + "owl3.png");
        }
        ThumbnailLoadTask keptTask = new ThumbnailLoadTask(kept, DIR + "owl3.png");
        ThumbnailLoadTask reusedTask = new ThumbnailLoadTask(reused, DIR + "owl3.png");
        keptTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        reusedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Retagging after the start makes this view look like a reused cell: its task still
        // decodes, but onPostExecute must skip it.
        reused.setTag(DIR + "owl4.png");

        // Waits on task status rather than drawables, since the reused view is expected never to
        // get one.
        await(() -> keptTask.getStatus() == AsyncTask.Status.FINISHED && reusedTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(COLOURS[2], colour(kept));
        assertNull(reused.getDrawable());
    }

    @Test
    public void tapOpensThePhotoWhoseUpGoesBackToTheGallery() {
        Gallery70954 gallery = launch();
        RecyclerView recycler = gallery.findViewById(R.id.recycler);

        recycler.getChildAt(1).performClick();
        Intent open = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery70954_Content.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("index_position", -1));

        Gallery70954_Content content = Robolectric.buildActivity(Gallery70954_Content.class, open).setup().get();
        assertEquals(COLOURS[1], colour(content.findViewById(R.id.photo)));
        // Up shows here because activity_000_classes names a class other than this screen's own.
        assertNotEquals(0, content.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        shadowOf(content).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(content).getNextStartedActivity();
        assertEquals(Gallery70954.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP brings back the existing gallery instead of stacking a new one.
        assertNotEquals(0, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void adsLoadIntoTheAdLayoutAndTheStandInServesNone() {
        Gallery70954 gallery = launch();
        gallery.onDelayedAdLoad();
        // After the delayed load, the gallery's ad container must exist and hold no child.
        assertEquals(0, ((LinearLayout) gallery.findViewById(R.id.contentAdLayout)).getChildCount());
    }
}
