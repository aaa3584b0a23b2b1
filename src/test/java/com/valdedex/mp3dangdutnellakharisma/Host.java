/*
 * Construction resets shared singletons and wires every service, so each test makes one Host
 * before anything launches. start and launch settle afterwards, and tests call settle after each
 * action. settle repeats deliver, idles each IntentService looper and waits on the AsyncTask
 * counter until three quiet passes in a row or 30 seconds. services is keyed by class name, the
 * same key deliver reads from a started intent's component.
 */
package com.valdedex.mp3dangdutnellakharisma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's part that Robolectric leaves out, and no more: one live instance of each service of
 * the manifest, its binder registered for bindService, each started intent (a fired
 * PendingIntent too) handed to its service, and the main looper idled until IntentService and
 * AsyncTask work on their real threads is done. Media sources play for the given length.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by the manifest class name, which is also the component class name in started intents.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Bind intents compared by their filter fields; deliver skips starts equal to one of these.
     */
    private final Set<Intent.FilterComparison> binds = new HashSet<>();
    /**
     * Rises with each delivered start, so each onStartCommand gets a distinct start id from 1 up.
     */
    private int startId;
    /** AsyncTask work not yet done; each task runs on a thread of its own. */
    private final AtomicInteger tasks = new AtomicInteger();

    public Host(final int playMillis) throws Exception {
        // Each test is a new process: no broadcast receiver or cache map is left from the last.
        setField(LocalBroadcastManager.class, null, "mInstance", null);
        setField(AudioCacheService.class, null, "caches", null);
        // Every data source gets playMillis as its length and no preparation delay; with 4000 the
        // screen shows 0:04 total.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(playMillis, 0);
            }
        });
        // One thread per AsyncTask, counted in tasks so settle can wait for it; finally keeps the
        // count right even when a task throws.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.incrementAndGet();
            new Thread(() -> {
                try {
                    task.run();
                } finally {
                    tasks.decrementAndGet();
                }
            }).start();
        });
        ServiceInfo[] infos = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : infos) {
            // Each service is created once and kept, so every start reaches this same instance.
            Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class)).create().get();
            services.put(info.name, service);
            // onBind is called once with an empty intent; only services that return a binder are
            // registered for bindService.
            IBinder binder = service.onBind(new Intent());
            ComponentName name = new ComponentName(app, info.name);
            if (binder != null) {
                Intent bind = new Intent().setComponent(name);
                binds.add(new Intent.FilterComparison(bind));
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, binder);
            }
            // The screen binds the player with its action intents too.
            if (service instanceof AudioService) {
                // Registered by component name alone, so a bind whose intent carries an action
                // still reaches this binder.
                shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        // Returns null for a class not in the manifest.
        return (T) services.get(cls.getName());
    }

    public <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        // setup runs create, start, postCreate, resume and visible before settling.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        settle();
        return controller;
    }

    /**
     * Starts the manifest's LAUNCHER activity as a launcher does.
     */
    public ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Resolves against the manifest's intent filters, so the activity class comes from there,
        // not from the caller.
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return start(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch);
    }

    /**
     * Runs until nothing is left to deliver or to do.
     */
    public void settle() {
        // The 30-second deadline bounds a loop that never goes quiet, such as a long download.
        long deadline = System.currentTimeMillis() + 30000;
        // Three quiet passes in a row are needed, since one pass can start work that only shows up
        // on a later one.
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < deadline; ) {
            boolean busy = deliver();
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    // Each IntentService's looper is read from its private field and idled so its
                    // queued intents get handled.
                    Looper looper = (Looper) field(IntentService.class, service, "mServiceLooper");
                    if (!shadowOf(looper).isIdle()) {
                        shadowOf(looper).idle();
                        busy = true;
                    }
                }
            }
            // Running AsyncTask threads keep the pass busy; the sleep gives them time to progress.
            if (tasks.get() > 0) {
                busy = true;
                sleep(10);
            }
            // Work those threads posted back to the main looper also counts as busy.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            // A busy pass resets the count: quiet, quiet, busy, quiet, quiet, quiet ends after six
            // passes.
            quiet = busy ? 0 : quiet + 1;
            sleep(2);
        }
    }

    /**
     * Idles the main looper and hands each started intent to its service, without waiting for
     * their threads. Returns whether any was handed on.
     */
    public boolean deliver() {
        boolean delivered = false;
        // Idling first runs main-thread code that may start services before the queue is drained.
        shadowOf(Looper.getMainLooper()).idle();
        // Drains until no started intent is left, including ones started during onStartCommand.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric records binds as starts too; Android starts nothing for them.
            if (!binds.contains(new Intent.FilterComparison(intent))) {
                // Flags are 0, and each delivered start gets the next start id.
                services.get(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
                delivered = true;
            }
        }
        return delivered;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Made unchecked so callers in loops and lambdas need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * A null target sets a static field, as the constructor does when clearing singletons.
     */
    static void setField(Class<?> cls, Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * A reflective failure becomes unchecked, so settle can call this inline.
     */
    static Object field(Class<?> cls, Object target, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
