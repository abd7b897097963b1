package com.normebex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import stubs.ShopServer;

/**
 * The app's host here: each test gets a fresh shop server stand-in from the seed, AsyncTasks run
 * in step and the R.raw sounds are known to Robolectric's media player.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ShopServer server;

    @Before
    public void startHost() throws Exception {
        server = ShopServer.start(0);
        System.setProperty("normebex.server", server.url());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (int id : new int[] {R.raw.beep, R.raw.canceled, R.raw.done, R.raw.no_cutter, R.raw.no_stack, R.raw.ok, R.raw.repeated}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.normebex.app/" + id),
                    new ShadowMediaPlayer.MediaInfo(100, 0));
        }
    }

    @After
    public void stopHost() {
        System.clearProperty("normebex.server");
        server.stop();
    }

    /** Signs a seeded user in as the app keeps it: a stand-in session, the "setting" preferences and C. */
    void signIn(String mobile) {
        ShopServer.Session session = new ShopServer.Session();
        session.mobile = mobile;
        synchronized (server) {
            server.sessions.put("token" + mobile, session);
        }
        C.mobile = mobile;
        C.password_code = "token" + mobile;
        app().getSharedPreferences("setting", 0).edit().putString("mobile", C.mobile)
                .putString("password_code", C.password_code).commit();
    }

    static C app() {
        return (C) RuntimeEnvironment.getApplication();
    }

    static <T extends Activity> T open(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        idle();
        return controller.get();
    }

    static <T extends Activity> T open(Class<T> activity) {
        return open(activity, new Intent(app(), activity));
    }

    /** Runs what the main looper has due, and what comes due in the given milliseconds. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void idle() {
        idle(0);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
