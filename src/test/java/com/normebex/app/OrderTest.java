/*
 * Drives checkout, the orders list and a single order's screen through ViewBasket and ListBasket,
 * then checks both what the screens show and what the server recorded. The checkout tests step
 * through shipment choices with pick and end in submit, which accepts the terms and expects order
 * 1002 to be made from basket row 505. The order-screen tests open existing orders 1000 and 1001
 * by code, check that the buttons shown follow the order's status, and then walk through the
 * cancel, print, bank and payment-report flows. Server state is read and changed under its lock
 * because it runs on another thread.
 */
package com.normebex.app;

import static com.normebex.app.BasketTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;

import java.util.List;

import stubs.ShopServer;

public class OrderTest extends AppTest {
    /**
     * Prefix of the basket URLs that the print and bank buttons are expected to load; the action
     * name and query parameters follow it.
     */
    static final String STORE = "https://www.store.example/basket?action=";

    /** Taps a row of the checkout's chooser list. */
    static void pick(ViewBasket basket, int position) {
        // The first idle lets the chooser list fill before the tap, and the second lets the choice
        // update the screen. getChildAt(position) uses the laid-out child, so the row must be
        // among the visible ones.
        ListView list = basket.findViewById(R.id.listview_end_basket);
        idle();
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    static void set(ViewBasket basket, int id, String text) {
        ((EditText) basket.findViewById(id)).setText(text);
    }

    /** Summary, law switch and submit; returns the order the stand-in made. */
    ShopServer.Order submit(ViewBasket basket, String summary) {
        // The first tap shows the summary and hides the next button until the terms switch is on;
        // only then does a second tap register the order.
        click(basket, R.id.btn_end_basket_next);
        assertEquals("Your order\n\n" + summary, text(basket, R.id.txt_end_basket));
        assertFalse(shown(basket, R.id.btn_end_basket_next));
        click(basket, R.id.lin_check_law);
        click(basket, R.id.btn_end_basket_next);
        assertEquals("Your order number 1002 is registered.", text(basket, R.id.end_basket6));
        // Registering gives basket row 505 the new code 1002; the returned order is the server's
        // entry under that code.
        synchronized (server) {
            assertEquals(1002, server.rows.get(505).code);
            return server.orders.get(1002);
        }
    }

    @Test
    public void checkoutByPostToASavedAddressShowsTheCodeAndOpensTheOrder() {
        synchronized (server) {
            // Row 505 is moved to M1 so the signed-in member has a basket to check out.
            server.rows.get(505).owner = M1;
        }
        signIn(M1);
        ViewBasket basket = open(ViewBasket.class);
        click(basket, R.id.btn_end_basket);
        // Kind 0 is post, as the summary's first line shows; the saved-address chooser then opens,
        // and row 0 selects postal 1.
        click(basket, R.id.btn_shipment_kind0);
        click(basket, R.id.btn_postal);
        pick(basket, 0);
        set(basket, R.id.edittext_des, "call first");
        ShopServer.Order order = submit(basket, "Post\nLocation: " + server.locations.get(71).name() + "\nAddress: "
                + server.postals.get(1).postal() + "\nDescription: call first\nShipment: 250,000" + MONI + "\n");
        // Expected order fields: post kind 0, postal 1, location 71, shipment 250,000 and status
        // 3.
        assertEquals(List.of(0, 1, 71, 250000, 3), List.of(order.shipmentKind, order.postal, order.location, order.shipment, order.status));
        assertEquals("call first", order.des);
        // A registered post order offers both bank buttons; tapping next then opens the order by
        // its code and closes checkout.
        assertTrue(shown(basket, R.id.btn_end_basket_mellat_bank));
        assertTrue(shown(basket, R.id.btn_end_basket_saman_bank));
        click(basket, R.id.btn_end_basket_next);
        assertEquals(1002, next(basket).getIntExtra("code", 0));
        assertTrue(basket.isFinishing());
    }

    @Test
    public void checkoutToANewAddressStoresItFirst() {
        signIn(M2);
        ViewBasket basket = open(ViewBasket.class);
        click(basket, R.id.btn_end_basket);
        click(basket, R.id.btn_shipment_kind0);
        // With M2 signed in, choosing post shows the new-address panel end_basket3.
        assertTrue(shown(basket, R.id.end_basket3));
        click(basket, R.id.btn_state);
        pick(basket, 1);
        click(basket, R.id.btn_citi);
        pick(basket, 1);
        // After the two picks, the city button shows city 1 of server.states entry 1.
        assertEquals(server.states.get(1).cities().get(1), text(basket, R.id.btn_citi));
        click(basket, R.id.btn_location);
        pick(basket, 2);
        // Location row 2 asks for a postal code and row 0 does not; row 0 is the one that stays
        // chosen, which is location 1.
        assertTrue(shown(basket, R.id.edittext_postal_code));
        click(basket, R.id.btn_location);
        pick(basket, 0);
        assertFalse(shown(basket, R.id.edittext_postal_code));
        // Tapping next while the address is still empty stores nothing, so the server keeps its
        // two postals.
        click(basket, R.id.btn_end_basket_next);
        synchronized (server) {
            assertEquals(2, server.postals.size());
        }
        set(basket, R.id.edittext_postal, "Kashan, Bagh St");
        click(basket, R.id.btn_end_basket_next);
        synchronized (server) {
            // The second tap posts the address first; it gets id 3 and owner M2 before the order
            // uses it.
            assertEquals(new ShopServer.Postal(3, M2, "", "Kashan, Bagh St", "", 2, 2, "", "", "", 1), server.postals.get(3));
        }
        ShopServer.Order order = submit(basket, "Post\nLocation: " + server.locations.get(1).name()
                + "\nAddress: Kashan, Bagh St\nShipment: free\n");
        // Free shipment is sent as 0.
        assertEquals(List.of(0, 3, 1, 0), List.of(order.shipmentKind, order.postal, order.location, order.shipment));
    }

    @Test
    public void checkoutWithPickupAtABranch() {
        signIn(M2);
        ViewBasket basket = open(ViewBasket.class);
        click(basket, R.id.btn_end_basket);
        // Kind 1 is branch pickup: branch row 1 is branch 2, and the shipment is 0.
        click(basket, R.id.btn_shipment_kind1);
        click(basket, R.id.btn_branch);
        pick(basket, 1);
        ShopServer.Order order = submit(basket, "Branch " + server.branches.get(2).name() + "\n");
        assertEquals(List.of(1, 2, 0), List.of(order.shipmentKind, order.branch, order.shipment));
    }

    @Test
    public void ordersListShowsNewestFirstWithGoodsAndStatusAndOpensOne() {
        signIn(M1);
        ListBasket orders = open(ListBasket.class);
        // Rows come newest first, so 1001 is row 0 and 1000 is row 1; the name field joins the
        // order's goods with newlines.
        View first = item(orders, R.id.listview, 0), second = item(orders, R.id.listview, 1);
        assertEquals("Order number: 1001", txt(first, R.id.txt_des));
        assertEquals(server.goods.get(101).name + "\n" + server.goods.get(102).name, txt(first, R.id.txt_name));
        assertEquals(app().getString(R.string.new_status0), txt(first, R.id.txt_value));
        assertEquals("Order number: 1000", txt(second, R.id.txt_des));
        assertEquals(app().getString(R.string.new_status2), txt(second, R.id.txt_value));
        assertFalse(shown(orders, R.id.lin_no_basket_list));
        ((ListView) orders.findViewById(R.id.listview)).performItemClick(first, 0, 0);
        assertEquals(1001, next(orders).getIntExtra("code", 0));
    }

    @Test
    public void ordersListClosedDuringItsSyncStillStoresTheOrders() throws Exception {
        signIn(M1);
        closeWhileWriting(ListBasket.class, new Intent(app(), ListBasket.class));
        // Four rows end up in the local basket table, counted with no filter.
        assertEquals(4, stored("basket", ""));
    }

    @Test
    public void ordersListWithNoneShowsTheEmptyPanel() {
        signIn(M2);
        ListBasket orders = open(ListBasket.class);
        // M2 has no orders, so the list is empty and the empty panel shows in its place.
        assertEquals(0, ((ListView) orders.findViewById(R.id.listview)).getCount());
        assertTrue(shown(orders, R.id.lin_no_basket_list));
    }

    /**
     * Opens one order's screen by its code extra, the same extra the list and checkout send.
     */
    static ViewBasket order(int code) {
        return open(ViewBasket.class, new Intent(app(), ViewBasket.class).putExtra("code", code));
    }

    @Test
    public void orderShowsItsStatusSumsAndTheButtonsItsStatusAllows() {
        synchronized (server) {
            server.orders.get(1001).codePrice = 5450;
        }
        signIn(M1);
        ViewBasket order = order(1001);
        assertEquals("Order number 1001: " + app().getString(R.string.new_status0), text(order, R.id.txt_des));
        // 531,450 is 9% of the 5,905,000 price shown below.
        assertEquals("Discount: 9%\nDiscount amount: 531,450" + MONI, text(order, R.id.txt_percent));
        assertEquals("Shipment: 250,000" + MONI, text(order, R.id.txt_shipment));
        assertEquals("Price: 5,905,000" + MONI, text(order, R.id.txt_sum));
        assertEquals("Sum: 6,681,000" + MONI, text(order, R.id.txt_sum_end));
        // Status 0 allows cancel, both payment routes and print, but not checkout again; status 2
        // on order 1000 leaves only print.
        for (int id : new int[] {R.id.btn_cancel_basket, R.id.btn_variz, R.id.btn_mellat_bank, R.id.btn_saman_bank, R.id.btn_print}) {
            assertTrue(shown(order, id));
        }
        assertFalse(shown(order, R.id.btn_end_basket));
        order = order(1000);
        assertEquals("Order number 1000: " + app().getString(R.string.new_status2), text(order, R.id.txt_des));
        for (int id : new int[] {R.id.btn_cancel_basket, R.id.btn_variz, R.id.btn_mellat_bank, R.id.btn_saman_bank, R.id.btn_end_basket}) {
            assertFalse(shown(order, id));
        }
        assertTrue(shown(order, R.id.btn_print));
    }

    @Test
    public void cancelPostsDeleteAndCloses() {
        signIn(M1);
        ViewBasket order = order(1001);
        click(order, R.id.btn_cancel_basket);
        synchronized (server) {
            // Cancel sets the server's status to 10 and closes the screen.
            assertEquals(10, server.orders.get(1001).status);
        }
        assertTrue(order.isFinishing());
    }

    @Test
    public void printLoadsTheOrdersPrintPage() {
        signIn(M1);
        ViewBasket order = order(1001);
        click(order, R.id.btn_print);
        assertTrue(shown(order, R.id.webview));
        // The print URL puts code before password_code; the bank URLs below use the reverse order.
        assertEquals(STORE + "print&code=1001&password_code=" + C.password_code,
                shadowOf((WebView) order.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void bankPagesReportCancelAndReopenTheOrderWhenPaid() {
        signIn(M1);
        ViewBasket order = order(1001);
        WebView web = order.findViewById(R.id.webview);
        click(order, R.id.btn_saman_bank);
        assertEquals(STORE + "do_saman&password_code=" + C.password_code + "&code=1001", shadowOf(web).getLastLoadedUrl());
        click(order, R.id.btn_mellat_bank);
        assertEquals(STORE + "do_mellat&password_code=" + C.password_code + "&code=1001", shadowOf(web).getLastLoadedUrl());
        assertTrue(shown(order, R.id.webview));
        // The screen watches the pages the web view loads: a result=cancel page shows bank_error,
        // hides the web view and keeps the screen open.
        web.loadUrl("https://www.store.example/basket?result=cancel&code=1001");
        idle(512);
        assertEquals(app().getString(R.string.bank_error), toast());
        assertFalse(shown(order, R.id.webview));
        assertFalse(order.isFinishing());
        // A result=ok page shows bank_done, reopens order 1001 and finishes this screen.
        web.loadUrl("https://www.store.example/basket?result=ok&code=1001");
        idle(512);
        assertEquals(app().getString(R.string.bank_done), toast());
        assertEquals(1001, next(order).getIntExtra("code", 0));
        assertTrue(order.isFinishing());
    }

    /**
     * Reads one payment-kind switch; the two switches act as a pair, with one on and the other
     * off.
     */
    static boolean on(ViewBasket order, int id) {
        return ((SwitchCompat) order.findViewById(id)).isChecked();
    }

    @Test
    public void paymentReportNeedsPriceAndDescriptionThenPostsVariz() {
        signIn(M1);
        ViewBasket order = order(1001);
        click(order, R.id.btn_variz);
        assertEquals("6686450", text(order, R.id.edittext_variz_price));
        set(order, R.id.edittext_variz_price, "");
        click(order, R.id.btn_variz_next);
        assertTrue(order.findViewById(R.id.edittext_variz_price).hasFocus());
        set(order, R.id.edittext_variz_price, "500000");
        click(order, R.id.btn_variz_next);
        assertTrue(order.findViewById(R.id.edittext_variz_des).hasFocus());
        assertFalse(shown(order, R.id.variz1));
        set(order, R.id.edittext_variz_des, "ref 42");
        // Tapping kind 1's row turns kind 1 on and kind 0 off, and each switch tap then flips the
        // pair. After three taps kind 1 is on again, which matches kind 1 in the posted payment.
        click(order, R.id.lin_variz_kind1);
        assertTrue(on(order, R.id.switch_variz_kind1) && !on(order, R.id.switch_variz_kind0));
        click(order, R.id.switch_variz_kind1);
        assertTrue(on(order, R.id.switch_variz_kind0) && !on(order, R.id.switch_variz_kind1));
        click(order, R.id.switch_variz_kind0);
        ((NumberPicker) order.findViewById(R.id.picker_variz2)).setValue(4);
        ((NumberPicker) order.findViewById(R.id.picker_variz1)).setValue(1);
        ((NumberPicker) order.findViewById(R.id.picker_variz0)).setValue(9);
        click(order, R.id.btn_variz_next);
        assertEquals("Payment report\n\nDate: 1403/02/10\nAccount: Account\nDescription: ref 42", text(order, R.id.variz1));
        // The second tap posts the payment and swaps the buttons: again shows and next hides.
        click(order, R.id.btn_variz_next);
        assertEquals(app().getString(R.string.variz_done), text(order, R.id.variz1));
        assertTrue(shown(order, R.id.btn_variz_again));
        assertFalse(shown(order, R.id.btn_variz_next));
        synchronized (server) {
            assertEquals(List.of(new ShopServer.Payment(1001, M1, 500000, "ref 42", 1, "1403/2/10")), server.payments);
        }
        // Again returns to the first step with the description cleared.
        click(order, R.id.btn_variz_again);
        assertTrue(shown(order, R.id.variz0));
        assertEquals("", text(order, R.id.edittext_variz_des));
    }
}
