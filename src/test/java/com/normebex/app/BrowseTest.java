/*
 * Exercises the browsing screens against the ShopServer held in server: the best-seller and newest
 * lists, the sublist list, search, a good's page and bookmarks. Two helpers turn a ListView into
 * what the user sees. rows renders each adapter row and joins its visible texts. taps clicks each
 * row and turns the intent that click starts into a screen string through HomeTest.screen, and
 * goods builds expected strings in that same form. Tests add goods with HomeTest.addGood, open
 * activities with the AppTest helpers, and take server's lock whenever they read or change its
 * maps.
 */
package com.normebex.app;

import static com.normebex.app.HomeTest.addGood;
import static com.normebex.app.HomeTest.screen;
import static com.normebex.app.HomeTest.served;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.ShopServer;

public class BrowseTest extends AppTest {

    /** Each row of the screen's list as the user reads it: its shown texts, each ended by "|". */
    static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.listview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build each row fresh, so no recycled view
            // carries texts over from another position.
            View row = list.getAdapter().getView(i, null, list);
            String s = "";
            for (int id : new int[] {R.id.txt_name, R.id.txt_value, R.id.txt_des}) {
                // Hidden views add nothing, not even the separator. A row showing only its name
                // therefore reads "name|", like the "Show in sublist" row in the search test.
                if (row.findViewById(id).getVisibility() == View.VISIBLE) s += ((TextView) row.findViewById(id)).getText() + "|";
            }
            rows.add(s);
        }
        return rows;
    }

    /** Taps each row of the screen's list and returns the screens they open. */
    static List<String> taps(Activity activity) {
        ListView list = activity.findViewById(R.id.listview);
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The index is passed as both position and id with no view. Each click's intent is
            // read right after it, so the result follows row order.
            list.performItemClick(null, i, i);
            opened.add(screen(next(activity)));
        }
        return opened;
    }

    /**
     * Expected screens in the form screen gives a ListGood intent whose only extra is kindex; 601
     * becomes ".ListGood kindex=601".
     */
    private static List<String> goods(int... codes) {
        List<String> screens = new ArrayList<>();
        for (int code : codes) {
            screens.add(".ListGood kindex=" + code);
        }
        return screens;
    }

    /**
     * The resource id the ImageView's drawable was created from, read through Robolectric's
     * shadow; the toggle tests compare it with the on and off drawables.
     */
    private static int icon(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Opens a good's page directly through its kindex extra, without going through any list.
     */
    private static ListGood good(int kindex) {
        return open(ListGood.class, new Intent(app(), ListGood.class).putExtra("kindex", kindex));
    }

    @Test
    public void mostSellAndNewestListTheInStockGoodsInTheirOrder() {
        int[] added = new int[25];  // highest code first; none sold, none new
        for (int i = 0; i < 25; i++) {
            // Codes run from 625 down to 601, all in sublist 2, whose name the rows show as the
            // sublist.
            added[i] = 625 - i;
            addGood(server, added[i], "G" + added[i], 2);
        }
        Main main = open(Main.class);
        click(main, R.id.menu_most_sell);
        ListGood mostSell = open(ListGood.class, next(main));
        assertEquals("Best sellers", text(mostSell, R.id.txt_header_title));
        // Four goods lead, then the first 20 added codes (625 down to 606), 24 screens in all.
        List<String> want = goods(301, 101, 102, 401);
        want.addAll(goods(added).subList(0, 20));
        assertEquals(want, taps(mostSell));
        List<String> rows = rows(mostSell);
        // Rows are checked by index: rows 0 and 2 come from the leading four, and row 4 is G625,
        // whose price of 1000 shows as "1,000".
        assertEquals("کالیته طلایی|95,000 تومان|Sublist: کالیته|", rows.get(0));
        assertEquals("پارچه کتان راه‌راه (%10 discount)|765,000 تومان|Sublist: پارچه مبلی\nRemaining: 12.0 meter\nکالیته طلایی|", rows.get(2));
        assertEquals("G625|1,000 تومان|Sublist: پرده|", rows.get(4));

        click(main, R.id.menu_newest);
        ListGood newest = open(ListGood.class, next(main));
        assertEquals("Newest", text(newest, R.id.txt_header_title));
        // Newest leads with 401 and 102, then 22 added codes (625 down to 604), again 24 screens.
        want = goods(401, 102);
        want.addAll(goods(added).subList(0, 22));
        assertEquals(want, taps(newest));
    }

    @Test
    public void sublistsListThoseWithGoodsInLetterOrderAndOpenTheirGoods() throws Exception {
        // Both sublists are added under server's lock, as every access to its maps in these tests
        // is.
        synchronized (server) {
            server.sublists.put(5, new ShopServer.Named(5, "بالش"));
            server.sublists.put(6, new ShopServer.Named(6, "Velvet"));
        }
        addGood(server, 601, "G601", 6);
        Main main = open(Main.class);
        click(main, R.id.menu_sublist);
        // Threads alive before opening are recorded, so only the ones the screen starts get
        // joined.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ListSublist sublists = open(ListSublist.class, next(main));
        // The list fills from a thread of its own: wait for it, then run the rows it posted.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Daemon threads are skipped; each new non-daemon thread is waited on for at most
            // 10,000 ms.
            if (!before.contains(thread) && !thread.isDaemon()) {
                thread.join(10000);
            }
        }
        idle();
        // Each sublist row shows a name and a goods count, with no third text.
        assertEquals(List.of("ابزار خیاطی|2 goods|", "پارچه مبلی|2 goods|", "پرده|2 goods|", "کالیته|1 goods|"), rows(sublists));

        ((ListView) sublists.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        ListGood goods = open(ListGood.class, next(sublists));
        assertEquals("ابزار خیاطی", text(goods, R.id.txt_header_title));
        // The second good has no stock, so its third text is "Not in stock" instead of the sublist
        // and remaining amount.
        assertEquals(List.of("قیچی پارچه (%5 discount)|304,000 تومان|Sublist: ابزار خیاطی\nRemaining: 8.0 meter|",
                "متر خیاطی|45,000 تومان|Not in stock|"), rows(goods));
    }

    @Test
    public void searchListsMatchingSublistsThenGoodsByNameOrExactCode() {
        addGood(server, 701, "Tom's Linen", 2);
        Main main = open(Main.class);
        click(main, R.id.lin_search);
        ListGood search = open(ListGood.class, next(main));
        // The test reads rows straight after each setText with no idle, so it relies on typing
        // refiltering the list at once.
        EditText field = search.findViewById(R.id.edittext_search);
        assertTrue(shown(search, R.id.edittext_search));

        field.setText("پرده");
        // Matching sublists come before goods. A sublist row shows only its name, and tapping it
        // opens ListGood by sublist_index rather than kindex.
        assertEquals(List.of("Show in sublist پرده|", "پرده حریر (%15 discount)|408,000 تومان|Sublist: پرده|"), rows(search));
        assertEquals(List.of(".ListGood sublist_index=2", ".ListGood kindex=104"), taps(search));
        // Code search accepts Eastern Arabic-Indic digits: "۱۰۱" finds good 101.
        field.setText("۱۰۱");
        assertEquals(List.of("پارچه مخمل سلطنتی|1,250,000 تومان|Sublist: پارچه مبلی|"), rows(search));
        // "10" finds nothing, so codes match only whole, never as a prefix of 101 or 102.
        field.setText("10");
        assertEquals(List.of(), rows(search));
        // The apostrophe in the query is matched as a literal character inside "Tom's Linen".
        field.setText("m's");
        assertEquals(List.of("Tom's Linen|1,000 تومان|Sublist: پرده|"), rows(search));
        // A query made of quotes and an or-clause matches nothing, so it is searched as plain
        // text.
        field.setText("x' or 'a'='a");
        assertEquals(List.of(), rows(search));
    }

    @Test
    public void goodPageShowsItsImagesLikesSharesOpensSimilarAndRecordsTheVisit() {
        open(Main.class);
        ListGood good = good(101);
        assertEquals("پارچه مخمل سلطنتی", text(good, R.id.txt_header_title));
        // Two dots with the first one lit: the page's pager holds two images and starts on the
        // first.
        assertEquals(List.of(true, false), HomeTest.lit(good));
        ViewGroup pager = good.findViewById(R.id.viewpager_banner);
        assertTrue(served(pager.getChildAt(0)) && served(pager.getChildAt(1)));
        // The second image is also written under C.PATH, its file name prefixed with "good_".
        assertTrue(new File(C.PATH, "good_g101b.png").exists());

        // Each click on like flips both the icon and the server's count, going 0, then 1, then
        // back to 0.
        click(good, R.id.imageview_like);
        assertEquals(R.drawable.liked, icon(good, R.id.imageview_like));
        synchronized (server) {
            assertEquals(1, server.goods.get(101).likes);
        }
        click(good, R.id.imageview_like);
        assertEquals(R.drawable.like, icon(good, R.id.imageview_like));
        synchronized (server) {
            assertEquals(0, server.goods.get(101).likes);
            // Opening the page recorded exactly one visit on the server, under "good:101"; the
            // like clicks added none.
            assertEquals(Map.of("good:101", 1), server.visits);
        }

        click(good, R.id.imageview_share);
        Intent share = next(good);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the name, a newline, and a show link ending in the good's code.
        assertEquals("پارچه مخمل سلطنتی\nhttps://www.shop.example/show/101", share.getStringExtra(Intent.EXTRA_TEXT));
        click(good, R.id.btn_similar);
        // Similar opens the list for the good's own sublist, here sublist 1.
        assertEquals(".ListGood sublist_index=1", screen(next(good)));
        TableMain db = new TableMain(app());
        db.open();
        // The visit is also kept locally: the first row searchVisit("") returns is good 101.
        assertEquals(101, db.searchVisit("").get(0).good_index);
        db.close();

        ListGood unknown = good(999);
        click(unknown, R.id.btn_similar);
        // For a good the server doesn't know, similar starts no screen.
        assertEquals(null, next(unknown));
    }

    @Test
    public void bookmarkTogglesAndTheBookmarkListShowsTheBookmarkedGoodsOrItsEmptyPanel() {
        open(Main.class);
        ListGood good = good(104);
        click(good, R.id.imageview_bookmark);
        assertEquals(R.drawable.bookmarked, icon(good, R.id.imageview_bookmark));
        // The bookmark-list intent is kept and opened twice, so both openings read the same
        // request.
        click(good, R.id.lin_bookmark);
        Intent bookmarks = next(good);
        ListGood list = open(ListGood.class, bookmarks);
        assertEquals("Bookmarks", text(list, R.id.txt_header_title));
        // Good 104 is listed even though it is out of stock.
        assertEquals(List.of("پرده حریر (%15 discount)|408,000 تومان|Not in stock|"), rows(list));

        click(good, R.id.imageview_bookmark);
        assertEquals(R.drawable.bookmark, icon(good, R.id.imageview_bookmark));
        // After unbookmarking, reopening the same intent shows the empty panel and hides the list,
        // so the list is read when it opens.
        list = open(ListGood.class, bookmarks);
        assertTrue(shown(list, R.id.lin_no_bookmark));
        assertFalse(shown(list, R.id.lin_main));
    }
}
