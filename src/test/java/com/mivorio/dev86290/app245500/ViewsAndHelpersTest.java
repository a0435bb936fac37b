/*
 * Tests the app's helpers under Robolectric through small local helpers: touch and pinchOut feed
 * synthetic finger events to TouchImageView, and values reads back its image matrix. queue and
 * runLoader drive IconLoader on its own thread, match builds PackageRanker candidates, and
 * staticField reads FallbackAdManager's static state. JUnit makes a new instance per test, so
 * downTime starts at 0 in each.
 */
package com.mivorio.dev86290.app245500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsAndHelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used as each event's event time, rising by 20 per event; the down time given to obtain is
     * always 0.
     */
    private long downTime;

    /** One touch event with the given pointers at (x0, y), (x1, y)... */
    private MotionEvent touch(int action, float y, float... xs) {
        // Pointer i gets id i, so the second finger is always id 1, and all pointers share the one
        // y.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        downTime += 20;
        return MotionEvent.obtain(0, downTime, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0x1002, 0);
    }

    private static float[] values(ImageView view) {
        float[] v = new float[9];
        view.getImageMatrix().getValues(v);
        return v;
    }

    @Test
    public void touchImageViewZoomsWithAPinchUpToMaxZoomAndDragsWithinBounds() {
        TouchImageView view = new TouchImageView(app, null);
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 400);
        // Fitted: scale 2, 400x200 centred vertically.
        assertEquals(2f, values(view)[Matrix.MSCALE_X], 0.001f);
        // (400 - 200) / 2 = 100 px lie above the fitted image.
        assertEquals(100f, values(view)[Matrix.MTRANS_Y], 0.001f);

        // Pinch out from 200 to 1200 px apart (x6): the zoom stops at maxZoom 3.
        pinchOut(view);
        float[] zoomed = values(view);
        // maxZoom counts from the fitted scale: 2 x 3 = 6, not the 2 x 6 = 12 the pinch alone
        // would give.
        assertEquals(6f, zoomed[Matrix.MSCALE_X], 0.001f);
        // 1200x600 content in a 400x400 view: translation within [-800, 0] x [-200, 0].
        assertTrue(zoomed[Matrix.MTRANS_X] <= 0 && zoomed[Matrix.MTRANS_X] >= -800);
        assertTrue(zoomed[Matrix.MTRANS_Y] <= 0 && zoomed[Matrix.MTRANS_Y] >= -200);

        // A drag far past either edge stops at the edge.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 200));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 3000, 3000));
        assertEquals(0f, values(view)[Matrix.MTRANS_X], 0.001f);
        assertEquals(0f, values(view)[Matrix.MTRANS_Y], 0.001f);
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -3000, -3000));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, -3000, -3000));
        assertEquals(-800f, values(view)[Matrix.MTRANS_X], 0.001f);
        assertEquals(-200f, values(view)[Matrix.MTRANS_Y], 0.001f);
        assertEquals(6f, values(view)[Matrix.MSCALE_X], 0.001f);

        // An image from a resource zooms up to maxZoom 3 as well.
        view.setImageResource(R.drawable.icon_photos);
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        float fitted = values(view)[Matrix.MSCALE_X];
        pinchOut(view);
        // The limit follows the fit of the new drawable, not the zoom the earlier image had
        // reached.
        assertEquals(3 * fitted, values(view)[Matrix.MSCALE_X], 0.001f);
    }

    /**
     * The fingers start at x 100 and 300 on y 200, 200 apart. Ten moves spread them 50 px each way
     * to -400 and 800, 1200 apart, and the second finger lifts first. The 1 shifted into the
     * action names pointer index 1.
     */
    private void pinchOut(ImageView view) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 100));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 100, 300));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 100 - 50 * step, 300 + 50 * step));
        }
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, -400, 800));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 200, -400));
    }

    /** Queues a request as a caller of IconLoader does, and tags the view. */
    private static void queue(IconLoader loader, ImageView view, int index) {
        // resourceId and the tag both hold the index. The loader skips a view whose tag has
        // changed since, as the reused view below shows.
        LoadRequest request = new LoadRequest(loader);
        request.target = new ImageViewTarget(view, index);
        request.resourceId = index;
        view.setTag(Integer.valueOf(index));
        // Locks loader.loader, the runnable that runLoader hands to a new thread.
        synchronized (loader.loader) {
            loader.requestQueue.add(request);
        }
    }

    private static void runLoader(IconLoader loader) throws InterruptedException {
        // A Thread starts only once, so later runs get a fresh thread on the same runnable. join
        // stops waiting after 5000 ms without failing, and idling then runs the work queued on the
        // main looper before the asserts.
        if (loader.loaderThread.getState() != Thread.State.NEW) {
            loader.loaderThread = new Thread(loader.loader);
        }
        loader.loaderThread.start();
        loader.loaderThread.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void iconLoaderDeliversEachIconToItsViewOffTheMainThread() throws Exception {
        LruDrawableCache cache = new LruDrawableCache(app);
        IconLoader loader = new IconLoader(cache, app);
        ImageView podcast = new ImageView(app);
        ImageView photos = new ImageView(app);
        ImageView reused = new ImageView(app);
        ImageView outOfRange = new ImageView(app);
        // Indices 0 and 1 are the two icons, as the length check at the end shows; 2 is past them.
        queue(loader, podcast, 0);
        queue(loader, photos, 1);
        queue(loader, reused, 1);
        reused.setTag(Integer.valueOf(0));   // the view was reused for another item meanwhile
        queue(loader, outOfRange, 2);
        runLoader(loader);

        // Delivery sets the drawable and clears the tag. reused keeps tag 0 and gets no drawable,
        // and index 2 gets nothing, yet every request still leaves the queue.
        assertNotNull(podcast.getDrawable());
        assertNull(podcast.getTag());
        assertEquals(48, photos.getDrawable().getIntrinsicWidth());
        assertNull(reused.getDrawable());
        assertEquals(Integer.valueOf(0), reused.getTag());
        assertNull(outOfRange.getDrawable());
        assertTrue(loader.requestQueue.isEmpty());
        assertTrue(cache.hasDrawable(0) && cache.hasDrawable(1));

        // A second request is answered from the cache by a new loader thread.
        ImageView again = new ImageView(app);
        queue(loader, again, 1);
        runLoader(loader);
        assertNotNull(again.getDrawable());

        // Recycled icons are obtained again on reload.
        loader.recycleIcons();
        loader.reloadIcons(app.getResources());
        assertEquals(2, ((TypedArray) loader.iconsRef.get()).length());
    }

    private static ScoredActivity match(String pkg) {
        // The records name classes A and B while activityInfo.name stays unset, so ranking matches
        // by package.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        return new ScoredActivity(info);
    }

    @Test
    public void packageRankerOrdersMatchesByDecayedUsage() {
        ScoredActivity a = match("com.example.a");
        ScoredActivity b = match("com.example.b");
        ScoredActivity c = match("com.example.c");
        List<ScoredActivity> matches = new ArrayList<ScoredActivity>(Arrays.asList(c, a, b));
        // Oldest first; a and b were used as often, b more recently; x is no match.
        List<UsageRecord> usage = Arrays.asList(
                new UsageRecord(new ComponentName("com.example.a", "A"), 1f),
                new UsageRecord(new ComponentName("com.example.x", "X"), 5f),
                new UsageRecord(new ComponentName("com.example.b", "B"), 1f));
        // Expected weights: b, the newest matched record, weighs 1 x 1; a, the matched record
        // before it, weighs 1 x 0.95; c, with no record, weighs 0. rank sorts the list in place,
        // highest first.
        new PackageRanker(new ResolverHolder()).rank(matches, usage);
        assertEquals(Arrays.asList(b, a, c), matches);
        assertEquals(1f, b.weight, 0.0001f);
        assertEquals(0.95f, a.weight, 0.0001f);   // an unmatched record does not advance the decay
        assertEquals(0f, c.weight, 0f);
    }

    private static Object staticField(String name) throws Exception {
        // get(null) works only on static fields, so these values are shared by every
        // FallbackAdManager.
        Field field = FallbackAdManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void fallbackAdManagerAsksNoNetworkWhileDebugIsOffAndResetsItsIndex() throws Exception {
        FrameLayout parent = new FrameLayout(app);
        FrameLayout container = new FrameLayout(app);
        container.setId(R.id.ad_container);
        parent.addView(container);
        FallbackAdManager manager = new FallbackAdManager();
        // The index is static, so it is zeroed first to count only this test's calls.
        manager.resetFallback();
        manager.requestFallback(parent);
        manager.requestFallback(parent);
        // Each call with a parent adds one, 0 to 1 to 2, yet creates no handler.
        assertEquals(2, staticField("currentIndex"));
        for (String handler : new String[] {"leadBoltHandler", "bannerHandler", "interstitialHandler", "videoHandler",
                "nativeHandler", "offerHandler", "adListener"}) {
            assertNull(handler, staticField(handler));
        }
        manager.requestFallback(null);   // no parent: the index stays
        assertEquals(2, staticField("currentIndex"));
        manager.resetFallback();
        assertEquals(0, staticField("currentIndex"));
    }

    @Test
    public void analyticsTracksNothingWhileDisabled() {
        // Kept to show that no session call installs a default uncaught-exception handler, such as
        // an ExceptionReporter.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Analytics.startSession(app);
        Analytics.trackEvent("category", "action", null);
        Analytics.setOptOut(app, true);
        Analytics.endSession(app);
        assertNull(AnalyticsTracker.getInstance().context);
        assertSame(before, Thread.getDefaultUncaughtExceptionHandler());
    }
}
