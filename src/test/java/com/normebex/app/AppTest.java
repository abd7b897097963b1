package com.normebex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.FormBody;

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

    /**
     * Signs a seeded user in through the stand-in, keeps the user as Signin does (C and the "setting" preferences)
     * and loads the catalogue as Main does at start.
     */
    void signIn(String mobile) {
        String password;
        synchronized (server) {
            password = server.users.get(mobile).password;
        }
        C.mobile = mobile;
        C.password_code = Func.sendData(new FormBody.Builder().add("action", "signin").add("mobile", mobile)
                .add("password", password).build()).split("~")[3];
        app().getSharedPreferences("setting", 0).edit().putString("mobile", C.mobile)
                .putString("password_code", C.password_code).commit();
        TableMain db = new TableMain(app());
        db.open();
        C.downloadData(db, app());
        db.close();
    }

    /**
     * Opens the screen with its AsyncTasks on worker threads (the stand-in answers them once the screen is up), closes
     * it while a worker waits at its first database write (another connection holds the write lock), then lets the
     * workers finish.
     */
    <T extends Activity> void closeWhileWriting(Class<T> activity, Intent intent) throws Exception {
        List<Thread> workers = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread worker = new Thread(task);
            workers.add(worker);
            worker.start();
        });
        SQLiteDatabase lock = new TableMain(app()).getWritableDatabase();
        lock.beginTransactionNonExclusive();
        ActivityController<T> screen;
        synchronized (server) {
            screen = start(activity, intent);
        }
        for (int i = 0; i < 1000 && workers.stream().noneMatch(worker -> Arrays.stream(worker.getStackTrace())
                .anyMatch(frame -> frame.getClassName().equals(TableMain.class.getName()))); i++) {
            Thread.sleep(5);
        }
        screen.destroy();
        lock.endTransaction();
        lock.close();
        for (Thread worker : workers) worker.join(10_000);
        idle();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The rows of table that the app's database holds now. */
    static int stored(String table, String condition) {
        TableMain db = new TableMain(app());
        db.open();
        int count = db.takeCount(table, condition);
        db.close();
        return count;
    }

    static C app() {
        return (C) RuntimeEnvironment.getApplication();
    }

    static <T extends Activity> ActivityController<T> start(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        idle();
        return controller;
    }

    static <T extends Activity> T open(Class<T> activity, Intent intent) {
        return start(activity, intent).get();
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
