package com.elnonex.view;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elnonex.standin.StandInServers;
import com.elnonex.view.activities.UIlib;

import org.droidparts.Injector;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

/**
 * Runs each test on the application as the manifest starts it, with the stand-in servers up.
 * Singletons of an earlier test's application are dropped first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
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
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == cls) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        EventBus.clearCaches();
    }

    @After
    public void stopJobs() {
        UIlib.get().getJobManager().stop();
    }

    /**
     * Stores the sign-up state that the licence check would give, as the test's own call.
     */
    protected static void signedUp(String applicationNumber) {
        UIlib.get().setSignupStarted(applicationNumber, "token", "key", "driver", false);
        UIlib.get().setSignupConfirmed();
    }

    /**
     * Runs the main looper until the condition holds, for at most 20 seconds.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not reached in time");
    }
}
