/*
 * Robolectric tests, run with native graphics, of the photo screen opened from the first entry of
 * the Flickr3151 feed grid. tapped() serves the feed through Flickr3151Test's helpers and returns
 * the intent the grid tap started; open() builds the activity from that intent and waits until the
 * image is shown and laid out, or until a toast appears. The touch helpers build one- and
 * two-pointer MotionEvents at y = 200 and idle the main looper after each event, so taps and
 * pinches unfold over time. options() fills a PopupMenu's menu through onCreateOptionsMenu, so
 * items can be selected without an action bar.
 */
package com.mivorio.dev86290.app245500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * Native graphics give real bitmap pixels and sizes, which the wallpaper width of 64 and saved
 * height of 48 rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RSSPhotoContentActivityTest {

    /** The intent of a tap on the feed's first entry (its photo 64 x 48) in Flickr3151. */
    static Intent tapped(WebServer web) throws Exception {
        Flickr3151Test.serveFeed(web);
        Flickr3151 flickr = Flickr3151Test.launch();
        GridView grid = Flickr3151Test.filledGrid(flickr);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        return shadowOf(flickr).getNextStartedActivity();
    }

    static RSSPhotoContentActivity open(Intent intent) throws Exception {
        RSSPhotoContentActivity photo = Robolectric.buildActivity(RSSPhotoContentActivity.class, intent).setup().get();
        ImageViewTouch image = (ImageViewTouch) photo.findViewById(R.id.photo_image);
        // The toast branch lets a photo that fails to load return here too, rather than waiting
        // for an image that never comes.
        assertTrue(Flickr3151Test.until(() -> (image.displayed != null && image.getWidth() > 0) || ShadowToast.getTextOfLatestToast() != null));
        return photo;
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock and runs the delayed messages and animation
        // frames that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Gives each x its own pointer, with ids 0, 1 and so on, all at y = 200; the pointer count is
     * xs.length.
     */
    static void touch(View view, int action, float... xs) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        // Meta state, buttons, device, edge flags, source and flags are all 0, and precision is 1
        // on both axes.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Idles 60 ms after every event, so a down and an up sit 60 ms apart and two taps fall
        // close enough together to form a double tap.
        idle(60);
    }

    static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 100);
        touch(view, MotionEvent.ACTION_UP, 100);
    }

    /** Two fingers on a line through (160, 200), spread to the given spans, then lifted. */
    static void pinch(View view, float... spans) {
        // Puts pointer index 1 into the action's index bits, so the pointer down and up refer to
        // the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The first finger lands at the left end of the first span; with a span of 200, the
        // fingers sit at 60 and 260.
        touch(view, MotionEvent.ACTION_DOWN, 160 - spans[0] / 2);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | second, 160 - spans[0] / 2, 160 + spans[0] / 2);
        for (float span : spans) {
            touch(view, MotionEvent.ACTION_MOVE, 160 - span / 2, 160 + span / 2);
        }
        float last = spans[spans.length - 1];
        // Lifts the second finger, then the first, at the last span.
        touch(view, MotionEvent.ACTION_POINTER_UP | second, 160 - last / 2, 160 + last / 2);
        touch(view, MotionEvent.ACTION_UP, 160 - last / 2);
    }

    static Menu options(RSSPhotoContentActivity photo) {
        // The PopupMenu only supplies an empty Menu for the activity to fill.
        Menu menu = new PopupMenu(photo, photo.findViewById(R.id.photo_image)).getMenu();
        photo.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void pinchAndDoubleTapZoomThePhoto() throws Exception {
        try (WebServer web = new WebServer()) {
            ImageViewTouch image = (ImageViewTouch) open(tapped(web)).findViewById(R.id.photo_image);
            assertEquals(1f, image.getScale(), 0.01f);
            // a small photo zooms to at most 3, a double tap steps 1 -> 2 -> 3 -> 1
            float[] steps = { 2f, 3f, 1f };
            for (float step : steps) {
                // Two taps in a row make a double tap; the 400 ms idle lets the zoom animation
                // finish.
                tap(image);
                tap(image);
                idle(400);
                assertEquals(step, image.getScale(), 0.01f);
            }
            // a pinch may overshoot the limit a little and springs back once the fingers lift
            pinch(image, 200, 300, 600, 900, 1200);
            // The 700 ms idle gives the spring-back time to settle at the limit of 3.
            idle(700);
            assertEquals(3f, image.getScale(), 0.01f);
        }
    }

    @Test
    public void aTapOpensAndClosesTheTextPanel() throws Exception {
        try (WebServer web = new WebServer()) {
            RSSPhotoContentActivity photo = open(tapped(web));
            SlidingPanel panel = (SlidingPanel) photo.findViewById(R.id.photo_text_panel);
            // Laid out though not shown, so the first open slides up by the panel's height.
            assertEquals(View.INVISIBLE, panel.getVisibility());
            assertTrue(panel.getHeight() > 0);
            tap(photo.findViewById(R.id.photo_image));
            idle(400);
            assertTrue(panel.isOpen());
            assertEquals(View.VISIBLE, panel.getVisibility());
            assertEquals("Harbour\nAt dawn", ((TextView) photo.findViewById(R.id.photo_text)).getText().toString());
            tap(photo.findViewById(R.id.photo_image));
            // Closing gets a longer idle than opening, and the panel ends up GONE rather than
            // INVISIBLE.
            idle(800);
            assertFalse(panel.isOpen());
            assertEquals(View.GONE, panel.getVisibility());
        }
    }

    @Test
    public void theGrantedOptionsSetTheWallpaperSaveThePhotoAndShowTheText() throws Exception {
        try (WebServer web = new WebServer()) {
            RSSPhotoContentActivity photo = open(tapped(web));
            Menu menu = options(photo);
            photo.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.photo_set_wallpaper));
            Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(photo)).getBitmap(WallpaperManager.FLAG_SYSTEM);
            // The wallpaper and the saved file keep the feed photo's 64 x 48 size.
            assertEquals(64, wallpaper.getWidth());

            photo.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.photo_save));
            // The photo is saved as a.png in the app's external pictures folder, and the toast
            // reports its full path.
            File saved = new File(photo.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "a.png");
            assertEquals("Photo saved to " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
            assertEquals(48, BitmapFactory.decodeFile(saved.getPath()).getHeight());

            photo.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.photo_show_text));
            assertTrue(((SlidingPanel) photo.findViewById(R.id.photo_text_panel)).isOpen());
        }
    }

    @Test
    public void withoutGrantsTheOptionsAreHiddenAndATapLeavesThePanelShut() throws Exception {
        try (WebServer web = new WebServer()) {
            // Turning off all three grants hides their options and stops a tap from opening the
            // panel.
            RSSPhotoContentActivity photo = open(tapped(web).putExtra("PHOTO_WALLPAPER", false).putExtra("PHOTO_DOWNLOAD", false).putExtra("PHOTO_TEXT", false));
            Menu menu = options(photo);
            assertFalse(menu.findItem(R.id.photo_set_wallpaper).isVisible());
            assertFalse(menu.findItem(R.id.photo_save).isVisible());
            assertFalse(menu.findItem(R.id.photo_show_text).isVisible());
            tap(photo.findViewById(R.id.photo_image));
            idle(400);
            assertFalse(((SlidingPanel) photo.findViewById(R.id.photo_text_panel)).isOpen());
        }
    }

    @Test
    public void aPhotoThatDoesNotLoadIsReportedAndSetsNoWallpaper() throws Exception {
        try (WebServer web = new WebServer()) {
            // Points RSS_IMAGE at an image that does not load; open() returns on the toast rather
            // than on a shown image.
            RSSPhotoContentActivity photo = open(tapped(web).putExtra("RSS_IMAGE", "http://photos.test/missing.png"));
            assertEquals("Could not load the photo", ShadowToast.getTextOfLatestToast());
            photo.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, options(photo).findItem(R.id.photo_set_wallpaper));
            // With no bitmap loaded, the wallpaper option only shows a toast, and no wallpaper is
            // set.
            assertEquals("The photo has not loaded yet", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(WallpaperManager.getInstance(photo)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        }
    }
}
