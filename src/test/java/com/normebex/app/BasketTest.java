/*
 * Covers the cart: adding goods from ListGood rows, asking for a good at its limit, and viewing,
 * editing and deleting rows in ViewBasket. Every test signs in through AppTest and checks the
 * result against the ShopServer's rows. cart renders a user's open rows as one string, so a single
 * assertion compares the whole server cart. basket reopens one server row and moves another to the
 * first user before signing in, which gives that user a two-row cart. offline nulls the active
 * network, so the app reports no_internet instead of sending.
 */
package com.normebex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;


public class BasketTest extends AppTest {
    /**
     * M1 and M2 are seeded mobiles passed to signIn; MONI is the currency suffix on every
     * displayed price.
     */
    static final String M1 = "09120000001", M2 = "09120000002", MONI = " تومان";

    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txt_toast)).getText().toString();
    }

    static String txt(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void offline() {
        // A null active network makes Func.isNetworkAvailable return false.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The stand-in's open cart of a user: good x count (unit) comment, by row. */
    String cart(String owner) {
        synchronized (server) {
            // code 0 marks a row still in an open cart; rows are joined in the server map's order,
            // each as good x count (unit) comment.
            return server.rows.values().stream().filter(r -> r.code == 0 && r.owner.equals(owner))
                    .map(r -> r.good + "x" + r.dcount + "(" + r.unit + ")" + r.comment).collect(Collectors.joining(","));
        }
    }

    static ListGood list(int sublist) {
        return open(ListGood.class, new Intent(app(), ListGood.class).putExtra("sublist_index", sublist));
    }

    static View item(Activity activity, int list, int position) {
        // getChildAt counts only the rows the ListView has laid out, so position is the on-screen
        // order.
        return ((ListView) activity.findViewById(list)).getChildAt(position);
    }

    @Test
    public void addFromAListPostsTheCountPlaysOkAndCountsTheBadge() {
        signIn(M1);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each media player the app creates, so the sound played can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ListGood list = list(1);
        View row = item(list, R.id.listview, 0);
        assertEquals("1.0", txt(row, R.id.edittext_dcount));
        assertEquals(app().getString(R.string.add_basket), txt(row, R.id.btn_callback));
        row.findViewById(R.id.btn_callback).performClick();
        // Idling 1000 ms lets the 100 ms sound registered in AppTest finish, after which the
        // player is released.
        idle(1000);
        assertEquals("101x1.0(1)", cart(M1));
        assertEquals(app().getString(R.string.basket_added), toast());
        assertEquals(DataSource.toDataSource("android.resource://com.normebex.app/" + R.raw.ok), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState()); // played through, then released
        assertEquals("1", text(list, R.id.txt_basket_count));

        row = item(list, R.id.listview, 1);
        EditText count = row.findViewById(R.id.edittext_dcount);
        // Counts text watchers, then redraws the list: the same row view must come back without a
        // second watcher.
        int watchers = shadowOf(count).getWatchers().size();
        ((BaseAdapter) ((ListView) list.findViewById(R.id.listview)).getAdapter()).notifyDataSetChanged();
        idle(100);
        assertSame(row, item(list, R.id.listview, 1));
        assertEquals(watchers, shadowOf(count).getWatchers().size());
        // A fractional count such as 2.5 is sent as typed.
        count.setText("2.5");
        row.findViewById(R.id.btn_callback).performClick();
        idle();
        assertEquals("101x1.0(1),102x2.5(1)", cart(M1));
        assertEquals("2", text(list, R.id.txt_basket_count));
    }

    @Test
    public void goodAtItsLimitAsksForItAndOfflineSaysNoInternet() {
        signIn(M1);
        ListGood list = list(2);
        View row = item(list, R.id.listview, 0);
        // The good in sublist 2 is at its limit: the add button and count field are hidden, and
        // the second button asks for the good instead.
        assertEquals(View.GONE, row.findViewById(R.id.btn_callback).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.edittext_dcount).getVisibility());
        assertEquals(app().getString(R.string.good_need), txt(row, R.id.btn_callback_second));
        row.findViewById(R.id.btn_callback_second).performClick();
        idle();
        assertEquals(app().getString(R.string.good_need_done), toast());
        // Offline, the request is not sent, so the server keeps only the need from the first
        // click.
        offline();
        row.findViewById(R.id.btn_callback_second).performClick();
        idle();
        assertEquals(app().getString(R.string.no_internet), toast());
        synchronized (server) {
            assertEquals(List.of(M1 + " 103"), server.goodNeeds.stream().map(n -> n.owner() + " " + n.good()).toList());
        }
    }

    @Test
    public void addRefusedByTheStandInOrOfflineShowsWhy() {
        signIn(M1);
        ListGood list = list(1);
        View row = item(list, R.id.listview, 1);
        ((EditText) row.findViewById(R.id.edittext_dcount)).setText("20");
        row.findViewById(R.id.btn_callback).performClick();
        idle();
        assertEquals(app().getString(R.string.can_not_add_good), toast());
        offline();
        item(list, R.id.listview, 0).findViewById(R.id.btn_callback).performClick();
        idle();
        assertEquals(app().getString(R.string.no_internet), toast());
        assertEquals("", cart(M1));
        assertEquals("0", text(list, R.id.txt_basket_count));
    }

    /** User 1's open cart: row 504 (good 401, 1 piece) and row 505 (good 101, 1.5 meter). */
    ViewBasket basket() {
        // Reopens row 504 and gives row 505 to user 1 before signing in, so the downloaded basket
        // holds both rows.
        synchronized (server) {
            server.rows.get(504).code = 0;
            server.rows.get(505).owner = M1;
        }
        signIn(M1);
        return open(ViewBasket.class);
    }

    static View basketRow(ViewBasket basket, int i) {
        return ((ViewGroup) basket.findViewById(R.id.lin_basket_row)).getChildAt(i);
    }

    @Test
    public void openBasketShowsItsRowsAndSums() {
        ViewBasket basket = basket();
        View row = basketRow(basket, 0);
        assertEquals(server.goods.get(401).name + " discount %5", txt(row, R.id.txt_name));
        assertEquals("1.0", txt(row, R.id.edittext_dcount));
        assertEquals("pcs", txt(row, R.id.txt_unit));
        // The unit price is 320,000, and after the 5% discount the row sums to 304,000 (320,000 ×
        // 0.95).
        assertEquals("Price: 320,000" + MONI, txt(row, R.id.txt_price));
        assertEquals("Price: 304,000" + MONI, txt(row, R.id.txt_sum_price));
        row = basketRow(basket, 1);
        assertEquals(server.goods.get(101).name, txt(row, R.id.txt_name));
        assertEquals("1.5", txt(row, R.id.edittext_dcount));
        assertEquals("meter", txt(row, R.id.txt_unit));
        // 1.5 meters at 1,250,000 give 1,875,000, so the total is 304,000 + 1,875,000 = 2,179,000.
        assertEquals("Price: 1,875,000" + MONI, txt(row, R.id.txt_sum_price));
        assertEquals("Price: 2,179,000" + MONI, text(basket, R.id.txt_sum));
        assertEquals("Sum: 2,179,000" + MONI, text(basket, R.id.txt_sum_end));
        assertEquals("Meter goods are cut from 50 meters up", text(basket, R.id.txt_des));
        assertTrue(shown(basket, R.id.btn_end_basket));
        assertEquals("2", text(basket, R.id.txt_basket_count));
    }

    @Test
    public void basketClosedDuringItsDownloadStillStoresIt() throws Exception {
        signIn(M1);
        closeWhileWriting(ViewBasket.class, new Intent(app(), ViewBasket.class));
        // All four basket rows must be stored even though the screen closed during the download.
        assertEquals(4, stored("basket", ""));
    }

    @Test
    public void plusAndMinusStepByUnitAndNeverGoBelowOne() {
        ViewBasket basket = basket();
        View meter = basketRow(basket, 1), num = basketRow(basket, 0);
        // A meter good steps by 0.1: 1.5 becomes 1.6, priced 1.6 × 1,250,000 = 2,000,000, which
        // lifts the total to 2,304,000.
        meter.findViewById(R.id.btn_increase).performClick();
        idle();
        assertEquals("1.6", txt(meter, R.id.edittext_dcount));
        assertEquals("Price: 2,000,000" + MONI, txt(meter, R.id.txt_sum_price));
        assertEquals("Price: 2,304,000" + MONI, text(basket, R.id.txt_sum));
        assertEquals("Sum: 2,304,000" + MONI, text(basket, R.id.txt_sum_end));
        meter.findViewById(R.id.btn_decrease).performClick();
        // Decreasing the piece row at 1.0 leaves it at 1.0, the floor, and this is checked before
        // idling.
        num.findViewById(R.id.btn_decrease).performClick();
        assertEquals("1.0", txt(num, R.id.edittext_dcount));
        idle();
        // A piece steps by 1, so 2 × 304,000 = 608,000, and the meter row at the server is back at
        // 1.5.
        num.findViewById(R.id.btn_increase).performClick();
        idle();
        assertEquals("401x2.0(0),101x1.5(1)", cart(M1));
        assertEquals("Price: 608,000" + MONI, txt(num, R.id.txt_sum_price));
    }

    @Test
    public void typedCountIsRoundedUpAndCommentSavedWhenTheirFieldLosesFocus() {
        ViewBasket basket = basket();
        View meter = basketRow(basket, 1), num = basketRow(basket, 0);
        type(meter, R.id.edittext_dcount, "2.43");
        type(num, R.id.edittext_dcount, "2.2");
        type(meter, R.id.edittext_comment, "blue");
        // Counts round up to the unit's step (2.43 meters to 2.5, 2.2 pieces to 3), and 3 ×
        // 304,000 = 912,000; the comment is saved on the meter row.
        assertEquals("401x3.0(0),101x2.5(1)blue", cart(M1));
        assertEquals("2.5", txt(meter, R.id.edittext_dcount));
        assertEquals("Price: 912,000" + MONI, txt(num, R.id.txt_sum_price));
    }

    /**
     * Focuses before typing and clears focus after, so each field's save runs when it loses focus.
     */
    static void type(View row, int id, String text) {
        EditText field = row.findViewById(id);
        field.requestFocus();
        field.setText(text);
        field.clearFocus();
        idle();
    }

    @Test
    public void deleteRemovesTheRowAtTheStandInAndAnEmptyBasketSaysSo() {
        // User 2's cart has a single row; deleting it empties the cart at the server, swaps the
        // list for the empty-basket panel and sets the badge to 0.
        signIn(M2);
        ViewBasket basket = open(ViewBasket.class);
        basketRow(basket, 0).findViewById(R.id.lin_delete).performClick();
        idle();
        assertEquals("", cart(M2));
        assertEquals(0, ((ViewGroup) basket.findViewById(R.id.lin_basket_row)).getChildCount());
        assertTrue(shown(basket, R.id.lin_no_basket));
        assertFalse(shown(basket, R.id.scrollview_basket));
        assertEquals("0", text(basket, R.id.txt_basket_count));
    }
}
