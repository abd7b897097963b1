/*
 * Tests Begin, where a good's code is typed or scanned, looked up on a background thread, and then
 * added to the storefront basket by loading a basket URL in the web view. @Before starts Begin
 * through its controller and keeps the controller so a test can destroy the screen later. lookUp
 * wraps each step that triggers a lookup: it joins the threads the step started, then runs the
 * looper. The camera and scanner helpers come from ScanTest.
 */
package com.normebex.app;

import static com.normebex.app.ScanTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Set;

import me.dm7.barcodescanner.core.BarcodeScannerView;

/** Begin, the kiosk's start screen: the storefront in a web view and a panel for a good's code. */
public class KioskTest extends AppTest {
    /**
     * The controller is kept so that scannerCameraIsReleasedWhenTheScreenCloses can destroy the
     * screen.
     */
    private ActivityController<Begin> screen;
    private Begin begin;
    private WebView web;

    @Before
    public void openBegin() {
        screen = start(Begin.class, new Intent(app(), Begin.class));
        begin = screen.get();
        web = begin.findViewById(R.id.webview);
    }

    /** Runs the action and waits for the lookup thread it starts to answer. */
    private void lookUp(ThrowingRunnable action) throws Throwable {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        action.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only threads started during the action that carry a default "Thread-" name are
            // joined, each for up to ten seconds.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) thread.join(10_000);
        }
        idle();
    }

    @Test
    public void typedGoodIsAddedThroughTheStorefrontsBasketUrl() throws Throwable {
        // Begin loads the storefront page when it starts.
        assertEquals("https://www.storefront.example", shadowOf(web).getLastLoadedUrl());
        click(begin, R.id.lin_showroom_button);
        // The showroom button opens the panel without the scanner view.
        assertTrue(shown(begin, R.id.lin_zxing));
        assertFalse(shown(begin, R.id.zxing));
        idle(500);
        // After 500 ms the code field has focus, ready for typing.
        assertTrue(begin.findViewById(R.id.edittext_good_index).isFocused());
        EditText code = begin.findViewById(R.id.edittext_good_index);
        lookUp(() -> {
            // Keys are appended one at a time, as a user types them. The idle(500) inside the
            // action lets the lookup start before lookUp joins the threads.
            for (String key : new String[] {"1", "0", "1"}) code.append(key);
            idle(500);
        });
        // The answer shows the name, then the price and a number after the dash.
        assertEquals("پارچه مخمل سلطنتی\n1,250,000 تومان - 42.5", text(begin, R.id.txt_zxing));
        // Once a good is found, the panel asks for an amount and hides the code field.
        assertTrue(shown(begin, R.id.edittext_zxing));
        assertFalse(shown(begin, R.id.edittext_good_index));
        type(begin, R.id.edittext_zxing, "3");
        click(begin, R.id.btn_zxing);
        // The amount and code go into the basket URL as dcount=3 and good_index=101, after which
        // the panel returns to code entry.
        assertEquals("https://www.storefront.example/basket?redirect=true&dcount=3&good_index=101", shadowOf(web).getLastLoadedUrl());
        assertFalse(shown(begin, R.id.txt_zxing));
        assertTrue(shown(begin, R.id.edittext_good_index));
        // With back history allowed, lin_back calls goBack on the web view exactly once.
        shadowOf(web).setCanGoBack(true);
        click(begin, R.id.lin_back);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    @Config(qualifiers = "w600dp-h1000dp") // a kiosk's tablet; on the default phone the framing rect is 6 px tall
    public void cancelOrAnUnknownCodeResetsThePanelAndResumesTheCamera() throws Throwable {
        // A back camera and camera permission let the barcode button open the scanner.
        ScanTest.backCamera();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        click(begin, R.id.lin_barcode_button);
        BarcodeScannerView scanner = ScanTest.scanner(begin);
        assertTrue(shown(begin, R.id.zxing));
        ScanTest.surfaceReady(scanner);
        // An unknown code shows no result.
        lookUp(() -> ScanTest.show(scanner, "999"));
        assertFalse(shown(begin, R.id.txt_zxing));
        // Each new scan comes after idle(500), once the panel has reset.
        idle(500);
        lookUp(() -> ScanTest.show(scanner, "103"));
        assertEquals("Linen Curtain\n640,000 تومان - 0", text(begin, R.id.txt_zxing));
        // Cancel hides both the result and the add button.
        click(begin, R.id.btn_cancel);
        assertFalse(shown(begin, R.id.txt_zxing));
        assertFalse(shown(begin, R.id.btn_zxing));
        idle(500);
        lookUp(() -> ScanTest.show(scanner, "104"));
        assertEquals("پرده حریر\n408,000 تومان - 0", text(begin, R.id.txt_zxing));
        click(begin, R.id.btn_cancel);
        // After cancelling, a back press followed by 500 ms closes the panel.
        begin.onBackPressed();
        idle(500);
        assertFalse(shown(begin, R.id.lin_zxing));
    }

    @Test
    public void scannerCameraIsReleasedWhenTheScreenCloses() {
        ScanTest.backCamera();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        click(begin, R.id.lin_barcode_button);
        // The camera is taken from the scanner before destroy, so its release can be checked
        // afterwards.
        Camera device = ScanTest.camera(ScanTest.scanner(begin));
        screen.destroy();
        assertTrue(shadowOf(device).isReleased());
    }

    @Test
    public void pdaButtonOpensThePdaAndItsLongPressTheCamera() {
        click(begin, R.id.lin_pda_button);
        Intent pda = next(begin);
        // A plain click opens ViewBasket with action pda.
        assertEquals(ViewBasket.class.getName(), pda.getComponent().getClassName());
        assertEquals("pda", pda.getStringExtra("action"));
        // The long press is reported as handled, and it opens a screen with action barcode
        // instead.
        assertTrue(begin.findViewById(R.id.lin_pda_button).performLongClick());
        assertEquals("barcode", next(begin).getStringExtra("action"));
    }
}
