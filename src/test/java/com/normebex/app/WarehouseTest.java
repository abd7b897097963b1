/*
 * Drives the PDA screen through its scan modes, where a mode code such as cutter-1, device-2,
 * driver-7, examin-3, allow_shipment_scan or allow_tadbir sets who or what the following item
 * scans apply to. Each test checks the raw sound resources that scan reports, the text or page the
 * screen shows, and the state the stub shop server ends up with. Every test first signs in and
 * opens the PDA from the main menu. Server state is read inside synchronized (server), the lock
 * the server's request handler holds while it changes that state.
 */
package com.normebex.app;

import static com.normebex.app.ScanTest.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.Map;

import stubs.ShopServer;

/** Warehouse codes typed (or wedge-scanned) into the PDA's barcode field. */
public class WarehouseTest extends AppTest {
    private ViewBasket pda;

    @Before
    public void openPda() {
        signIn("09120000001");
        pda = ScanTest.fromMain(R.id.menu_pda);
    }

    private String page() {
        // Fails unless the web view is on screen; the URL is the last one Robolectric recorded as
        // loaded into it.
        assertTrue(shown(pda, R.id.webview));
        return shadowOf((WebView) pda.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void cutterCutsRowsAndDeviceTakesAnOrderOnceAllIsCut() {
        List<Integer> beep = List.of(R.raw.beep);
        assertEquals(beep, scan(pda, "cutter-1"));
        assertEquals(List.of(R.raw.done), scan(pda, "normebex_basket_index-501"));
        assertEquals(List.of(R.raw.repeated), scan(pda, "normebex_basket_index-501"));
        // no_stack is the server's reply when the row is not in a placed, uncancelled order, or
        // when no roll of its good is long enough to cut it.
        assertEquals(List.of(R.raw.no_stack), scan(pda, "normebex_basket_index-505"));
        assertEquals(beep, scan(pda, "device-2"));
        // Order 1001 still has row 502 uncut and not a sample, so set_device answers no_cutter and
        // records nothing; the same scan succeeds once cutter 2 has cut 502.
        assertEquals(List.of(R.raw.no_cutter), scan(pda, "tadbir-1001"));
        assertEquals(beep, scan(pda, "cutter-2"));
        // The text after the comma is dropped: the cutter map below ends up keyed by 502.
        assertEquals(List.of(R.raw.done), scan(pda, "normebex_basket_index-502,1"));
        assertEquals(beep, scan(pda, "device-2"));
        assertEquals(List.of(R.raw.done), scan(pda, "tadbir-1001"));
        synchronized (server) {
            assertEquals(Map.of(501, 1, 502, 2), server.cutterOf);
            assertEquals(Map.of(1001, 2), server.deviceOf);
        }
    }

    @Test
    public void driverTakesARowOrAWholeOrder() {
        assertEquals(List.of(R.raw.beep), scan(pda, "driver-7"));
        assertEquals(List.of(R.raw.done), scan(pda, "normebex_basket_index-501"));
        // An order code makes the server give every row of order 1000 to the driver; the map below
        // shows that is row 504 alone. Repeating it answers repeated because all of its rows
        // already have a driver.
        assertEquals(List.of(R.raw.done), scan(pda, "normebex_basket_code-1000"));
        assertEquals(List.of(R.raw.repeated), scan(pda, "normebex_basket_code-1000"));
        synchronized (server) {
            assertEquals(Map.of(501, 7, 504, 7), server.driverOf);
        }
    }

    @Test
    public void examinAndShipmentScanListRollsAndCheckThem() {
        assertEquals(List.of(R.raw.beep), scan(pda, "examin-3"));
        assertEquals(List.of(R.raw.ok), scan(pda, "normebex_basket_index-501"));
        assertEquals("501: پارچه مخمل سلطنتی (1001) - not_cut", text(pda, R.id.txt_check));
        assertEquals(List.of(R.raw.repeated), scan(pda, "normebex_basket_index-501"));
        assertEquals("1 rolls", text(pda, R.id.txt_check));
        assertEquals(List.of(R.raw.ok), scan(pda, "normebex_basket_index-502"));
        // After allow_shipment_scan the checked list starts over and is sent with examin index 0,
        // as the third ShipmentCheck shows.
        assertEquals(List.of(R.raw.beep), scan(pda, "allow_shipment_scan"));
        synchronized (server) {
            // Status 10 is the server's cancelled status, so row 504 of order 1000 now reads
            // canceled.
            server.orders.get(1000).status = 10;
        }
        assertEquals(List.of(R.raw.canceled), scan(pda, "normebex_basket_index-504"));
        assertEquals("504: قیچی پارچه (1000) - canceled", text(pda, R.id.txt_check));
        synchronized (server) {
            // Each scan sends the whole list gathered so far, which the server splits on '~':
            // first 501, then 501 and 502. The repeated 501 sent no request, so there are three
            // checks for four scans.
            assertEquals(List.of(new ShopServer.ShipmentCheck(3, List.of("501"), "501: پارچه مخمل سلطنتی (1001) - not_cut"),
                    new ShopServer.ShipmentCheck(3, List.of("501", "502"), "501: پارچه مخمل سلطنتی (1001) - not_cut\n502: پارچه کتان راه‌راه (1001) - not_cut"),
                    new ShopServer.ShipmentCheck(0, List.of("504"), "504: قیچی پارچه (1000) - canceled")), server.shipmentChecks);
        }
    }

    @Test
    public void withoutAModeCodesOpenPrintPagesAndTadbirModeListsOrders() {
        assertEquals(List.of(), scan(pda, "normebex_basket_index-501"));
        // With no mode set, a row code plays no sound and loads the print page in the web view,
        // carrying the signed-in mobile as driver_mobile.
        assertEquals("https://www.store.example/basket?action=print&normebex_basket_index=501&source=admin&driver_mobile=09120000001", page());
        scan(pda, "tadbir-1000");
        assertEquals("https://www.store.example/basket?action=print&code=1000&source=admin", page());
        scan(pda, "normebex_basket_code-1001");
        // An order code scanned as normebex_basket_code opens the print page in an outside browser
        // instead of the web view.
        Intent browser = next(pda);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.store.example/basket?action=print&code=1001&source=admin", browser.getDataString());

        assertEquals(List.of(R.raw.beep), scan(pda, "allow_tadbir"));
        assertEquals(List.of(R.raw.done), scan(pda, "tadbir-1001"));
        synchronized (server) {
            // tadbirList is a set, and a set never equals a List. Copying it into a list keeps its
            // insertion order and lets it equal List.of.
            assertEquals(List.of(1001), List.copyOf(server.tadbirList));
        }
    }
}
