/*
 * Gives the tests a local HTTP server, a recorder of local broadcasts, and a Services registry
 * that creates each service once and passes it start and bind intents. Tests register services
 * through bindable or start them, then call awaitTrue or Recorder.await, which loop by starting
 * queued services and idling the main looper until a condition holds or ten seconds pass. The
 * running map and the LocalBroadcastManager singleton are static, and endTest clears both; every
 * test's tearDown calls it, so neither services nor receivers reach the next test.
 */
package com.dorvavex.umdaiman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Helpers shared by the tests: a local HTTP server, a recorder of local broadcasts, and a runner
 * that starts each service the code asked for the way Android would.
 */
final class TestSupport {
    /** A server on 127.0.0.1 answering each path with the given bytes and content type. */
    static final class Server {
        final HttpServer http;
        /**
         * Counts only requests to paths added through serve, since serveSlowly does not count.
         */
        final AtomicInteger requests = new AtomicInteger();

        Server() throws IOException {
            // Port 0 lets the system choose a free port, which url reads back; a backlog of 0
            // means the system default.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.start();
        }

        Server serve(String path, String type, byte[] body) {
            http.createContext(path, exchange -> {
                // Counted before answering, so a test can prove that no request was ever made.
                requests.incrementAndGet();
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            return this;
        }

        /** Answers the path with 1 KB every 20 ms for ten seconds, long enough to be cancelled. */
        Server serveSlowly(String path) {
            http.createContext(path, exchange -> {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // A response length of 0 makes HttpServer send the body chunked, with no fixed
                // length.
                exchange.sendResponseHeaders(200, 0);
                try {
                    // 500 chunks of 1 KB with 20 ms between them gives about 500 KB over roughly
                    // ten seconds.
                    for (int i = 0; i < 500; i++) {
                        exchange.getResponseBody().write(new byte[1024]);
                        exchange.getResponseBody().flush();
                        Thread.sleep(20);
                    }
                } catch (IOException | InterruptedException e) {
                    // The client went away
                }
                // Closed after both a full send and a dropped client.
                exchange.close();
            });
            return this;
        }

        String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        void stop() {
            http.stop(0);
        }
    }

    /** Records every local broadcast of the given actions. */
    static final class Recorder extends BroadcastReceiver {
        /**
         * Filled in arrival order; LocalBroadcastManager delivers through the main looper, so the
         * list only grows while pause or awaitTrue idles it.
         */
        final List<Intent> intents = new ArrayList<>();

        Recorder(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // Lets broadcasts that carry the default category match; broadcasts with no category
            // match either way.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            intents.add(intent);
        }

        List<String> actions() {
            List<String> actions = new ArrayList<>();
            for (Intent intent : intents) {
                actions.add(intent.getAction());
            }
            return actions;
        }

        Intent last(String action) {
            // Scans from the end, so it returns the most recent intent of the action, or null if
            // there is none.
            for (int i = intents.size() - 1; i >= 0; i--) {
                if (intents.get(i).getAction().equals(action)) {
                    return intents.get(i);
                }
            }
            return null;
        }

        /** Runs the main looper and the started services until the action arrives. */
        Intent await(String action) {
            // If the broadcast never arrives, the failure message lists every action that was
            // received.
            awaitTrue(() -> last(action) != null, () -> "no " + action + " in " + actions());
            return last(action);
        }
    }

    /** Creates each service once and hands it every intent started for it, as Android does. */
    static final class Services {
        /**
         * Keyed by class name, one controller per service class, just as Android keeps a single
         * instance.
         */
        static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
        /** Robolectric lists binds among the started services; Android starts nothing for them. */
        static final List<Intent.FilterComparison> bindIntents = new ArrayList<>();

        @SuppressWarnings("unchecked")
        static <T extends Service> T start(Class<T> type, Intent intent) {
            ServiceController<T> controller = (ServiceController<T>) running.get(type.getName());
            if (controller == null) {
                // create runs onCreate only for the first intent; later intents only reach
                // onStartCommand.
                controller = Robolectric.buildService(type, intent).create();
                running.put(type.getName(), controller);
            }
            // Every start uses flags 0 and start ID 1.
            controller.withIntent(intent).startCommand(0, 1);
            return controller.get();
        }

        /** Starts every service that the code under test asked for so far. */
        @SuppressWarnings("unchecked")
        static void runStarted() {
            Intent intent;
            // Drains Robolectric's queue of started-service intents, removing each intent as it is
            // read.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                // Robolectric also queues bind intents, so intents registered through bindable are
                // skipped; FilterComparison compares action, data, type, class and categories, but
                // not extras.
                if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                    continue;
                }
                try {
                    // Only explicit intents are handled: the class is loaded by the component's
                    // name.
                    start((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }

        static void reset() {
            // Only forgets the controllers; destroyServices runs onDestroy on them first.
            running.clear();
        }

        /** Creates the service, if not running, and lets every bind of the intent reach it. */
        @SuppressWarnings("unchecked")
        static <T extends Service> T bindable(Class<T> type, Intent intent) {
            // Creates the service only once, even when bindable is called again with another
            // intent.
            if (!running.containsKey(type.getName())) {
                running.put(type.getName(), Robolectric.buildService(type, intent).create());
            }
            T service = (T) running.get(type.getName()).get();
            // Every call adds an entry, so runStarted also skips repeats of this intent.
            bindIntents.add(new Intent.FilterComparison(intent));
            // From here on, bindService with this intent receives the component name and the
            // service's own onBind binder.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(RuntimeEnvironment.getApplication(), type), service.onBind(intent));
            return service;
        }
    }

    static void pause() {
        // Idles the looper, gives background threads 10 ms to post work, then idles again so that
        // work also runs.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TestSupport() {
    }

    /** Runs the main looper and the started services until the condition holds. */
    static void awaitTrue(BooleanSupplier condition) {
        awaitTrue(condition, () -> "condition not met");
    }

    static void awaitTrue(BooleanSupplier condition, Supplier<String> failure) {
        // The ten-second limit counts from the first check, not from each round.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(failure.get());
            }
            // Each round first starts queued services, then idles the looper, so replies from
            // newly started services can arrive.
            Services.runStarted();
            pause();
        }
    }

    /** Destroys the services started so far, so their statics do not leak into the next test. */
    static void destroyServices() {
        for (ServiceController<? extends Service> controller : Services.running.values()) {
            // destroy runs onDestroy, so services can release what they hold before the next test.
            controller.destroy();
        }
        Services.reset();
    }

    /** Also drops the local broadcast receivers, which the next test would otherwise still reach. */
    static void endTest() {
        destroyServices();
        // Clears the LocalBroadcastManager singleton, so the next test gets a new manager with
        // none of this test's receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }
}
