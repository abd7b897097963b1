/*
 * Tests the home screen Main: banners, the newest and visited strips, the news pager, the basket
 * count, the offline toast, and the drawer and bottom-bar links. The static helpers are shared
 * with BrowseTest. addGood puts an in-stock good into the ShopServer under its lock, screen
 * renders a started intent as a comparable string, and served and lit read image state. Tests seed
 * the server or the local TableMain database, open Main, then check its views or the intents its
 * taps start.
 */
package com.normebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import stubs.ShopServer;

public class HomeTest extends AppTest {

    /** An in-stock good on the stand-in, with an image it serves. */
    static ShopServer.Good addGood(ShopServer server, int kindex, String name, int sublist) {
        ShopServer.Good good = new ShopServer.Good();
        good.kindex = kindex;
        good.name = name;
        good.sublist = sublist;
        // A price of 1000 shows as "1,000" followed by the currency, as the BrowseTest rows
        // expect.
        good.price = 1000;
        good.dcount = 60;
        // isExists 1 marks the good as in stock; dcount is set to 60.
        good.isExists = 1;
        // Every added good uses the same single image name.
        good.images = List.of("g101a.png");
        // The put is made under server's lock, as all access to its maps in these tests is.
        synchronized (server) {
            server.goods.put(kindex, good);
        }
        return good;
    }

    /** The screen an intent opens with its extras, or its action and link. */
    static String screen(Intent intent) {
        // Without a component, an intent is described by its action, a space and its data URI, as
        // with the ACTION_VIEW links.
        String s = intent.getComponent() != null ? intent.getComponent().getShortClassName()
                : intent.getAction() + " " + intent.getDataString();
        Bundle extras = intent.getExtras();
        // Keys are sorted so the string doesn't depend on the bundle's iteration order. An intent
        // with no extras gives just the first part, like ".Main".
        for (String key : extras == null ? Set.<String>of() : new TreeSet<>(extras.keySet())) {
            s += " " + key + "=" + extras.get(key);
        }
        return s;
    }

    /** Whether the view shows a picture from the stand-in (32 px wide; the blank placeholder is 64). */
    static boolean served(View view) {
        return ((ImageView) view).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().getWidth() == 32;
    }

    /** Which dots under the pager are lit. */
    static List<Boolean> lit(Activity activity) {
        ViewGroup dots = activity.findViewById(R.id.lin_arrow);
        List<Boolean> lit = new ArrayList<>();
        for (int i = 0; i < dots.getChildCount(); i++) {
            // A dot counts as lit only if its drawable came from R.drawable.circle_arrow_light.
            lit.add(shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.circle_arrow_light);
        }
        return lit;
    }

