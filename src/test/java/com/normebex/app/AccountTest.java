/*
 * Drives the splash, guest, sign-in, registration, profile, sign-out and crash-report flows under
 * Robolectric against the ShopServer that AppTest starts. Each test checks what a flow leaves in
 * three places: the server's maps, C's static user fields and the "setting" preferences. Clicks
 * are followed by idling the main looper, and every AsyncTask runs synchronously through the
 * executor from countTasks. That executor also counts tasks, so a test can prove that refused
 * input sent no request. storeUser seeds a signed-in user and reruns the application's onCreate so
 * C reads the user back. inC and inPrefs list the same six fields in the same order, so one
 * assertEquals compares memory with storage.
 */
package com.normebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.List;
import java.util.TreeSet;

import stubs.ShopServer;

public class AccountTest extends AppTest {
    /** AsyncTasks run so far: each one the Signin screen starts sends one request. */
    private int tasks;

    @Before
    public void countTasks() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks++;
            task.run();
        });
    }

    /** A seeded user as a previous run left them: a session at the stand-in and the preferences, read at app start. */
    private void storeUser(String mobile) {
        // The token "t" + mobile is both the server's session key and the stored password_code, so
        // later requests authenticate as this user.
        ShopServer.Session session = new ShopServer.Session();
        session.mobile = mobile;
        ShopServer.User user;
        // Every read or write of the server's maps in these tests holds its monitor.
        synchronized (server) {
            server.sessions.put("t" + mobile, session);
            user = server.users.get(mobile);
        }
        // The user's name, email and SMS flag are copied from the server's seed; a mobile missing
        // from the seed gives a null user and fails here.
        pref().edit().putString("mobile", mobile).putString("password_code", "t" + mobile).putString("name", user.name)
                .putString("email", user.email).putInt("can_send_sms", user.canSendSms).putString("code", "V1").commit();
        // Rerunning onCreate makes the app load C's fields from the preferences just written, as
        // on a fresh start.
        app().onCreate();
    }

    private static SharedPreferences pref() {
        // Mode 0 is MODE_PRIVATE; "setting" is the preferences file these tests read the user
        // from.
        return app().getSharedPreferences("setting", 0);
    }

    private static List<Object> inC() {
        return List.of(C.name, C.mobile, C.password_code, C.email, C.can_send_sms, C.code);
    }

    private static List<Object> inPrefs() {
        SharedPreferences p = pref();
        // The defaults "-" and -1 differ from the signed-out values "" and 0, so a missing key
        // fails the comparison with C instead of matching it.
        return List.of(p.getString("name", "-"), p.getString("mobile", "-"), p.getString("password_code", "-"),
                p.getString("email", "-"), p.getInt("can_send_sms", -1), p.getString("code", "-"));
    }

    private static Signin choose() {
        // The "choose" action opens the panel that offers sign-in or registration.
        return open(Signin.class, new Intent(app(), Signin.class).putExtra("action", "choose"));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static boolean focused(Activity activity, int id) {
        return activity.findViewById(id).hasFocus();
    }

    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns null before any toast has been shown; the text comes from txt_toast in the
        // toast's own layout rather than from a plain toast message.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.txt_toast)).getText().toString();
    }

    private static Intent started(Activity from, Class<? extends Activity> to) {
        Intent intent = next(from);
        assertEquals(to.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Lets the given milliseconds pass a frame (16 ms) at a time. */
    private static void frames(int millis) {
        // Steps 16 ms at a time so a paused Choreographer delivers one frame per step; 500 ms runs
        // 32 steps, which is 512 ms.
        for (int t = 0; t < millis; t += 16) idle(16);
    }

    /**
     * Registers a new mobile from the choose panel and returns the SMS code the server generated,
     * read from smsCodes as a user would read the message.
     */
    private String setMobile(Signin signin) {
        click(signin, R.id.btn_choose_set_mobile);
        type(signin, R.id.edittext_set_mobile_name, "Neda");
        type(signin, R.id.edittext_set_mobile_mobile, "09125550000");
        type(signin, R.id.edittext_set_mobile_code, "V9");
        click(signin, R.id.btn_set_mobile);
        synchronized (server) {
            return server.smsCodes.get("09125550000");
        }
    }

    @Test
    public void splashPlaysThenOpensSigninOrMainAndLinksOpenListGood() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), BeginBackup.class);
        ShadowChoreographer.setPaused(true); // frames follow the clock, so the animation takes its time
        BeginBackup splash = open(BeginBackup.class, launcher);
        // Half a second in, the arm's scale must lie strictly between the asserted bounds and no
        // screen may have started yet.
        frames(500);
        float zoom = splash.findViewById(R.id.imageview_arm).getScaleX();
        assertTrue(zoom > 1 && zoom < 8);
        assertNull(next(splash));
        // After a further 2000 ms with no stored user, the splash opens Signin on the choose panel
        // and finishes itself.
        frames(2000);
        assertEquals("choose", started(splash, Signin.class).getStringExtra("action"));
        assertTrue(splash.isFinishing());

        // With a stored user, the same launch opens Main after 2500 ms instead.
        storeUser("09120000001");
        splash = open(BeginBackup.class, launcher);
        frames(2500);
        started(splash, Main.class);

        // Each pair is a path under C.MAIN_URL and the ListGood extra that must carry its last
        // segment; /show/101 must give kindex 101.
        for (String[] link : new String[][] {{"/show/101", "kindex"}, {"/sublist/2", "sublist_index"}}) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(C.MAIN_URL + link[0]));
            // Resolving through the package manager proves the manifest's filter routes these
            // links to BeginBackup.
            ResolveInfo to = app().getPackageManager().resolveActivity(view, 0);
            assertEquals(BeginBackup.class.getName(), to.activityInfo.name);
            splash = open(BeginBackup.class, view.setClassName(app(), to.activityInfo.name));
            assertEquals(view.getData().getLastPathSegment(), "" + started(splash, ListGood.class).getIntExtra(link[1], 0));
            assertTrue(splash.isFinishing());
        }
    }

    @Test
    public void choosePanelAsksForAGuestCodeOnlyWhenNoneIsStoredAndDownloadsTheShop() {
        // The first choose run has no stored token, so it obtains a guest token, and C and the
        // preferences must hold the same value.
        assertTrue(shown(choose(), R.id.lin_choose));
        String token = C.password_code;
        assertEquals(token, pref().getString("password_code", ""));
        TableMain db = new TableMain(app());
        db.open();
        List<String> keys = List.of("moni", "card_number", "account_name", "account_number", "telegram", "instagram",
                "site_work_status", "order_limit", "phone", "mobile", "kaliteh");
        List<String> settings = List.of(C.moni, C.card_number, C.account_name, C.account_number, C.telegram,
                C.instagram, C.site_work_status, "" + C.order_limit, C.normebex_phone, C.normebex_mobile, "" + C.kaliteh);
        synchronized (server) {
            // A guest session has no mobile until someone signs in with it.
            assertNull(server.sessions.get(token).mobile);
            // Shop settings must reach C's fields, compared key by key in the listed order.
            assertEquals(keys.stream().map(server.settings::get).toList(), settings);
            assertEquals(server.states.stream().map(s -> s.name() + s.cities()).toList(),
                    C.state_arr.stream().map(s -> s.name + s.citi_arr).toList());
            // Goods, sublists, branches, locations and news must all be copied into the local
            // tables in kindex order; the news keys are sorted through a TreeSet first.
            assertEquals(List.copyOf(server.goods.keySet()),
                    db.searchGood("order by kindex", false).stream().map(g -> g.kindex).toList());
            assertEquals(server.sublists.values().stream().map(n -> n.kindex() + n.name()).toList(),
                    db.searchSublist("order by kindex").stream().map(n -> n.kindex + n.name).toList());
            assertEquals(server.branches.values().stream().map(n -> n.kindex() + n.name()).toList(),
                    db.searchBranch("order by kindex").stream().map(n -> n.kindex + n.name).toList());
            assertEquals(server.locations.values().stream().map(l -> l.kindex() + l.name() + l.price()).toList(),
                    db.searchLocation("order by kindex").stream().map(l -> l.kindex + l.name + l.price).toList());
            assertEquals(List.copyOf(new TreeSet<>(server.news.keySet())),
                    db.searchNews("order by kindex", false).stream().map(n -> n.kindex).toList());
            // No postal row exists yet; one is then added at the server under the guest token.
            assertEquals(0, db.takeCount("postal", ""));
            server.postals.put(9, new ShopServer.Postal(9, token, "7134567890", "Shiraz, Zand St", "", 3, 1, "", "", "", 2));
        }

        // A second choose run must reuse the stored token: C keeps it, the server still holds one
        // session, and the new postal row is downloaded.
        choose();
        assertEquals(token, C.password_code);
        synchronized (server) {
            assertEquals(1, server.sessions.size());
        }
        assertEquals(List.of("9Shiraz, Zand St"), db.searchPostal("").stream().map(p -> p.kindex + p.postal).toList());
        db.close();
    }

    @Test
    public void choosePanelClosedDuringTheShopsDownloadStillStoresIt() throws Exception {
        // The screen is destroyed while its download waits at the first database write; every
        // sublist must still be stored afterwards.
        closeWhileWriting(Signin.class, new Intent(app(), Signin.class).putExtra("action", "choose"));
        synchronized (server) {
            assertEquals(server.sublists.size(), stored("sublist", ""));
        }
    }

    @Test
    public void checkoutListsEachStateOnceAfterASecondDataDownload() {
        // Opening Main after the choose panel downloads the data a second time; the state list
        // must still match the server's size, so states are not appended twice.
        open(Signin.class, new Intent(app(), Signin.class).putExtra("action", "choose"));
        open(Main.class);
        synchronized (server) {
            assertEquals(server.states.size(), C.state_arr.size());
        }
    }

    @Test
    public void signInStoresTheUserAndOpensMain() {
        Signin signin = choose();
        String guest = C.password_code;
        // Signs in a seeded user, including a visitor code.
        click(signin, R.id.btn_choose_signin);
        assertTrue(shown(signin, R.id.lin_signin));
        type(signin, R.id.edittext_signin_mobile, "09120000001");
        type(signin, R.id.edittext_signin_password, "pass1234");
        type(signin, R.id.edittext_signin_code, "V7");
        click(signin, R.id.btn_signin);

        started(signin, Main.class);
        assertTrue(signin.isFinishing());
        // Signing in replaces the guest token with the user's own session token.
        assertNotEquals(guest, C.password_code);
        // C must hold the user's server profile plus the visitor code typed at sign-in.
        assertEquals(List.of("علی رضایی", "09120000001", C.password_code, "ali@example.com", 1, "V7"), inC());
        assertEquals(inC(), inPrefs());
        synchronized (server) {
            assertEquals("09120000001", server.sessions.get(C.password_code).mobile);
            // The visitor code typed at sign-in must also be saved on the user at the server.
            assertEquals("V7", server.users.get("09120000001").visitorCode);
        }
    }

    @Test
    public void signInSendsNothingWithoutAPasswordOrAnElevenDigitMobileAndClearsAWrongPassword() {
        Signin signin = choose();
        click(signin, R.id.btn_choose_signin);
        // Task count before any attempt; a request sent later would raise it.
        int sent = tasks;
        type(signin, R.id.edittext_signin_mobile, "09120000001");
        // With no password nothing is sent, and focus moves to the password field.
        click(signin, R.id.btn_signin);
        assertTrue(focused(signin, R.id.edittext_signin_password));
        // A ten-digit mobile is refused as well: focus goes to the mobile field and the typed
        // password is kept.
        type(signin, R.id.edittext_signin_mobile, "0912000000");
        type(signin, R.id.edittext_signin_password, "pass1234");
        click(signin, R.id.btn_signin);
        assertTrue(focused(signin, R.id.edittext_signin_mobile));
        assertEquals(sent, tasks);
        assertEquals("pass1234", text(signin, R.id.edittext_signin_password));

        type(signin, R.id.edittext_signin_mobile, "09120000001");
        type(signin, R.id.edittext_signin_password, "wrong");
        // A wrong password does reach the server, which refuses it. The field is cleared,
        // invalid_user is shown, no screen starts and C.mobile stays empty.
        click(signin, R.id.btn_signin);
        assertEquals("", text(signin, R.id.edittext_signin_password));
        assertEquals(app().getString(R.string.invalid_user), toast());
        assertNull(next(signin));
        assertEquals("", C.mobile);
    }

    @Test
    public void registerCountsDownTheResendAndTheSmsCodeSignsIn() {
        Signin signin = choose();
        // After setMobile the mobile panel is hidden and the SMS code panel is shown.
        String sms = setMobile(signin);
        assertFalse(shown(signin, R.id.lin_set_mobile));
        assertTrue(shown(signin, R.id.lin_check_received_sms));
        String resend = app().getString(R.string.repeat_send);
        assertFalse(signin.findViewById(R.id.btn_repeat_send).isEnabled());
        // The resend button starts disabled at 01:59 and counts down once a second.
        assertEquals(resend + ": 01:59", text(signin, R.id.btn_repeat_send));
        // At 119 s it reads 00:00 and is still disabled; one more second enables it and drops the
        // timer suffix, so the wait is 120 s.
        idle(119_000);
        assertFalse(signin.findViewById(R.id.btn_repeat_send).isEnabled());
        assertEquals(resend + ": 00:00", text(signin, R.id.btn_repeat_send));
        idle(1000);
        assertTrue(signin.findViewById(R.id.btn_repeat_send).isEnabled());
        assertEquals(resend, text(signin, R.id.btn_repeat_send));

        // The server's code completes registration, leaving an empty email and can_send_sms 1.
        type(signin, R.id.edittext_sms_code, sms);
        click(signin, R.id.btn_check_received_sms);
        started(signin, Main.class);
        assertEquals(List.of("Neda", "09125550000", C.password_code, "", 1, "V9"), inC());
        assertEquals(inC(), inPrefs());
        synchronized (server) {
            assertEquals("09125550000", server.sessions.get(C.password_code).mobile);
            assertEquals("Neda", server.users.get("09125550000").name);
        }
    }

    @Test
    public void smsPanelSendsOnlyFourCharactersClearsAWrongCodeAndResendGoesBack() {
        Signin signin = choose();
        String sms = setMobile(signin);
        int sent = tasks;
        // A five-character code sends nothing and keeps focus on the code field.
        type(signin, R.id.edittext_sms_code, sms + "0");
        click(signin, R.id.btn_check_received_sms);
        assertEquals(sent, tasks);
        assertTrue(focused(signin, R.id.edittext_sms_code));

        // Picks a four-character code that differs from the real one, so the server must reject
        // it.
        type(signin, R.id.edittext_sms_code, sms.equals("1000") ? "1001" : "1000");
        click(signin, R.id.btn_check_received_sms);
        assertEquals("", text(signin, R.id.edittext_sms_code));
        assertEquals(app().getString(R.string.incorrect_sms_code), toast());
        assertNull(next(signin));
        assertEquals("", C.mobile);

        // Resend returns to the mobile panel rather than sending a new code at once.
        click(signin, R.id.btn_repeat_send);
        assertTrue(shown(signin, R.id.lin_set_mobile));
        assertFalse(shown(signin, R.id.lin_check_received_sms));
    }

    @Test
    public void profileFromTheDrawerSavesNameEmailAndSmsSwitch() {
        storeUser("09120000001");
        Main main = open(Main.class);
        click(main, R.id.lin_menu);
        // Tapping the mobile in the drawer opens Signin with save_data; started consumes that
        // intent, so the next intent comes from the edit icon.
        click(main, R.id.txt_user_mobile);
        assertEquals("save_data", started(main, Signin.class).getStringExtra("action"));
        click(main, R.id.imageview_edit);
        Signin signin = open(Signin.class, started(main, Signin.class));
        assertTrue(shown(signin, R.id.lin_save_data));
        assertEquals("علی رضایی", text(signin, R.id.edittext_save_data_name));
        assertEquals("ali@example.com", text(signin, R.id.edittext_email));
        assertTrue(((SwitchCompat) signin.findViewById(R.id.switch_can_send_sms)).isChecked());

        type(signin, R.id.edittext_save_data_name, "Ali Rezaei");
        type(signin, R.id.edittext_email, "ali@mail.example");
        // Tapping the row toggles the switch off, so can_send_sms must become 0.
        click(signin, R.id.lin_can_send_sms);
        click(signin, R.id.btn_save_data);
        assertEquals(app().getString(R.string.save_data_done), toast());
        assertTrue(signin.isFinishing());
        // Name, email and the SMS flag change, while mobile, token and visitor code stay as
        // storeUser wrote them.
        assertEquals(List.of("Ali Rezaei", "09120000001", "t09120000001", "ali@mail.example", 0, "V1"), inC());
        assertEquals(inC(), inPrefs());
        synchronized (server) {
            ShopServer.User user = server.users.get("09120000001");
            assertEquals(List.of("Ali Rezaei", "ali@mail.example", 0), List.of(user.name, user.email, user.canSendSms));
        }
    }

    @Test
    public void profileWithAnEmptyNameSendsNothing() {
        storeUser("09120000001");
        Signin signin = open(Signin.class, new Intent(app(), Signin.class).putExtra("action", "save_data"));
        int sent = tasks;
        // An empty name focuses its field, sends nothing and keeps the screen open.
        type(signin, R.id.edittext_save_data_name, "");
        click(signin, R.id.btn_save_data);
        assertEquals(sent, tasks);
        assertTrue(focused(signin, R.id.edittext_save_data_name));
        assertFalse(signin.isFinishing());
    }

    @Test
    public void signOutAsksThenEmptiesTheUsersTablesAndClosesMain() {
        storeUser("09120000001");
        TableMain db = new TableMain(app());
        db.open();
        // downloadBasket plus three direct inserts must leave all five user tables non-empty
        // before sign-out.
        C.downloadBasket(db);
        Bookmark bookmark = new Bookmark();
        Like like = new Like();
        Visit visit = new Visit();
        bookmark.good_index = like.good_index = visit.good_index = 101;
        db.addBookmark(bookmark);
        db.addLike(like);
        db.addVisit(visit);
        Main main = open(Main.class);
        String[] tables = {"basket", "postal", "user_bookmark", "user_like", "user_visit"};
        for (String table : tables) assertNotEquals(table, 0, db.takeCount(table, ""));

        click(main, R.id.lin_menu);
        int[] confirm = {R.id.menu_signout_alert, R.id.menu_signout_ok, R.id.menu_signout_cancel};
        // Sign-out first swaps its menu item for an alert with ok and cancel; cancel restores the
        // item.
        click(main, R.id.menu_signout);
        for (int id : confirm) assertTrue(shown(main, id));
        assertFalse(shown(main, R.id.menu_signout));
        click(main, R.id.menu_signout_cancel);
        for (int id : confirm) assertFalse(shown(main, id));
        assertTrue(shown(main, R.id.menu_signout));

        click(main, R.id.menu_signout);
        // Confirming empties all five tables, resets C and the preferences to "" and 0, and
        // finishes Main.
        click(main, R.id.menu_signout_ok);
        for (String table : tables) assertEquals(table, 0, db.takeCount(table, ""));
        assertEquals(List.of("", "", "", "", 0, ""), inC());
        assertEquals(inC(), inPrefs());
        assertTrue(main.isFinishing());
        db.close();
    }

    @Test
    @SuppressWarnings("removal")
    public void crashTraceGoesToErrorTxtAndTheNextMainStartPostsIt() throws Exception {
        storeUser("09120000001");
        // The handler ends with System.exit(0): a SecurityManager (still allowed on JDK 17) refuses it for this call.
        SecurityManager was = System.getSecurityManager();
        // checkPermission allows everything, so only the exit call is refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Calls the app's default handler directly, just as a crash on this thread would.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            fail("the handler did not exit");
        } catch (SecurityException exit) {
            // The message carries the status, showing that the handler tried to exit with 0 after
            // writing the trace.
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(was);
        }
        File log = new File(C.PATH, "error.txt");
        String trace = Files.readString(log.toPath());
        // The trace begins with the exception line, then a blank line, then frames written as
        // file>>method.
        assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: boom\n\nAccountTest.java>>crashTrace"));

        // With the server address unreachable, the first Main start cannot post the log and must
        // keep error.txt.
        System.setProperty("normebex.server", "http://127.0.0.1:1");
        open(Main.class);
        assertTrue(log.exists());
        // Once the real server is set again, the next Main start posts the trace with the session
        // token and app name, then deletes the file.
        System.setProperty("normebex.server", server.url());
        open(Main.class);
        assertFalse(log.exists());
        synchronized (server) {
            // The posted text is the file's content with one trailing newline added.
            assertEquals(List.of(new ShopServer.DebugLog("t09120000001", app().getString(R.string.app), trace + "\n")),
                    server.debugLogs);
        }
    }
}
