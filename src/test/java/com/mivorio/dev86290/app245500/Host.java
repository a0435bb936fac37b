/*
 * Stands in for the system side in the tests. The constructor sets the storage and media shadows
 * and builds every service in the manifest; run and runUntil then pass queued startService intents
 * to the right service through onStartCommand and advance the main looper between passes. The
 * services map is shared by service() and deliver, and delivered records every action handed over,
 * so tests can check which commands ran. Tests create the Host before the activity, so the
 * activity's bind calls find the binders already registered.
 */
package com.mivorio.dev86290.app245500;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The host part: plays what Android does for the app under Robolectric. It builds the
 * manifest's services, hands them the intents that bind and start them, and gives the media
 * player its media info (every source lasts {@link #MEDIA_MILLIS}).
 */
final class Host {
    /**
     * This length is reported for every data source; tests compare the seek bar's maximum against
     * it.
     */
    static final int MEDIA_MILLIS = 30000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by the service class name from the manifest, with one instance per service.
     */
    final Map<String, Service> services = new HashMap<String, Service>();
    /** The actions of the intents handed to services, in order. */
    final List<String> delivered = new ArrayList<String>();
    /**
     * Increased before each delivery, so the first onStartCommand receives 1.
     */
    private int startId;

    Host() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source gets the same info: a length of MEDIA_MILLIS, with 10 as its preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_MILLIS, 10));
        PackageManager pm = app.getPackageManager();
        PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        // Every binder is registered before any service is created, since services bind others
        // as they are created.
        List<ServiceController<? extends Service>> controllers = new ArrayList<ServiceController<? extends Service>>();
        for (ServiceInfo serviceInfo : info.services) {
            // buildService only constructs the service. onBind below is called on it before
            // create(), so each binder must be available before onCreate.
            ServiceController<? extends Service> controller = Robolectric.buildService(Class.forName(serviceInfo.name).asSubclass(Service.class));
            controllers.add(controller);
            Service service = controller.get();
            services.put(serviceInfo.name, service);
            ComponentName name = new ComponentName(serviceInfo.packageName, serviceInfo.name);
            for (IntentFilter filter : shadowOf(pm).getIntentFiltersForService(name)) {
                for (Iterator<String> actions = filter.actionsIterator(); actions.hasNext(); ) {
                    // One bind intent is registered for each action of each filter, so binding
                    // with an intent carrying that action reaches this service's binder.
                    Intent bind = new Intent(actions.next());
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, service.onBind(bind));
                }
            }
        }
        // Services are created only after every binder is registered.
        for (ServiceController<? extends Service> controller : controllers) {
            controller.create();
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Returns null for a class that is not in the manifest.
        return (T) services.get(type.getName());
    }

    /**
     * Hands each started intent to its service, as Android would, and runs the main looper, its
     * clock following the time that passes, for the given time.
     */
    void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The loop body runs at least once, even for 0 ms. Each pass drains the started-service
        // queue before advancing the looper 10 ms, so a service started from a looper task is
        // delivered on the next pass.
        do {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                deliver(started);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Runs the app until the condition holds, at most ten seconds.
     */
    boolean runUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The condition is checked again after each 20 ms slice.
            run(20);
        }
        return true;
    }

    void deliver(Intent intent) {
        String name;
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else {
            // Implicit intents are resolved through the package manager; if nothing resolves,
            // resolved is null and this throws.
            ResolveInfo resolved = app.getPackageManager().resolveService(intent, 0);
            name = resolved.serviceInfo.name;
        }
        // The action is recorded before onStartCommand runs, so it appears in the list even if the
        // command throws.
        delivered.add(intent.getAction());
        services.get(name).onStartCommand(intent, 0, ++startId);
    }
}