    /** Taps each good of a strip on Main and returns the good codes they open. */
    private static List<Integer> strip(Main main, int id) {
        ViewGroup strip = main.findViewById(id);
        List<Integer> codes = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            // The click goes to each item's icon, not to the item itself. getIntExtra gives 0 if
            // the opened intent has no kindex.
            strip.getChildAt(i).findViewById(R.id.imageview_icon).performClick();
            codes.add(next(main).getIntExtra("kindex", 0));
        }
        return codes;
    }

    /** Robolectric draws no frames, so the drawer slides only while the test draws the window. */
    private static void render(Activity activity) {
        // A fixed 320×480 bitmap is enough to draw into; twenty rounds of idle(20) followed by a
        // draw let the drawer finish its slide.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            idle(20);
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    @Test
    public void homeShowsTheRefreshedBannersNewestGoodsNewsAndOpenBasketCount() {
        signIn("09120000001");
        for (int k = 501; k <= 513; k++) {
            addGood(server, k, "G" + k, 1);
        }
        TableMain db = new TableMain(app());
        db.open();
        // Two baskets have status 0 and one has status 3; the count checked at the end is 2, so
        // the status-3 basket is left out.
        for (int status : new int[] {0, 3, 0}) {
            Basket row = new Basket();
            row.status = status;
            db.addBasket(row);
        }
        db.close();
        open(Main.class);  // refreshes the cache from the stand-in; the next opening shows it
        Main main = open(Main.class);

        assertEquals("09120000001\nعلی رضایی", text(main, R.id.txt_user_mobile));
        ViewPager banner = main.findViewById(R.id.viewpager_banner);
        // The banner adapter has two pages, and both children show served images.
        assertEquals(2, banner.getAdapter().getCount());
        assertTrue(served(banner.getChildAt(0)) && served(banner.getChildAt(1)));
        assertEquals(List.of(true, false), lit(main));
        // Moving to page 1 and running the looper shifts the lit dot from the first to the second.
        banner.setCurrentItem(1);
        idle();
        assertEquals(List.of(false, true), lit(main));

        // The newest strip holds 401 and 102, then the added goods from 513 down to 504: twelve
        // codes, with 501 to 503 left off.
        List<Integer> newest = new ArrayList<>(List.of(401, 102));
        for (int k = 513; k >= 504; k--) {
            newest.add(k);
        }
        assertEquals(newest, strip(main, R.id.lin_newest));
        View first = ((ViewGroup) main.findViewById(R.id.lin_newest)).getChildAt(0);
        // The first item's name is compared with the server's name for good 401 rather than with a
        // literal.
        assertEquals(server.goods.get(401).name, ((TextView) first.findViewById(R.id.txt_name)).getText().toString());

        String des;
        synchronized (server) {
            // The long news text is read from the server, so truncation is checked without copying
            // the text.
            des = server.news.get(21).des();
        }
        ViewGroup news = main.findViewById(R.id.viewpager_news);
        // Pages go into a sorted set, so the pager's child order doesn't matter.
        Set<String> pages = new TreeSet<>();
        for (int i = 0; i < news.getChildCount(); i++) {
            View page = news.getChildAt(i);
            pages.add(((TextView) page.findViewById(R.id.txt_note)).getText() + "|" + ((TextView) page.findViewById(R.id.txt_des)).getText());
        }
        // A long description is cut to its first 168 characters plus "...", while the short one is
        // shown whole.
        assertEquals(Set.of("ساعات کاری نوروز|" + des.substring(0, 168) + "...",
                "ارسال رایگان|ارسال سفارش‌های بالای دو میلیون تومان در تهران رایگان است."), pages);
        assertEquals("2", text(main, R.id.txt_basket_count));
    }

    @Test
    public void visitStripShowsTheEightHighestVisitedGoodsAndDeleteEmptiesIt() {
        for (int k = 501; k <= 503; k++) {
            addGood(server, k, "G" + k, 1);
        }
        TableMain db = new TableMain(app());
        db.open();
        // Ten visits are added out of code order.
        for (int k : new int[] {101, 503, 102, 103, 104, 301, 401, 402, 501, 502}) {
            Visit visit = new Visit();
            visit.good_index = k;
            db.addVisit(visit);
        }
        db.close();
        Main main = open(Main.class);
        assertTrue(shown(main, R.id.lin_show_visit));
        assertFalse(shown(main, R.id.lin_no_visit));
        // Only eight show, sorted by code from 503 down to 103; the two lowest codes, 101 and 102,
        // are dropped.
        assertEquals(List.of(503, 502, 501, 402, 401, 301, 104, 103), strip(main, R.id.lin_visit));

        // Delete swaps the strip for the empty panel at once, and a fresh Main still shows that
        // panel, so the deletion is stored.
        click(main, R.id.btn_delete_visit);
        assertFalse(shown(main, R.id.lin_show_visit));
        assertTrue(shown(main, R.id.lin_no_visit));
        assertTrue(shown(open(Main.class), R.id.lin_no_visit));
    }

    @Test
    public void homeClosedDuringItsRefreshStillStoresTheShop() throws Exception {
        // closeWhileWriting, from AppTest, closes Main while its refresh runs; afterwards the
        // stored sublist count must equal the server's.
        closeWhileWriting(Main.class, new Intent(app(), Main.class));
        synchronized (server) {
            assertEquals(server.sublists.size(), stored("sublist", ""));
        }
    }

    @Test
    public void offlineHomeShowsTheNoInternetToast() {
        // With no active network, Main shows the no-internet toast, whose text is read from the
        // toast's own txt_toast view.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open(Main.class);
        assertEquals(app().getString(R.string.no_internet),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txt_toast)).getText().toString());
    }

    @Test
    public void drawerAndBottomBarOpenTheirScreensAndBackClosesTheDrawerFirst() {
        Main main = open(Main.class);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        List<String> opened = new ArrayList<>();
        // Bottom-bar and header targets are tapped first, while the drawer is still closed.
        for (int id : new int[] {R.id.lin_bookmark, R.id.lin_search, R.id.lin_basket, R.id.lin_home, R.id.imageview_whatsapp}) {
            click(main, id);
            opened.add(screen(next(main)));
        }
        click(main, R.id.lin_menu);
        // isDrawerOpen reports true only after render has let the drawer slide.
        render(main);
        assertTrue(drawer.isDrawerOpen(Gravity.END));
        for (int id : new int[] {R.id.menu_barcode, R.id.menu_pda, R.id.menu_sublist, R.id.menu_most_sell, R.id.menu_newest,
                R.id.menu_basket_list, R.id.menu_news, R.id.menu_about, R.id.menu_contact, R.id.menu_use, R.id.menu_law,
                R.id.menu_telegram, R.id.menu_instagram}) {
            click(main, id);
            opened.add(screen(next(main)));
        }
        String view = Intent.ACTION_VIEW + " ";
        // The list holds 18 screens in tap order: five from the bar and thirteen from the drawer.
        // External links open as ACTION_VIEW with their URI, and several menu items open ViewNews
        // with fixed kindex values.
        assertEquals(List.of(".ListGood bookmark=1", ".ListGood action=search", ".ViewBasket", ".Main",
                view + "https://wa.me/15550100000", ".ViewBasket action=barcode", ".ViewBasket action=pda", ".ListSublist",
                ".ListGood action=most_sell", ".ListGood action=newest", ".ListBasket", ".ListNews kind=news",
                ".ViewNews kindex=10", ".ViewNews kindex=2", ".ViewNews kindex=4", ".ViewNews kindex=3",
                view + "tg://resolve?domain=normebex_shop", view + "http://instagram.com/_u/normebex.shop"), opened);

        // The first back press closes the drawer and leaves Main running; only the second one
        // finishes it.
        main.onBackPressed();
        render(main);
        assertFalse(drawer.isDrawerOpen(Gravity.END));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
