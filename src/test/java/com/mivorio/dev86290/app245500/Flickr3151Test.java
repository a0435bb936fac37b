/*
 * Drives the Flickr3151 activity under Robolectric against a local WebServer that serves a
 * three-entry feed and solid PNGs of distinct sizes, so the picture in each grid cell can be
 * identified by its bitmap width alone. A test calls serveFeed before launch when the feed should
 * load; the unreachable-feed test calls it only before pressing refresh. filledGrid then polls
 * with until, which moves the main looper's clock forward and sleeps, so background fetches can
 * finish and post their results. The tests cover the grid layout, which image each entry shows, a
 * tap, a long press, and refresh from the options menu.
 */
package com.mivorio.dev86290.app245500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Native graphics mode runs real bitmap encoding and decoding, which png and the width checks
 * depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Flickr3151Test {

    /** Three entries naming their photos the three ways the feed parser reads. */
    static final String FEED = "<rss xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>Photos</title>"
        + "<item><title>Harbour</title><link>http://photos.test/harbour</link><description>At dawn</description>"
        + "<media:content url=\"http://photos.test/a.png\"/><media:thumbnail url=\"http://photos.test/a_t.png\"/></item>"
        + "<item><title>Bridge</title><link>http://photos.test/bridge</link><enclosure url=\"http://photos.test/b.png\" type=\"image/png\"/></item>"
        + "<item><title>Tower</title><description>&lt;img src=\"http://photos.test/c.png\"/&gt;</description></item></channel></rss>";

    /**
     * Only the size of the image matters to the tests: for example, png(16, 12) decodes to a
     * bitmap 16 pixels wide, and that width is what marks the first entry's thumbnail in the grid.
     */
    static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Serves the feed at the path of the app's own feed URL, and its photos. */
    static void serveFeed(WebServer web) {
        // Only the path is taken from the app's own feed URL string, so the served feed answers
        // whatever path the app requests for it.
        String feedPath = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.Flickr3151_rss_feed_url)).getPath();
        // serve returns the server itself, so the paths chain; each path is mapped to one content
        // type and one body.
        web.serve(feedPath, "application/rss+xml", FEED.getBytes())
            .serve("/a.png", "image/png", png(64, 48))
            .serve("/a_t.png", "image/png", png(16, 12))
            .serve("/b.png", "image/png", png(20, 30))
            .serve("/c.png", "image/png", png(30, 20));
    }

    /** Runs the main looper, its clock included, until the condition holds (at most ten seconds). */
    static boolean until(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, not looper time. On timeout the method returns false
        // rather than throwing, so callers wrap it in assertTrue.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // idleFor advances the paused main looper's clock by 20 ms and runs the tasks that
            // fall due, so delayed posts also fire. The sleep gives worker threads real time to
            // finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        return true;
    }

    /**
     * The launcher intent plus setup() runs the full start-up lifecycle through resume, so the
     * activity receives the same intent a launch from the home screen would give it.
     */
    static Flickr3151 launch() {
        return Robolectric.buildActivity(Flickr3151.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /**
     * Returns 0 while the cell shows nothing yet. A drawable that is not a BitmapDrawable would
     * throw ClassCastException here.
     */
    static int shownWidth(View cell) {
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) cell.findViewById(R.id.entry_image)).getDrawable();
        return (shown != null) ? shown.getBitmap().getWidth() : 0;
    }

    /**
     * All three cells must exist and each must show a decoded bitmap; if that takes more than ten
     * seconds, the assertion fails the test.
     */
    static GridView filledGrid(Flickr3151 flickr) throws Exception {
        GridView grid = (GridView) flickr.findViewById(R.id.gridview);
        assertTrue(until(() -> grid.getChildCount() == 3 && shownWidth(grid.getChildAt(0)) > 0
            && shownWidth(grid.getChildAt(1)) > 0 && shownWidth(grid.getChildAt(2)) > 0));
        return grid;
    }

    @Test
    public void showsTheFeedPhotosInAFourColumnGrid() throws Exception {
        try (WebServer web = new WebServer()) {
            serveFeed(web);
            Flickr3151 flickr = launch();
            GridView grid = filledGrid(flickr);
            assertEquals(4, grid.getNumColumns());
            assertEquals("RSS Photo Feed", flickr.getSupportActionBar().getTitle());
            // the thumbnail where the entry names one, else its enclosure, else the img of its description
            assertEquals(16, shownWidth(grid.getChildAt(0)));
            // 20 and 30 are the widths of b.png and c.png. The first entry's media:content image
            // would show as 64 wide, so the 16 above proves its thumbnail takes priority.
            assertEquals(20, shownWidth(grid.getChildAt(1)));
            assertEquals(30, shownWidth(grid.getChildAt(2)));
        }
    }

    @Test
    public void aTapOpensThePhotoWithTheGrantedOptionsAndALongPressShowsTheEntryOptions() throws Exception {
        try (WebServer web = new WebServer()) {
            serveFeed(web);
            Flickr3151 flickr = launch();
            GridView grid = filledGrid(flickr);
            // performItemClick calls the grid's item click listener for position 0, as a tap
            // would.
            grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
            // Robolectric records started activities instead of running them;
            // getNextStartedActivity removes and returns the oldest one.
            Intent opened = shadowOf(flickr).getNextStartedActivity();
            assertEquals(RSSPhotoContentActivity.class.getName(), opened.getComponent().getClassName());
            // The screen gets the full-size media:content image, not the thumbnail the grid
            // showed.
            assertEquals("http://photos.test/a.png", opened.getStringExtra("RSS_IMAGE"));
            assertEquals("At dawn", opened.getStringExtra("RSS_DESCRIPTION"));
            assertTrue(opened.getBooleanExtra("PHOTO_WALLPAPER", false) && opened.getBooleanExtra("PHOTO_DOWNLOAD", false)
                && opened.getBooleanExtra("PHOTO_TEXT", false));

            View cell = grid.getChildAt(1);
            // The long press is built from raw touch events: a down 10 px inside the second cell,
            // then 1.5 s of looper time, well past the platform's long-press timeout, before the
            // up.
            long now = SystemClock.uptimeMillis();
            float x = cell.getLeft() + 10;
            float y = cell.getTop() + 10;
            grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            // The up event reuses the down time, so the two events form one gesture.
            grid.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
            shadowOf(Looper.getMainLooper()).idle();
            // No activity was started, which shows the long press was not also handled as a tap.
            assertNull(shadowOf(flickr).getNextStartedActivity());
            AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog is titled with the entry's title and lists three options for it.
            assertEquals("Bridge", shadowOf(options).getTitle().toString());
            assertEquals(3, shadowOf(options).getItems().length);
            shadowOf(options).clickOnItem(1);
            // Option 1 starts a wrapper intent whose EXTRA_INTENT holds an ACTION_SEND carrying
            // the entry's link as its text.
            Intent share = shadowOf(flickr).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("http://photos.test/bridge", share.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void anUnreachableFeedLeavesAnEmptyGridUntilRefreshLoadsIt() throws Exception {
        try (WebServer web = new WebServer()) {
            // nothing served yet: the feed answers 404 (with a dead proxy the JVM would go direct)
            Flickr3151 flickr = launch();
            GridView grid = (GridView) flickr.findViewById(R.id.gridview);
            // An adapter is set even when the load fails, and it is empty; the activity stays open
            // rather than finishing.
            assertTrue(until(() -> grid.getAdapter() != null));
            assertEquals(0, grid.getAdapter().getCount());
            assertFalse(flickr.isFinishing());

            serveFeed(web);
            // The PopupMenu only supplies an empty Menu for the activity to inflate its options
            // into, so the refresh item can be found and selected as the options panel would
            // select it.
            PopupMenu popup = new PopupMenu(flickr, grid);
            flickr.onCreateOptionsMenu(popup.getMenu());
            flickr.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, popup.getMenu().findItem(R.id.rss_refresh));
            // filledGrid waits for three cells with pictures, so the refresh fetched the feed that
            // is now being served.
            assertEquals(3, filledGrid(flickr).getAdapter().getCount());
        }
    }
}
