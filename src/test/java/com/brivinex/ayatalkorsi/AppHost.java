/*
 * Stands in for Android's service host under Robolectric. send starts an intent, and settle then
 * repeats step until it finds nothing to do and working reports no background activity. step
 * drains the queue of started services into one ServiceController per class, records each start
 * id, and destroys services whose stopSelf matches their last start. The maps, list and counter
 * are static and shared by every call, so each test must call reset first, then listen, and only
 * then send intents.
 */
package com.brivinex.ayatalkorsi;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The app's start. The app has no activity: Android starts its services by intent, and here
 * Robolectric stands for Android. Run as the README says:
 * <pre>mvn -q test -Dtest=AppHost -Dintent="-n com.brivinex.ayatalkorsi/.AudioCacheService -a ACTION --es KEY VALUE"</pre>
 * It takes one intent as am startservice does (-n, -a, then --es, --ez, --ei and --el extras; --ei
 * also takes @array/name) and does the host's part: it hands each intent that the app starts to
 * its service, building it when it isn't running, destroys a service that stops itself, and idles
 * the main looper so that local broadcasts arrive, until nothing is left to run. It prints each
 * broadcast that the app sends to its screens. The tests run the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /**
     * One controller per service class, so repeated starts and binds reach the same instance, as
     * on a device.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The id of the most recent start of each class, compared with the id passed to stopSelf(id).
     */
    private static final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /**
     * Looper threads of destroyed IntentServices, watched by working until they end.
     */
    private static final List<Thread> finishing = new ArrayList<>();
    /**
     * A counter shared by all services; reset leaves it, so ids only grow, and only comparison
     * with lastStartIds matters.
     */
    private static int startIds;

    @Test
    public void start() throws Exception {
        // reset drops the LocalBroadcastManager instance, so listen must come after it or its
        // receiver would sit on the discarded instance.
        reset();
        listen(intent -> {
            // Prints the action, then each extra on its own indented line as key = value.
            StringBuilder line = new StringBuilder(intent.getAction());
            for (String key : intent.getExtras().keySet()) {
                line.append("\n    ").append(key).append(" = ").append(intent.getExtras().get(key));
            }
            System.out.println(line);
        });
        // Splits on runs of whitespace so the property reads like an am command line.
        send(parse(System.getProperty("intent", "").trim().split("\\s+")));
    }

    /**
     * Each option consumes the arguments after it through ++i, and a missing argument throws
     * ArrayIndexOutOfBoundsException. Example: -a X --ei n 5 gives the action X and the int extra
     * n = 5.
     */
    static Intent parse(String[] args) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent();
        for (int i = 0; i < args.length; i++) {
            String option = args[i];
            if (option.equals("-n")) {
                // unflattenFromString also accepts the short form package/.Class, where the
                // leading dot is expanded with the package.
                intent.setComponent(ComponentName.unflattenFromString(args[++i]));
            } else if (option.equals("-a")) {
                intent.setAction(args[++i]);
            } else if (option.equals("--es")) {
                // Java evaluates arguments left to right, so the first ++i reads the key and the
                // second reads the value.
                intent.putExtra(args[++i], args[++i]);
            } else if (option.equals("--ez")) {
                intent.putExtra(args[++i], Boolean.parseBoolean(args[++i]));
            } else if (option.equals("--ei")) {
                String key = args[++i];
                String value = args[++i];
                // @array/ is seven characters long, so @array/tracks looks up the array named
                // tracks, and getIdentifier returns 0 when no such array exists.
                intent.putExtra(key, value.startsWith("@array/")
                        ? context.getResources().getIdentifier(value.substring(7), "array", context.getPackageName())
                        : Integer.parseInt(value));
            } else if (option.equals("--el")) {
                intent.putExtra(args[++i], Long.parseLong(args[++i]));
            } else {
                // Any other token stops the parse, so the whole intent must use only these
                // options.
                throw new IllegalArgumentException("Unknown option " + option);
            }
        }
        return intent;
    }

    /**
     * Hears every broadcast that the app sends to its screens.
     */
    static void listen(Receiver receiver) {
        // Intent categories must all be present in a filter for it to match, and the app's
        // broadcasts carry CATEGORY_DEFAULT, so the filter adds it.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "LOADED", "CANCELLED", "DELETED", "ERROR", "SAVED", "STATUS_CHANGE"}) {
            filter.addAction("com.brivinex.ayatalkorsi.AudioCache.broadcast." + action);
        }
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // The playlist actions take PlaylistManager's prefix, so ERROR is heard under both the
            // audio cache prefix and the playlist prefix.
            filter.addAction(PlaylistManager.getActionPrefix() + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiver.onReceive(intent);
            }
        }, filter);
    }

    /**
     * A single-method interface, so that tests can pass a method reference such as a list's add.
     */
    interface Receiver {
        void onReceive(Intent intent);
    }

    /**
     * Forgets the services, receivers and cache maps of an earlier test in this sandbox.
     */
    static void reset() {
        // The next getInstance then builds a fresh manager with no receivers left from an earlier
        // test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Clears the service's static cacheMaps field so that maps from an earlier test are not
        // seen.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        running.clear();
        lastStartIds.clear();
        finishing.clear();
    }

    /**
     * Starts the intent's service with it, as Android does, and runs until nothing is left.
     */
    static void send(Intent intent) {
        // Under Robolectric, startService only queues the intent; nothing runs until step takes it
        // from the queue.
        RuntimeEnvironment.getApplication().startService(intent);
        settle();
    }

    /**
     * The running instance of a service, built and created first when there is none.
     */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        // computeIfAbsent builds the service and calls onCreate only the first time, so bound
        // callers and started intents share one instance.
        return (T) running.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).get();
    }

    static void destroy(Class<? extends Service> type) {
        // The type must be running, or remove returns null and the call throws.
        running.remove(type).destroy();
    }

    /**
     * One round of the host's part; true where it found something to do.
     */
    static boolean step() {
        boolean busy = false;
        // Runs pending main-looper work first, since delivered broadcasts may start more services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Also drains any starts that services enqueue while handling an earlier intent.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            busy = true;
            try {
                // The intent must name a component, because its class name chooses the service.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type);
                // The id is recorded before startCommand, so a stopSelf(id) made during the
                // command is compared with the right value.
                lastStartIds.put(type, ++startIds);
                // Flags are 0; the start id is the counter's new value, so the third intent ever
                // handled gets id 3.
                running.get(type).withIntent(intent).startCommand(0, startIds);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Idles after each start so that broadcasts sent during it arrive in order, before the
            // next intent is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Uses an explicit iterator so that stopped services can be removed while looping.
        for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it = running.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Class<?>, ServiceController<? extends Service>> entry = it.next();
            Service service = entry.getValue().get();
            ShadowService shadow = shadowOf(service);
            // Android stops a service at stopSelf(), or at stopSelf(id) of its last start
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartIds.get(entry.getKey()))) {
                if (service instanceof IntentService) {
                    // Destroying the service quits its worker looper, but the thread may still be
                    // finishing work, so working waits for it.
                    finishing.add(ReflectionHelpers.<Looper>getField(service, "mServiceLooper").getThread());
                }
                it.remove();
                entry.getValue().destroy();
                // Destroying can send broadcasts or save state, so another round is needed.
                busy = true;
            }
        }
        return busy;
    }

    /**
     * Runs until no service is at work, no file is being deleted and the main looper is idle.
     */
    static void settle() {
        // A 20-second cap, so a test that never settles fails with an assertion instead of
        // hanging.
        long deadline = System.currentTimeMillis() + 20000;
        // working is checked only when step found nothing, because of the short-circuit ||.
        while (step() || working()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("The app is still running");
            }
            try {
                // The short sleep lets background threads progress without a busy spin.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static boolean working() {
        for (ServiceController<? extends Service> controller : running.values()) {
            // A live IntentService counts as busy until step sees it stop itself.
            if (controller.get() instanceof IntentService) {
                return true;
            }
        }
        for (Thread thread : finishing) {
            if (thread.isAlive()) {
                return true;
            }
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Any thread named FileDeleter anywhere in the JVM counts as a deletion still in
            // progress.
            if (thread.getName().equals("FileDeleter")) {
                return true;
            }
        }
        return false;
    }
}
