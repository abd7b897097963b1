/*
 * Tests the barcode entry paths of ViewBasket: a PDA text field that is looked up after a delay,
 * the dm7 camera scanner, staff sign-in codes, QC codes, and clipboard paste on a long back press.
 * Screens open the way Main's drawer opens them. Sounds are caught through ShadowMediaPlayer's
 * create listener into players, so heard can return the ones played by a single action. Camera
 * tests first register a back camera and, where needed, grant the permission; scanner idles the
 * main looper until the scanner's own thread has opened the camera, and show feeds it a generated
 * QR frame.
 */
package com.normebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.core.CameraWrapper;
import stubs.ShopServer;

public class ScanTest extends AppTest {
    /**
     * Shared across tests; fromMain clears it and registers the listener that fills it.
     */
    static final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** ViewBasket as Main's drawer item opens it; sounds played from then on are kept. */
    static ViewBasket fromMain(int menu) {
        // Main is set up and its drawer item clicked only to capture the intent it sends; it is
        // destroyed before the basket screen opens.
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        click(main.get(), menu);
        Intent intent = next(main.get());
        main.destroy();
        // Clearing here keeps players created while Main ran out of heard's results.
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return open(ViewBasket.class, intent);
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The sounds played while the action ran. */
    static List<Integer> heard(Runnable action) {
        int before = players.size();
        action.run();
        // Players created before the action are skipped by index, so an action that plays nothing
        // gives an empty list; each entry is the raw resource the player was created from.
        return players.subList(before, players.size()).stream().map(ShadowMediaPlayer::getSourceResId).toList();
    }

    /** Types a code into the PDA's barcode field, which looks it up 512 ms later; gives the sounds it played. */
    static List<Integer> scan(Activity activity, String code) {
        return heard(() -> {
            type(activity, R.id.edittext_barcode, code);
            idle(512);
        });
    }

    /** Idles the main looper until what another thread posts makes done true. */
    static void await(BooleanSupplier done) {
        // Runs up to 400 rounds of a 25 ms poll, about 10 seconds in all; the final assertion
        // fails if the condition never held.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).poll(25);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The device's camera: facing back, orientation 0. */
    static void backCamera() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    /** The scanner in the activity's R.id.zxing frame, once dm7's thread has opened its camera. */
    static BarcodeScannerView scanner(Activity activity) {
        ViewGroup frame = activity.findViewById(R.id.zxing);
        // The frame's first child is the scanner, and its camera wrapper field is set only once
        // the camera has opened, so waiting on it keeps camera from reading null.
        await(() -> frame.getChildCount() > 0 && ReflectionHelpers.getField(frame.getChildAt(0), "mCameraWrapper") != null);
        return (BarcodeScannerView) frame.getChildAt(0);
    }

    static Camera camera(BarcodeScannerView scanner) {
        return ((CameraWrapper) ReflectionHelpers.getField(scanner, "mCameraWrapper")).mCamera;
    }

    /** The surface's part, which Robolectric never plays: surfaceChanged starts the preview. */
    static void surfaceReady(BarcodeScannerView scanner) {
        ((CameraPreview) ReflectionHelpers.getField(scanner, "mPreview")).showCameraPreview();
    }

    /** One NV21 frame of the camera with a QR code of text inside the scanner's framing rect. */
    static void show(BarcodeScannerView scanner, String text) throws Exception {
        Camera camera = camera(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        Rect rect = scanner.getFramingRectInPreview(size.width, size.height);
        int side = Math.min(rect.width(), rect.height());
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 is a full-size luma plane followed by a half-size chroma plane: a 640x480 preview
        // needs 307,200 + 153,600 = 460,800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Chroma of 128 carries no colour; the luma plane is then set to 255, plain white.
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Dark QR modules become black luma pixels, shifted by the framing rect so they
                // fall inside the area the scanner decodes.
                if (qr.get(x, y)) frame[(rect.top + y) * size.width + rect.left + x] = 0;
            }
        }
        // Hands the frame to the preview callback the scanner registered; idle then runs whatever
        // the decode posts to the main thread.
        shadowOf(camera).invokePreviewCallback(frame);
        idle();
    }

    static ShopServer.Row lastRow(ShopServer server) {
        synchronized (server) {
            // The row with the highest key is taken as the one just added.
            return server.rows.get(server.rows.keySet().stream().max(Integer::compare).get());
        }
    }

    @Test
    public void pdaShowsATypedGoodAddsItsQuantityAndCancels() {
        signIn("09120000001");
        ViewBasket pda = fromMain(R.id.menu_pda);
        scan(pda, "101");
        assertEquals("پارچه مخمل سلطنتی", text(pda, R.id.txt_pda_add_basket));
        assertTrue(shown(pda, R.id.edittext_pda_add_basket));
        type(pda, R.id.edittext_pda_add_basket, "2");
        click(pda, R.id.btn_pda_add_basket);
        ShopServer.Row row = lastRow(server);
        // A basket row holds the owner, the good, the quantity as a double, and order code 0.
        assertEquals(List.of("09120000001", 101, 2.0, 0), List.of(row.owner, row.good, row.dcount, row.code));
        assertEquals(app().getString(R.string.basket_added), BasketTest.toast());
        assertEquals("1", text(pda, R.id.txt_basket_count));
        assertFalse(shown(pda, R.id.txt_pda_add_basket));

        // Cancel clears the typed code and puts focus back on the field, so the next scan lands
        // there.
        scan(pda, "102");
        click(pda, R.id.btn_pda_cancel);
        assertFalse(shown(pda, R.id.edittext_pda_add_basket));
        assertEquals("", text(pda, R.id.edittext_barcode));
        assertTrue(pda.findViewById(R.id.edittext_barcode).isFocused());
    }

    @Test
    public void cameraScansAGoodAddsItsQuantityResumesAndStopsWhenIdle() throws Exception {
        backCamera();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        signIn("09120000001");
        ViewBasket camera = fromMain(R.id.menu_barcode);
        idle(512);
        BarcodeScannerView scanner = scanner(camera);
        assertTrue(shown(camera, R.id.lin_zxing));
        surfaceReady(scanner);
        show(scanner, "101");
        assertEquals("پارچه مخمل سلطنتی", text(camera, R.id.txt_zxing));
        assertTrue(shown(camera, R.id.edittext_zxing));
        type(camera, R.id.edittext_zxing, "2");
        // After the add, the name line hides and the scanner accepts the next code, as the 102
        // scan shows.
        click(camera, R.id.btn_zxing);
        ShopServer.Row row = lastRow(server);
        assertEquals(List.of(101, 2.0), List.of(row.good, row.dcount));
        assertFalse(shown(camera, R.id.txt_zxing));

        show(scanner, "102");
        assertEquals("پارچه کتان راه‌راه", text(camera, R.id.txt_zxing));
        // The device is read before the long idle so the same camera object can be checked as
        // released afterwards.
        Camera device = camera(scanner);
        idle(601 * 1024);
        // With no further scan, the long idle hides the camera panel and releases the camera.
        assertFalse(shown(camera, R.id.lin_zxing));
        assertTrue(shadowOf(device).isReleased());
    }

    @Test
    public void cameraAsksForThePermissionOpensOnceGrantedAndIsReleasedWhenTheScreenCloses() {
        backCamera();
        ActivityController<ViewBasket> screen = start(ViewBasket.class, new Intent(app(), ViewBasket.class).putExtra("action", "barcode"));
        ViewBasket camera = screen.get();
        idle(512);
        // Without the permission, the screen asks for CAMERA alone and keeps the panel hidden.
        assertEquals(List.of(Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(camera).getLastRequestedPermission().requestedPermissions));
        assertFalse(shown(camera, R.id.lin_zxing));
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric doesn't answer the request, so the grant and the result callback, with
        // request code 0, are supplied here.
        camera.onRequestPermissionsResult(0, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Camera device = camera(scanner(camera));
        assertTrue(shown(camera, R.id.lin_zxing));
        // Destroying the screen releases the camera.
        screen.destroy();
        assertTrue(shadowOf(device).isReleased());
    }

    @Test
    public void staffCodeSignsInAndAWrongPasswordIsRefused() {
        ViewBasket pda = fromMain(R.id.menu_pda);
        // A staff code carries a mobile number and a password after the prefix, separated by ~~; a
        // wrong password shows invalid_user and keeps the screen open.
        scan(pda, "normebex_user-09120000002~~wrong");
        assertEquals(app().getString(R.string.invalid_user), BasketTest.toast());
        assertFalse(pda.isFinishing());

        // With the right password and a trailing visitor code, the mobile is saved, the server's
        // session and user are updated, and C.name and C.moni take the server's values.
        scan(pda, "normebex_user-09120000002~~secret~~V7");
        assertEquals("09120000002", app().getSharedPreferences("setting", Context.MODE_PRIVATE).getString("mobile", ""));
        synchronized (server) {
            assertEquals("09120000002", server.sessions.get(C.password_code).mobile);
            assertEquals("V7", server.users.get("09120000002").visitorCode);
        }
        assertEquals(List.of("Sara Test", "تومان"), List.of(C.name, C.moni));
        Intent basket = next(pda);
        assertEquals(ViewBasket.class.getName(), basket.getComponent().getClassName());
        assertEquals(null, basket.getStringExtra("action"));
        assertTrue(pda.isFinishing());
    }

    @Test
    public void qcCodesPostTheirStatusAndShowTheGoodsDetail() {
        ViewBasket pda = fromMain(R.id.menu_pda);
        // A QC barcode plays done and shows the item's detail with Checked 1.
        assertEquals(List.of(R.raw.done), scan(pda, "NBX101000000000000001"));
        String detail = "Barcode: NBX101000000000000001\nSerial: 101000001\nName: پارچه مخمل سلطنتی - رول ۱\nChecked: ";
        assertEquals(detail + 1, text(pda, R.id.txt_good_detail));
        assertTrue(shown(pda, R.id.lin_good_detail));

        // Entering the same item's serial in the second field plays repeated and leaves Checked at
        // 1; a different serial shows that item with Checked 2.
        assertEquals(List.of(R.raw.repeated), heard(() -> {
            type(pda, R.id.edittext_barcode_second, "101000001");
            click(pda, R.id.btn_add_scan);
        }));
        assertEquals(detail + 1, text(pda, R.id.txt_good_detail));

        type(pda, R.id.edittext_barcode_second, "102000002");
        click(pda, R.id.btn_add_scan);
        assertEquals("Barcode: NBX102000000000000002\nSerial: 102000002\nName: پارچه کتان راه‌راه - رول ۲\nChecked: 2",
                text(pda, R.id.txt_good_detail));

        // An unknown QC code plays beep and shows the no_barcode toast.
        assertEquals(List.of(R.raw.beep), scan(pda, "NBX999000000000000009"));
        assertEquals(app().getString(R.string.no_barcode), BasketTest.toast());
        synchronized (server) {
            assertTrue(server.qc.get("NBX101000000000000001").scanned);
        }
    }

    @Test
    public void longBackPastesTheClipboardIntoTheBarcodeField() {
        signIn("09120000001");
        ViewBasket pda = fromMain(R.id.menu_pda);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("code", "103"));
        // A plain down press of back followed by a long-press down pastes the clipboard instead of
        // closing the screen.
        pda.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        pda.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        assertEquals("103", text(pda, R.id.edittext_barcode));
        // The pasted code is looked up after the same 512 ms delay as a typed one.
        idle(512);
        assertEquals("Linen Curtain", text(pda, R.id.txt_pda_add_basket));
        assertFalse(pda.isFinishing());
    }
}
