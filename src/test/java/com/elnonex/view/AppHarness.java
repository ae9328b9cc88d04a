/*
 * Base for the app tests under Robolectric. Before each test it starts StandInServers, tears down
 * the Injector and nulls the static instance fields of the listed singletons, so their getters
 * build fresh ones for the new application. After each test it halts the JobManager and waits for
 * running jobs. The helpers seed state as the app would: sign-up data, trips with events in the
 * local managers, or events driven through the motion library's client, while waitFor pumps the
 * main looper as background threads catch up.
 */
package com.elnonex.view;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elnonex.client.ClientOper;
import com.elnonex.commonlib.libif.ClientEvent;
import com.elnonex.motioncommon.AppIf;
import com.elnonex.standin.StandInServers;
import com.elnonex.view.activities.MainActivity;
import com.elnonex.view.activities.MainCallback;
import com.elnonex.view.activities.UIlib;
import com.elnonex.view.db.EventManager;
import com.elnonex.view.db.TripManager;
import com.elnonex.view.models.Event;
import com.elnonex.view.models.Trip;

import com.path.android.jobqueue.JobManager;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.path.android.jobqueue.executor.JobConsumerExecutor;

import org.droidparts.Injector;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

/**
 * Runs each test on the application as the manifest starts it, with the stand-in servers up.
 * Singletons of an earlier test's application are dropped first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * Fully qualified names, loaded with Class.forName; each class must hold its instance in a
     * static field whose declared type is the class itself.
     */
    private static final String[] SINGLETONS = {
            "com.elnonex.view.db.TripManager", "com.elnonex.view.db.EventManager",
            "com.elnonex.view.db.ScoreManager", "com.elnonex.view.utils.Prefs",
            "com.elnonex.view.utils.TripsCache", "com.elnonex.commonlib.utils.Cache",
            "de.greenrobot.event.EventBus"};

    @Before
    public void resetSingletons() throws Exception {
        StandInServers.start();
        Injector.tearDown();
        for (String name : SINGLETONS) {
            Class<?> cls = Class.forName(name);
            for (Field field : cls.getDeclaredFields()) {
                // Only static fields typed exactly as the class are cleared, so constants and
                // fields typed as a supertype keep their values.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == cls) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // Clears EventBus's static caches as well as the default instance nulled above.
        EventBus.clearCaches();
    }

    /**
     * Drops the queued jobs and waits for the running ones, so none of them reaches the next test.
     */
    @After
    public void stopJobs() throws Exception {
        JobManager jobs = UIlib.get().getJobManager();
        // Stopping first keeps the consumers from taking new jobs while the queue is cleared.
        jobs.stop();
        jobs.clear();
        // The running jobs are reachable only through private fields of the job queue library,
        // read here by reflection; getDeclaredField throws NoSuchFieldException if a field is
        // absent.
        Field executor = JobManager.class.getDeclaredField("jobConsumerExecutor");
        executor.setAccessible(true);
        Field running = JobConsumerExecutor.class.getDeclaredField("runningJobHolders");
        running.setAccessible(true);
        Map<?, ?> holders = (Map<?, ?>) running.get(executor.get(jobs));
        long end = System.currentTimeMillis() + 30000;
        // Polls every 50 ms; after 30 seconds it returns without failing, even if a job is still
        // running.
        while (!holders.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    /**
     * Stores the sign-up state that the licence check would give, as the test's own call.
     */
    protected static void signedUp(String applicationNumber) {
        // Order matters: the sign-up is started with fixed strings and then confirmed, which the
        // event tests need before any event is stored.
        UIlib.get().setSignupStarted(applicationNumber, "token", "key", "driver", false);
        UIlib.get().setSignupConfirmed();
    }

    /**
     * From now on the trip server answers every form post with an empty body. Returns the
     * application's own callback, which UIlib.register puts back.
     */
    protected static MainCallback serverRepliesEmpty() {
        MainCallback app = UIlib.get();
        // Every MainCallback method except sendPostData is forwarded to the saved callback;
        // sendPostData answers 200 with an empty body built around the request passed as its first
        // argument. Until the caller registers the returned callback again, every post sees this
        // reply.
        UIlib.register((MainCallback) Proxy.newProxyInstance(MainCallback.class.getClassLoader(),
                new Class<?>[]{MainCallback.class}, (proxy, method, args) -> method.getName().equals("sendPostData")
                        ? new Response.Builder().request((Request) args[0]).protocol(Protocol.HTTP_1_1).code(200)
                                .body(ResponseBody.create(null, "")).build()
                        : method.invoke(app, args)));
        return app;
    }

    protected static MainActivity startMain() {
        // setup() takes the activity through create, start and resume, so its fragments exist when
        // it returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * A trip stored through the app's own managers, with an event at each point (the first is
     * TRIP_START, the last TRIP_END, one minute apart).
     */
    protected static Trip storedTrip(long start, int status, double[]... points) {
        Trip trip = new Trip();
        // The id depends only on start, so two trips with the same start get the same trip id.
        trip.setTripId("local-" + start);
        trip.setStartTime(start);
        // The end is one minute per gap after start, so three points end at start + 120000;
        // Math.max keeps a call with no points at start rather than a minute before it.
        trip.setEndTime(start + 60000L * Math.max(0, points.length - 1));
        trip.setStatus(status);
        // The trip is created before its events, so getId() is read from the stored trip.
        TripManager.get().create(trip);
        for (int i = 0; i < points.length; i++) {
            // The first-point test comes first, so a single point becomes TRIP_START and never
            // TRIP_END.
            String type = i == 0 ? "TRIP_START" : i == points.length - 1 ? "TRIP_END" : "CORNERING";
            Event event = new Event(type, start + 60000L * i, points[i][0], points[i][1], 10, 0);
            event.setTripId(trip.getId());
            EventManager.get().create(event);
        }
        return trip;
    }

    /**
     * Sends a trip through the motion library's entry: TRIP_START at the first point, CORNERING
     * between, TRIP_END at the last, one minute apart, then CONFIRM_TRIP_ENDED. Each event is
     * handled before the next comes, as on the road.
     */
    protected static void drive(long start, double[]... points) throws InterruptedException {
        ClientOper oper = AppIf.get().getClientOper();
        for (int i = 0; i < points.length; i++) {
            ClientEvent type = i == 0 ? ClientEvent.TRIP_START
                    : i == points.length - 1 ? ClientEvent.TRIP_END : ClientEvent.CORNERING;
            oper.sendUpdate(type, start + 60000L * i, points[i][0], points[i][1], 10, 0);
            // Without this wait, several events could be queued on the client thread at once.
            settle(oper);
        }
        // The confirmation comes one minute after the last point, e.g. start + 180000 for three
        // points, and is not awaited; callers settle or waitFor themselves.
        oper.sendUpdate(ClientEvent.CONFIRM_TRIP_ENDED, start + 60000L * points.length, 0, 0, 0, 0);
    }

    /**
     * Returns once the client thread has handled every message sent to it so far.
     */
    protected static void settle(ClientOper oper) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The handler runs posted work in order, so this runnable counts down only after every
        // earlier message.
        oper.getClientHandler().post(done::countDown);
        // On timeout await returns false, which is ignored, so a stuck client thread shows up only
        // in later asserts.
        done.await(20, TimeUnit.SECONDS);
    }

    /**
     * Collects what is posted on the default EventBus.
     */
    public static class Recorder {
        public final List<Object> events = new CopyOnWriteArrayList<>();

        public Recorder() {
            // Registered for good: the bus instance is dropped by resetSingletons before the next
            // test, not by unregistering here.
            EventBus.getDefault().register(this);
        }

        /**
         * With a parameter of type Object this handler receives every event posted on the bus,
         * from whatever thread posts it, hence the copy-on-write list.
         */
        public void onEvent(Object event) {
            events.add(event);
        }

        /**
         * Returns the first recorded event of the type in posting order, or null if none came.
         */
        public <T> T find(Class<T> type) {
            for (Object event : events) {
                if (type.isInstance(event)) {
                    return type.cast(event);
                }
            }
            return null;
        }
    }

    /**
     * Runs the main looper, its clock keeping pace, until the condition holds, for at most 20
     * seconds (or the given number).
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(20, condition);
    }

    protected static void waitFor(int seconds, Callable<Boolean> condition) throws Exception {
        // seconds * 1000L is computed as long, so large values do not overflow int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // The looper's clock moves 50 ms per round so delayed work comes due, and the real
            // sleep below lets background threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // A null answer counts as not yet; an exception from the condition ends the wait and
            // fails the test.
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(50);
        }
        // Reached only when the time runs out with the condition never true.
        fail("condition not reached in time");
    }
}
