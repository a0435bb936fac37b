/*
 * Robolectric tests that drive AudioCacheService only through its intents and its binder. They
 * cover downloads, cancelling, HTTP errors, a missing network, overwrite and delete, and saving
 * and loading the service's records. One receiver collects every cache and progress broadcast into
 * seen, in arrival order. Helpers filter that list by action suffix, so assertions check both the
 * outcomes and the order of broadcasts. Host provides the application context and the run and
 * runUntil loops that hand work on, and WebServer answers the download requests.
 */
package com.mivorio.dev86290.app245500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio cache and downloads (jobs 9, 14, 15): AudioCacheService started and bound by the
 * intents the screens send, FileDownloader fetching from WebServer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action, extra and broadcast name is this prefix plus a suffix.
     */
    private static final String P = "com.mivorio.dev86290.app245500.";
    private static final String URL = "http://podcast.example.com/episode1.mp3";

    private final Host host;
    /**
     * Broadcasts in arrival order; the constructor's receiver is the only code that adds to it.
     */
    private final List<Intent> seen = new ArrayList<Intent>();
    /**
     * Set from the connection callback; bind() waits until it is non-null.
     */
    private AudioCacheService bound;

    public AudioCacheServiceTest() throws Exception {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        // A filter must list every category an intent carries, so broadcasts sent with the default
        // category match only once it is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
    }

    /** Binds the cache service as the screens do, by its START action. */
    private AudioCacheService bind() throws Exception {
        host.app.bindService(new Intent(P + "AudioCache.action.START"), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // This cast succeeds only if the service returns the app's ServiceBinder.
                bound = (AudioCacheService) ((ServiceBinder) service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // runUntil's result is asserted, so a connection that never comes fails here instead of as
        // a null service later.
        assertTrue(host.runUntil(() -> bound != null));
        return bound;
    }

    private void start(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        // The extra's key gets the same prefix, so FROM_URI becomes P + "extra.FROM_URI".
        intent.putExtra(P + "extra." + extra, value);
        host.app.startService(intent);
    }

    private List<Intent> seen(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : seen) {
            // Matching by suffix keeps DOWNLOADED and DOWNLOADING apart, because neither name ends
            // with the other.
            if (intent.getAction().endsWith(action)) {
                found.add(intent);
            }
        }
        return found;
    }

    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : seen("AudioCache.broadcast.STATUS_CHANGE")) {
            // Each STATUS_CHANGE carries the state name as a string, so the list prints like
            // [QUEUED, DOWNLOADING, DOWNLOADED].
            states.add(intent.getStringExtra(P + "extra.STATUS"));
        }
        return states;
    }

    private File download(WebServer web, int size) throws Exception {
        web.serve("/episode1.mp3", "audio/mpeg", new byte[size]);
        start("DOWNLOAD", "FROM_URI", URL);
        assertTrue(host.runUntil(() -> !seen("AudioCache.broadcast.DOWNLOADED").isEmpty()));
        // Returns the path from the first DOWNLOADED broadcast. The overwrite test reads this same
        // File again after a second download.
        return new File(seen("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void downloadGoesQueuedDownloadingDownloadedWithProgressAndTheFileOnDisk() throws Exception {
        try (WebServer web = new WebServer()) {
            File file = download(web, 300000);
            // Binding after the download checks that the service reports the same path it
            // broadcast.
            assertEquals(file.getAbsolutePath(), bind().getPath(URL));
            assertEquals(300000, file.length());
            assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", states().toString());
            List<Intent> progress = seen("FileDownloader.broadcast.PROGRESS");
            // The 300000 bytes must arrive in more than ten progress steps, and the last step
            // reports the full size as both done and total.
            assertTrue(progress.size() > 10);
            Intent last = progress.get(progress.size() - 1);
            assertEquals(300000, last.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
            assertEquals(300000, last.getLongExtra(P + "extra.TOTAL_BYTES", 0));
            assertTrue(bound.isReady(URL));
        }
    }

    @Test
    public void cancelStopsTheDownloadAsCancelledWithNoFile() throws Exception {
        try (WebServer web = new WebServer()) {
            web.serveSlowly("/episode1.mp3", "audio/mpeg", new byte[300000], 20);
            AudioCacheService service = bind();
            start("DOWNLOAD", "FROM_URI", URL);
            // Waiting until bytes are flowing and the state is DOWNLOADING makes this a cancel in
            // mid-transfer, not a cancel of a queued job.
            assertTrue(host.runUntil(() -> !seen("FileDownloader.broadcast.PROGRESS").isEmpty() && service.getState(URL) == CacheState.DOWNLOADING));
            service.cancelDownload(URL);
            assertTrue(host.runUntil(() -> service.getState(URL) == CacheState.CANCELLED));
            // Running on for another 500 ms checks that no late step of the stopped download
            // changes the state again.
            host.run(500);
            assertEquals(CacheState.CANCELLED, service.getState(URL));
            assertFalse(new File(service.getPath(URL)).exists());
            assertFalse(service.isReady(URL));
            assertTrue(seen("AudioCache.broadcast.DOWNLOADED").isEmpty());
        }
    }

    @Test
    public void anHtmlAnswerOrAnHttpErrorIsAnErrorAndLeavesNoFile() throws Exception {
        try (WebServer web = new WebServer()) {
            web.serve("/episode1.mp3", "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
            String missing = "http://podcast.example.com/missing.mp3";
            AudioCacheService service = bind();
            start("DOWNLOAD", "FROM_URI", URL);
            start("DOWNLOAD", "FROM_URI", missing);
            // Both downloads are queued before waiting. The errors are then read by index, so they
            // must arrive in the order the downloads were started.
            assertTrue(host.runUntil(() -> seen("AudioCache.broadcast.ERROR").size() == 2));
            Intent html = seen("AudioCache.broadcast.ERROR").get(0);
            assertEquals(URL, html.getStringExtra(P + "extra.FROM_URI"));
            // A reply typed text/html counts as an error even though the path is served, and its
            // message names that content type.
            assertTrue(html.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
            Intent notFound = seen("AudioCache.broadcast.ERROR").get(1);
            assertEquals(missing, notFound.getStringExtra(P + "extra.FROM_URI"));
            // The unserved path must fail with a message that contains 404.
            assertTrue(notFound.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
            for (String url : new String[] {URL, missing}) {
                assertEquals(CacheState.ERROR, service.getState(url));
                assertFalse(new File(service.getPath(url)).exists());
                assertFalse(service.isReady(url));
            }
        }
    }

    @Test
    public void withoutANetworkNothingIsQueued() throws Exception {
        // With no active network, the DOWNLOAD start is ignored, and the state is still NONE after
        // 300 ms.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AudioCacheService service = bind();
        start("DOWNLOAD", "FROM_URI", URL);
        host.run(300);
        assertEquals(CacheState.NONE, service.getState(URL));
        assertFalse(host.delivered.contains(null));
    }

    @Test
    public void deleteRemovesTheFileAndADownloadedFileIsOnlyFetchedAgainToOverwrite() throws Exception {
        try (WebServer web = new WebServer()) {
            File file = download(web, 3000);
            host.delivered.clear();
            start("DOWNLOAD", "FROM_URI", URL);
            // A second plain DOWNLOAD of an address that is already downloaded answers
            // ALREADY_IN_CACHE. After the clear above, host.delivered then holds exactly one
            // entry.
            assertTrue(host.runUntil(() -> !seen("AudioCache.broadcast.ALREADY_IN_CACHE").isEmpty()));
            assertEquals(1, host.delivered.size());

            // An overwriting download fetches the file again.
            web.serve("/episode1.mp3", "audio/mpeg", new byte[5000]);
            Intent overwrite = new Intent(P + "AudioCache.action.DOWNLOAD");
            overwrite.putExtra(P + "extra.FROM_URI", URL);
            overwrite.putExtra(P + "extra.OVERWRITE", true);
            host.app.startService(overwrite);
            assertTrue(host.runUntil(() -> seen("AudioCache.broadcast.DOWNLOADED").size() == 2));
            // The overwrite lands in the same file, which now holds 5000 bytes instead of 3000.
            assertEquals(5000, file.length());

            // Deleting a downloaded file needs no network.
            shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            start("DELETE", "FROM_URI", URL);
            assertTrue(host.runUntil(() -> !seen("AudioCache.broadcast.DELETED").isEmpty()));
            assertEquals(URL, seen("AudioCache.broadcast.DELETED").get(0).getStringExtra(P + "extra.FROM_URI"));
            assertFalse(file.exists());
            // bind() must run first because it sets bound, which the next line reads. After a
            // delete, isReady is false while the state stays READY.
            assertFalse(bind().isReady(URL));
            assertEquals(CacheState.READY, bound.getState(URL));
        }
    }

    @Test
    public void saveThenLoadBringsBackTheRecordsAndAMissingFileLoadsEmpty() throws Exception {
        AudioCacheService service = bind();
        // The load further down must restore these values: 12345, PAUSED and the boolean flag.
        service.putWithState(URL, 12345, CacheState.PAUSED);
        service.putBoolean(URL, true);
        String path = service.getPath(URL);
        start("SAVE_CACHE", "FILENAME", "Podcast4013_cache.dat");
        assertTrue(host.runUntil(() -> !seen("AudioCache.broadcast.SAVED").isEmpty()));
        // Changed after saving, so the load has to replace the in-memory record with the file's
        // copy, not leave it.
        service.putWithState(URL, 1, CacheState.PLAYING);

        start("LOAD_CACHE", "FILENAME", "Podcast4013_cache.dat");
        assertTrue(host.runUntil(() -> !seen("AudioCache.broadcast.LOADED").isEmpty()));
        assertEquals(12345, service.getInt(URL));
        assertEquals(CacheState.PAUSED, service.getState(URL));
        assertEquals(path, service.getPath(URL));
        assertTrue(service.isReady(URL));

        // Loading a file that does not exist still broadcasts LOADED with its file name, and it
        // leaves no record for URL.
        start("LOAD_CACHE", "FILENAME", "missing.dat");
        assertTrue(host.runUntil(() -> seen("AudioCache.broadcast.LOADED").size() == 2));
        assertEquals("missing.dat", seen("AudioCache.broadcast.LOADED").get(1).getStringExtra(P + "extra.FILENAME"));
        assertFalse(service.contains(URL));
    }
}
