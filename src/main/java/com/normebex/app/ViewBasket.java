/*
 * Shows one basket from the local database, lets you edit, delete, cancel or check out its rows,
 * opens payment and print pages in a WebView, records a variz, and serves as a scanning station
 * fed by camera or typed text. onCreate starts BasketTask, whose result feeds showBasket; onClick
 * dispatches buttons by view id, and checkBarcode routes each scan by length, a local good lookup
 * or its dash-separated prefix. Mode barcodes set shared fields like driver_index and allow_tadbir
 * that steer later item scans, so the mode code must be scanned first. onDestroy nulls context,
 * which every delayed runnable and onPostExecute checks.
 */
package com.normebex.app;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;

import com.google.zxing.Result;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import okhttp3.FormBody;

/**
 * Everything here runs on the main thread except the doInBackground bodies of the inner AsyncTask
 * classes. Those inner classes read and write the activity's fields and views directly. The fields
 * below hold the latest task of each kind so that onDestroy can cancel it.
 */
public class ViewBasket extends AppCompatActivity {

    /**
     * Set to null in onDestroy after the tasks are cancelled. The repeating handler loops, delayed
     * runnables, media completion listeners, focus listeners and onPostExecute bodies all check
     * it, and they stop touching views once it is null.
     */
    private Context context = this;
    /**
     * Passed to C.showToast and ActivityCompat.requestPermissions, and to AddBasketTask next to
     * context.
     */
    private final Activity activity = this;

    /**
     * Opened in onCreate before any query runs. It is closed either in onDestroy or, if a
     * database-writing task is still running at that point, by the onCancelled of the last such
     * task (see dbInUse).
     */
    private TableMain db;

    /**
     * Only the quantity and comment edits in showBasket store their AddBasketTask here; the PDA
     * and camera add paths keep theirs in local variables.
     */
    private AddBasketTask add = null;
    /**
     * Each of these fields holds the most recently started task of its kind. Starting another task
     * of the same kind replaces the reference, so onDestroy cancels only the latest one.
     */
    private DeleteBasketTask delete = null;
    private CancelBasketTask cancel = null;
    private EndBasketTask end = null;
    private PostalTask postal = null;
    private SetCutterTask cutter = null;
    private CheckShipmentScanTask check_shipment_scan = null;
    private SetDeviceTask device = null;
    private SetTadbirListTask tadbir = null;
    private SigninTask signin = null;
    private SetDriverTask driver = null;
    /**
     * Started from onCreate; it redraws the basket for its captured code once it completes.
     */
    private BasketTask basket = null;
    private SetQCStatusTask qc = null;
    private VarizTask variz = null;

    /**
     * Created while the activity is constructed on the main thread, so every runnable posted to it
     * runs on the UI thread and may touch views. It carries the two repeating loops from onCreate
     * and every one-shot delay.
     */
    private final Handler handler = new Handler();

    /**
     * Basket code taken from the launching intent, or 0 when the extra is absent; showBasket
     * treats 0 as the open, editable basket. EndBasketTask overwrites it with the code the server
     * returns, and the step-6 Next button and the bank relaunches pass it on.
     */
    private int code;
    /**
     * kindex of the chosen Location row. It is set by the location list or, through kindex_second,
     * by picking a saved postal address. A value of 0 means none is chosen, which stops the
     * new-address submit.
     */
    private int location_index;
    /**
     * kindex of the chosen Postal row. PostalTask also writes it when a new address is saved, so
     * the summary step can look that address up.
     */
    private int postal_index;
    /**
     * 1-based position in C.state_arr, because each list row's kindex is its index + 1. A value of
     * 0 means no state is picked; btn_citi subtracts 1 to read the list.
     */
    private int state;
    /**
     * 1-based position in the chosen state's citi_arr. It is reset to 0 whenever a state is
     * picked, so a city from the previous state cannot carry over.
     */
    private int citi;
    /**
     * Most recent player created for a beep or voice cue. Each player is reset and released by its
     * own completion listener rather than through this field.
     */
    private MediaPlayer media;
    private int branch_index;
    /**
     * A value of 0 chooses delivery to a postal address, which runs steps 2 to 4 with location and
     * postal rows. A value of 1 chooses a branch, which runs step 1 and then step 4. It also
     * decides which summary lines are built.
     */
    private int shipment_kind;
    /**
     * Basket indexes scanned in shipment-scan or examin mode, joined with '~', for example
     * "101~102". Every mode barcode empties it, and CheckShipmentScanTask sends the whole string.
     */
    private String kindex_list = "";
    /**
     * cutter_index, device_index and driver_index come from the number after the dash in a cutter,
     * device or driver mode barcode. A nonzero value sends later tadbir or basket scans to the
     * matching task.
     */
    private int cutter_index = 0;
    private int device_index = 0;
    private int driver_index = 0;
    /**
     * Ticks of the 1024 ms idle loop since the last scan or camera start; at 600 the loop stops
     * the camera. startBarcode and each camera result reset it to 0.
     */
    private int pause_counter = 0;
    /**
     * Set by an examin barcode. A nonzero value puts basket-index scans into the same
     * accumulate-and-check path as allow_shipment_scan, and the value is sent with
     * CheckShipmentScanTask.
     */
    private int examin_index = 0;
    /**
     * Counts the "ok" replies from SetQCStatusTask during this activity instance; the count is
     * shown through the good_detail template.
     */
    private int qc_success_count = 0;
    private boolean is_barcode_scanned = false;
    /**
     * allow_shipment_scan and allow_tadbir are each switched on by their own mode barcode. Every
     * other mode barcode switches both off, so at most one of them is true at a time.
     */
    private boolean allow_shipment_scan = false;
    private boolean allow_tadbir = false;

    /**
     * Created lazily by startBarcode and set back to null when the idle loop stops the camera. The
     * resume calls made after a scan use it directly.
     */
    private ZXingScannerView zxing;

    // Called when the activity is first created.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The database is opened before setContentView and before any task starts, because
        // onResume, showBasket and the tasks all query it.
        db = new TableMain(context);
        db.open();

        Intent intent = getIntent();
        // A missing extra yields 0, which is the open basket.
        code = intent.getIntExtra("code", 0);
        String action = intent.getStringExtra("action");

        // Normalised to an empty string so the equals checks below never run on null. The
        // recognised values are the two bank actions, pda and barcode.
        if (action==null) action = "";

        setContentView(R.layout.view_basket);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Hidden buttons still respond to performClick. That is how the barcode action and the
        // permission result reach lin_barcode_button.
        findViewById(R.id.lin_barcode_button).setVisibility(View.GONE);
        findViewById(R.id.lin_pda_button).setVisibility(View.GONE);
        findViewById(R.id.lin_showroom_button).setVisibility(View.GONE);

        // When the screen is relaunched from the end-of-checkout bank buttons, this clicks the
        // matching bank button at once. That click clears cookies and loads the payment page, and
        // the URL-polling loop below then reacts to the result.
        if (action.equals("do_mellat")) findViewById(R.id.btn_mellat_bank).performClick();
        else {
            if (action.equals("do_saman")) findViewById(R.id.btn_saman_bank).performClick();
        }

        // The PDA and barcode actions skip the basket download. Without a network the download is
        // skipped too, and no basket rows are drawn.
        if (!action.equals("pda") && !action.equals("barcode")) {
            if (Func.isNetworkAvailable(context)) {
                basket = new BasketTask(code);
                basket.execute(0);
            }
        }

        WebView webview = findViewById(R.id.webview);
        // Keeps link navigation inside this WebView instead of leaving the app.
        webview.setWebViewClient(new HelloWebViewClient());

        // Polls the WebView's URL every 512 ms for the whole life of the activity. A URL
        // containing result=ok shows a toast, hides the view and relaunches this screen for the
        // same code so the basket is read again. A URL containing result=cancel shows a toast and
        // hides the view. The loop ends only when context becomes null.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (context==null) return;

                WebView webview = findViewById(R.id.webview);

                String url = webview.getUrl();

                if (url!=null) {
                    if (url.contains("result=ok")) {
                        C.showToast(activity, getString(R.string.bank_done));

                        webview.setVisibility(View.GONE);

                        // The relaunch builds the screen from scratch, so its BasketTask downloads
                        // the basket again, now with the new status.
                        Intent intent = new Intent(context, ViewBasket.class);
                        intent.putExtra("code", code);
                        startActivity(intent);
                        finish();
                    }
                    else {
                        if (url.contains("result=cancel")) {
                            C.showToast(activity, getString(R.string.bank_error));

                            webview.loadUrl("");
                            webview.setVisibility(View.GONE);
                        }
                    }
                }

                handler.postDelayed(this, 512);
            }
        });

        // Idle watchdog for the camera. Every 1024 ms it increments pause_counter, and once the
        // counter reaches 600 (about 600 × 1.024 ≈ 614 s without a scan) it hides the scanner,
        // stops the camera and drops the view. The counter then stays at 600 until startBarcode or
        // a scan resets it, and while zxing is null the check does nothing.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (context==null) return;

                if (pause_counter==600) {
                    if (zxing!=null) {
                        Log.d("msg", "pause camera");

                        findViewById(R.id.lin_zxing).setVisibility(View.GONE);

                        zxing.stopCamera();
                        // Dropping the reference makes the next startBarcode build and start a new
                        // scanner view instead of resuming the stopped one.
                        zxing = null;
                    }
                }
                else pause_counter++;

                handler.postDelayed(this, 1024);
            }
        });

        // Clears the search text when the field loses focus, so the next list opens with an empty
        // filter.
        findViewById(R.id.edittext_end_basket_search).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) ((EditText)v).setText("");
            }
        });

        EditText edittext = findViewById(R.id.edittext_end_basket_search);

        edittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Passes the typed text through Func.convertPersianToEnglishDigits before matching
                // it against row names.
                String str = Func.convertPersianToEnglishDigits(charSequence.toString());

                ListView listview = findViewById(R.id.listview_end_basket);

                RowAdapter adapter = (RowAdapter)listview.getAdapter();

                // With more than two characters, the list scrolls to the first row whose name
                // contains the text and the search stops there; otherwise the list jumps back to
                // the top. For example, "ab" selects row 0, while "abc" selects the first row
                // containing "abc". When nothing matches, the selection stays where it was.
                if (str.length() > 2) {
                    for (int i3 = 0; i3 < adapter.arr.size(); i3++) {
                        if (adapter.arr.get(i3).name.contains(str)) {
                            ((ListView)findViewById(R.id.listview_end_basket)).setSelection(i3);
                            break;
                        }
                    }
                }
                else ((ListView)findViewById(R.id.listview_end_basket)).setSelection(0);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        edittext = findViewById(R.id.edittext_barcode);

        edittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit schedules a btn_add_scan click 512 ms later. A scanner that types a
                // code character by character posts one click per character. Provided the whole
                // code arrives within 512 ms of its first character, the first click to run reads
                // the complete code and clears both fields. The later clicks, plus the one caused
                // by that clearing, find empty text and return at the length check in onClick.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (context==null) return;

                        findViewById(R.id.btn_add_scan).performClick();
                    }
                }, 512);
            }
        });

        edittext = findViewById(R.id.edittext_pda_add_basket);

        edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The IME Go action presses the add button. Returning true consumes every editor
                // action, including those other than Go.
                if (actionId == EditorInfo.IME_ACTION_GO) findViewById(R.id.btn_pda_add_basket).performClick();

                return true;
            }
        });

        edittext = findViewById(R.id.edittext_zxing);

        edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The same Go-key shortcut, for the quantity prompt shown under the camera view.
                if (actionId == EditorInfo.IME_ACTION_GO) findViewById(R.id.btn_zxing).performClick();

                return true;
            }
        });

        // Applies the app typeface to the view group that Func.getParentView returns for
        // imageview_arm.
        ViewGroup child = Func.getParentView(findViewById(R.id.imageview_arm));
        Func.applyTypeface(child, Func.getTypeface(context));

        // Day and month are offsets (the code adds 1), the year an offset from 1399 up to this year.
        ((NumberPicker) findViewById(R.id.picker_variz0)).setMaxValue(30);
        ((NumberPicker) findViewById(R.id.picker_variz1)).setMaxValue(11);
        ((NumberPicker) findViewById(R.id.picker_variz2)).setMaxValue(Calendar.getInstance().get(Calendar.YEAR) - 621 - 1399);

        // PDA mode shows the PDA panel and puts focus in the barcode field, so typed or scanned
        // text starts the scan path through that field's TextWatcher.
        if (action.equals("pda")) {
            findViewById(R.id.lin_pda).setVisibility(View.VISIBLE);
            findViewById(R.id.edittext_barcode).requestFocus();
        }
        else {
            if (action.equals("barcode")) {
                Log.d("msg", "start barcode");

                // Barcode mode clicks the camera button 512 ms later. This goes through the same
                // permission check as a manual tap.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (context==null) return;

                        findViewById(R.id.lin_barcode_button).performClick();
                    }
                }, 512);
            }
        }
    }

    /**
     * Returning false makes the WebView load each requested URL itself instead of handing it to
     * another app. The bank button path swaps in a plain WebViewClient, whose default does the
     * same.
     */
    private static class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    }

    /**
     * Cancels every task still referenced and stops the camera. It then closes the database unless
     * a writing task will close it, and marks the activity as gone by clearing context.
     */
    @Override
    public void onDestroy() {
        if (delete!=null) delete.cancel(true);
        if (cancel!=null) cancel.cancel(true);
        if (postal!=null) postal.cancel(true);
        if (basket!=null) basket.cancel(true);
        if (add!=null) add.cancel(true);
        if (end!=null) end.cancel(true);
        if (check_shipment_scan!=null) check_shipment_scan.cancel(true);
        if (cutter!=null) cutter.cancel(true);
        if (tadbir!=null) tadbir.cancel(true);
        if (driver!=null) driver.cancel(true);
        if (variz!=null) variz.cancel(true);
        if (device!=null) device.cancel(true);
        if (signin!=null) signin.cancel(true);
        if (qc!=null) qc.cancel(true);
        if (zxing!=null) zxing.stopCamera();

        // A task that has not finished with the database closes it in onCancelled, the last of them.
        if (!dbInUse(null)) db.close();

        // From here on, every pending handler runnable, focus listener, media listener and
        // onPostExecute returns before touching views.
        context = null;

        super.onDestroy();
    }

    // Whether a task other than skip may still write to the database.
    private boolean dbInUse(AsyncTask<?, ?, ?> skip) {
        // A task's status turns FINISHED only after its onPostExecute or onCancelled returns, so a
        // task calling this would count itself as running; skip excludes it. For example, with
        // basket and delete both running at destroy, onDestroy leaves the database open. The first
        // onCancelled still sees the other task running, and the second sees the first FINISHED
        // and closes the database. Only these six tasks are checked, and null ones are ignored.
        for (AsyncTask<?, ?, ?> task : new AsyncTask<?, ?, ?>[] {basket, delete, cancel, end, postal, signin}) {
            if (task != null && task != skip && task.getStatus() != AsyncTask.Status.FINISHED) return true;
        }

        return false;
    }

    /**
     * Refreshes the badge from local rows with status '0' each time the screen comes to the front,
     * before BasketTask has finished; the task updates the badge again afterwards.
     */
    @Override
    public void onResume() {
        int count = db.takeCount("basket", "where (status='0')");

        TextView view = findViewById(R.id.txt_basket_count);
        view.setText(String.valueOf(count));

        // Applies the pull_in/pull_out transition whenever this screen returns to the foreground.
        overridePendingTransition(R.anim.pull_in, R.anim.pull_out);

        super.onResume();
    }

    /**
     * A long press on Back pastes the clipboard text into the barcode field, whose TextWatcher
     * then runs the scan path 512 ms later. Other keys fall through to the default handling.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);

            EditText edittext = findViewById(R.id.edittext_barcode);
            edittext.setText(clipboard.getText());

            return true;
        }

        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 0 is the one used for the camera permission in onClick. The scanner starts
        // only when the first result is a grant; a denial does nothing.
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) startBarcode();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Click handler for the screen's buttons. It is a chain of independent ifs keyed on the view
     * id, and a few branches return early. The performClick calls elsewhere in this class also
     * arrive here.
     */
    public void onClick(View view) {
        if (view.getId()==R.id.lin_back) onBackPressed();

        // Puts a fixed code into the barcode field; the field's TextWatcher then feeds it to the
        // scan path.
        if (view.getId()==R.id.txt_check) {
            final EditText edittext = findViewById(R.id.edittext_barcode);
            edittext.setText("5084");
        }

        // A value in the second field wins over the first and marks the scan as QC. For example,
        // with "12345" in the first field and a 9-character value in the second, that value is
        // checked with is_qc true, and its length of 9 sends it to SetQCStatusTask.
        if (view.getId() == R.id.btn_add_scan) {
            final EditText edittext_barcode = findViewById(R.id.edittext_barcode);
            final EditText edittext_barcode_second = findViewById(R.id.edittext_barcode_second);

            String text = edittext_barcode.getText().toString();
            boolean is_qc = false;

            String str = edittext_barcode_second.getText().toString();

            if (str.length() > 0) {
                text = str;
                is_qc = true;
            }

            // When both fields are empty, nothing is checked and nothing is cleared. This is also
            // where the extra delayed clicks from the TextWatcher end.
            if (text.length()==0) return;

            checkBarcode(text, is_qc);

            // Clearing the fields fires the TextWatcher again; its delayed click finds empty text
            // and stops at the length check above.
            edittext_barcode.setText("");
            edittext_barcode_second.setText("");

            edittext_barcode.requestFocus();
        }

        // Sends the whole kindex_list again with the current examin_index. checkBarcode also
        // triggers this after each new basket index.
        if (view.getId() == R.id.btn_check) {
            if (Func.isNetworkAvailable(context)) {
                check_shipment_scan = new CheckShipmentScanTask(kindex_list, examin_index);
                check_shipment_scan.execute(0);
            }
            else C.showToast(activity, getString(R.string.no_internet));
        }

        // Camera access is checked first. Without it, the permission request's result arrives in
        // onRequestPermissionsResult with code 0.
        if (view.getId()==R.id.lin_barcode_button) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED)
                startBarcode();
            else
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 0);
        }

        // The navigation buttons start the bookmark list, the search list, a fresh ViewBasket with
        // no code (the open basket) and the main screen. None of them finishes this screen.
        if (view.getId()==R.id.lin_bookmark) {
            Intent intent = new Intent(context, ListGood.class);
            intent.putExtra("bookmark", "1");
            startActivity(intent);
        }

        if (view.getId()==R.id.lin_search) {
            Intent intent = new Intent(context, ListGood.class);
            intent.putExtra("action", "search");
            startActivity(intent);
        }

        if (view.getId()==R.id.lin_basket) {
            Intent intent = new Intent(context, ViewBasket.class);
            startActivity(intent);
        }

        if (view.getId()==R.id.lin_home) {
            Intent intent = new Intent(context, Main.class);
            startActivity(intent);
        }

        // Posts the cancel request for this basket; the task closes the screen on success.
        if (view.getId() == R.id.btn_cancel_basket) {
            if (Func.isNetworkAvailable(context)) {
                cancel = new CancelBasketTask(code);
                cancel.execute(0);
            }
            else C.showToast(activity, getString(R.string.no_internet));
        }

        // Opens the checkout overlay. Its panels end_basket0 to end_basket6 are then stepped
        // through by the shipment-kind buttons and btn_end_basket_next.
        if (view.getId() == R.id.btn_end_basket) findViewById(R.id.lin_end_basket).setVisibility(View.VISIBLE);

        // Both bank buttons clear every cookie, enable JavaScript and load the payment page for
        // this basket code with C.password_code. The 512 ms polling loop from onCreate watches the
        // loaded URL for the result.
        if (view.getId()==R.id.btn_mellat_bank || view.getId()==R.id.btn_saman_bank) {
            CookieSyncManager cookieSyncMgr = CookieSyncManager.createInstance(context);

            cookieSyncMgr.startSync();

            CookieManager cookieManager = CookieManager.getInstance();

            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();

            cookieSyncMgr.stopSync();
            cookieSyncMgr.sync();

            String action = "do_mellat";

            if (view.getId()==R.id.btn_saman_bank) action = "do_saman";

            WebView webview = findViewById(R.id.webview);
            webview.getSettings().setJavaScriptEnabled(true);
            webview.setWebViewClient(new WebViewClient());

            // The URL carries the chosen action, C.password_code and the basket code as query
            // parameters.
            String url = "https://www.store.example/basket?action=" + action + "&password_code=" + C.password_code + "&code=" + code;

            webview.loadUrl(url);

            findViewById(R.id.webview).setVisibility(View.VISIBLE);
        }

        // Goes through onBackPressed, which only calls the default handling, so it acts like the
        // system Back key rather than stepping back inside the overlay.
        if (view.getId() == R.id.btn_end_basket_back) onBackPressed();

        // Relaunches this screen with the basket code and a bank action, then finishes the current
        // one. The new instance's onCreate clicks the matching bank button.
        if (view.getId()==R.id.btn_end_basket_mellat_bank || view.getId()==R.id.btn_end_basket_saman_bank) {
            String action = "do_mellat";

            if (view.getId()==R.id.btn_end_basket_saman_bank) action = "do_saman";

            Intent intent = new Intent(context, ViewBasket.class);
            intent.putExtra("code", code);
            intent.putExtra("action", action);
            startActivity(intent);

            finish();
        }

        // Fills the shared list with the states from C.state_arr, giving row i the kindex i + 1 so
        // that state stays 1-based. The list replaces the step panel until a row is picked. The
        // list's tag is 1 while it shows and 0 after a pick.
        if (view.getId() == R.id.btn_state) {
            RowAdapter adapter = new RowAdapter(context);

            for (int i = 0; i < C.state_arr.size(); i++) {
                Row row = new Row();
                row.name = C.state_arr.get(i).name;
                row.kindex = i + 1;

                adapter.arr.add(row);
            }

            ((ListView)findViewById(R.id.listview_end_basket)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Picking a state clears citi and resets the city button label. It then
                    // reveals the city button, so a city can only be chosen once a state is known.
                    state = adapter.arr.get(position).kindex;
                    citi = 0;

                    ((TextView)findViewById(R.id.btn_state)).setText(adapter.arr.get(position).name);
                    ((TextView)findViewById(R.id.btn_citi)).setText(R.string.citi);

                    (findViewById(R.id.btn_citi)).setVisibility(View.VISIBLE);

                    (findViewById(R.id.lin_end_basket_search)).setVisibility(View.GONE);
                    (findViewById(R.id.listview_end_basket)).setVisibility(View.GONE);
                    (findViewById(R.id.listview_end_basket)).setTag(0);
                    (findViewById(R.id.scroll_end_basket)).setVisibility(View.VISIBLE);
                    (findViewById(R.id.btn_end_basket_next)).setVisibility(View.VISIBLE);
                }
            });

            ((ListView)findViewById(R.id.listview_end_basket)).setAdapter(adapter);

            (findViewById(R.id.lin_end_basket_search)).setVisibility(View.VISIBLE);
            (findViewById(R.id.listview_end_basket)).setVisibility(View.VISIBLE);
            (findViewById(R.id.listview_end_basket)).setTag(1);
            (findViewById(R.id.scroll_end_basket)).setVisibility(View.GONE);
            (findViewById(R.id.btn_end_basket_next)).setVisibility(View.GONE);
        }

        if (view.getId() == R.id.btn_citi) {
            RowAdapter adapter = new RowAdapter(context);

            // state - 1 turns the 1-based state back into a list index. btn_citi only becomes
            // visible after a state is picked, so state is at least 1 here.
            State state_row = C.state_arr.get(state - 1);

            for (int i = 0; i < state_row.citi_arr.size(); i++) {
                Row row = new Row();
                row.name = state_row.citi_arr.get(i);
                row.kindex = i + 1;

                adapter.arr.add(row);
            }

            ((ListView)findViewById(R.id.listview_end_basket)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    citi = adapter.arr.get(position).kindex;

                    ((TextView)findViewById(R.id.btn_citi)).setText(adapter.arr.get(position).name);

                    (findViewById(R.id.lin_end_basket_search)).setVisibility(View.GONE);
                    (findViewById(R.id.listview_end_basket)).setVisibility(View.GONE);
                    (findViewById(R.id.listview_end_basket)).setTag(0);
                    (findViewById(R.id.scroll_end_basket)).setVisibility(View.VISIBLE);
                    (findViewById(R.id.btn_end_basket_next)).setVisibility(View.VISIBLE);
                }
            });

            ((ListView)findViewById(R.id.listview_end_basket)).setAdapter(adapter);

            (findViewById(R.id.lin_end_basket_search)).setVisibility(View.VISIBLE);
            (findViewById(R.id.listview_end_basket)).setVisibility(View.VISIBLE);
            (findViewById(R.id.listview_end_basket)).setTag(1);
            (findViewById(R.id.scroll_end_basket)).setVisibility(View.GONE);
            (findViewById(R.id.btn_end_basket_next)).setVisibility(View.GONE);
        }

        // Lists every local Location ordered by kindex. A nonzero price is formatted with English
        // digit grouping followed by C.moni, so 25000 becomes "25,000" and then C.moni. A price of
        // 0 shows the free label.
        if (view.getId() == R.id.btn_location) {
            String str = "order by kindex asc";

            List<Location> arr = db.searchLocation(str);

            RowAdapter adapter = new RowAdapter(context);

            for (int i = 0; i < arr.size(); i ++) {
                Row row = new Row();
                Location arr_row = arr.get(i);

                row.name = arr_row.name;

                if (arr_row.price != 0) row.value = NumberFormat.getInstance(Locale.ENGLISH).format(arr_row.price) + " " + C.moni;
                else row.value = getString(R.string.free);

                row.kindex = arr_row.kindex;

                adapter.arr.add(row);
            }

            ((ListView)findViewById(R.id.listview_end_basket)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    location_index = adapter.arr.get(position).kindex;

                    // Only the location with kindex 71 shows the postal-code field; any other
                    // choice hides it again.
                    if (location_index==71) (findViewById(R.id.edittext_postal_code)).setVisibility(View.VISIBLE);
                    else (findViewById(R.id.edittext_postal_code)).setVisibility(View.GONE);

                    // The button shows the location name with its price text in parentheses.
                    String str = adapter.arr.get(position).name + " (" + adapter.arr.get(position).value + ")";
                    ((TextView)findViewById(R.id.btn_location)).setText(str);

                    (findViewById(R.id.lin_end_basket_search)).setVisibility(View.GONE);
                    (findViewById(R.id.listview_end_basket)).setVisibility(View.GONE);
                    (findViewById(R.id.listview_end_basket)).setTag(0);
                    (findViewById(R.id.scroll_end_basket)).setVisibility(View.VISIBLE);
                    (findViewById(R.id.btn_end_basket_next)).setVisibility(View.VISIBLE);
                }
            });

            ((ListView)findViewById(R.id.listview_end_basket)).setAdapter(adapter);

            (findViewById(R.id.lin_end_basket_search)).setVisibility(View.VISIBLE);
            (findViewById(R.id.listview_end_basket)).setVisibility(View.VISIBLE);
            (findViewById(R.id.listview_end_basket)).setTag(1);
            (findViewById(R.id.scroll_end_basket)).setVisibility(View.GONE);
            (findViewById(R.id.btn_end_basket_next)).setVisibility(View.GONE);
        }

        // Lists the local branches. A pick stores branch_index and jumps from the branch step
        // (end_basket1) straight to end_basket4 with Next shown.
        if (view.getId() == R.id.btn_branch) {
            String str = "order by kindex asc";

            List<Branch> arr = db.searchBranch(str);

            RowAdapter adapter = new RowAdapter(context);

            for (int i = 0; i < arr.size(); i ++) {
                Row row = new Row();
                Branch arr_row = arr.get(i);
                row.name = arr_row.name;
                row.kindex = arr_row.kindex;

                adapter.arr.add(row);
            }

            ((ListView)findViewById(R.id.listview_end_basket)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    branch_index = adapter.arr.get(position).kindex;

                    ((TextView)findViewById(R.id.btn_branch)).setText(adapter.arr.get(position).name);

                    (findViewById(R.id.lin_end_basket_search)).setVisibility(View.GONE);
                    (findViewById(R.id.listview_end_basket)).setVisibility(View.GONE);
                    (findViewById(R.id.scroll_end_basket)).setVisibility(View.VISIBLE);
                    (findViewById(R.id.end_basket1)).setVisibility(View.GONE);
                    (findViewById(R.id.end_basket4)).setVisibility(View.VISIBLE);
                    (findViewById(R.id.btn_end_basket_next)).setVisibility(View.VISIBLE);
                }
            });

            ((ListView)findViewById(R.id.listview_end_basket)).setAdapter(adapter);

            (findViewById(R.id.lin_end_basket_search)).setVisibility(View.VISIBLE);
            (findViewById(R.id.listview_end_basket)).setVisibility(View.VISIBLE);
            (findViewById(R.id.scroll_end_basket)).setVisibility(View.GONE);
        }

        // Lists the saved addresses. Each row keeps the address's location in kindex_second, so
        // picking one sets both postal_index and location_index.
        if (view.getId() == R.id.btn_postal) {
            String str = "order by kindex asc";

            List<Postal> arr = db.searchPostal(str);

            RowAdapter adapter = new RowAdapter(context);

            for (int i = 0; i < arr.size(); i ++) {
                Row row = new Row();
                Postal arr_row = arr.get(i);
                row.name = arr_row.postal;
                row.kindex = arr_row.kindex;
                row.kindex_second = arr_row.location_index;

                adapter.arr.add(row);
            }

            ((ListView)findViewById(R.id.listview_end_basket)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    postal_index = adapter.arr.get(position).kindex;
                    location_index = adapter.arr.get(position).kindex_second;

                    ((TextView)findViewById(R.id.btn_postal)).setText(adapter.arr.get(position).name);

                    (findViewById(R.id.lin_end_basket_search)).setVisibility(View.GONE);
                    (findViewById(R.id.listview_end_basket)).setVisibility(View.GONE);
                    (findViewById(R.id.scroll_end_basket)).setVisibility(View.VISIBLE);
                    (findViewById(R.id.end_basket2)).setVisibility(View.GONE);
                    (findViewById(R.id.end_basket4)).setVisibility(View.VISIBLE);
                    (findViewById(R.id.btn_end_basket_next)).setVisibility(View.VISIBLE);
                }
            });

            ((ListView)findViewById(R.id.listview_end_basket)).setAdapter(adapter);

            (findViewById(R.id.lin_end_basket_search)).setVisibility(View.VISIBLE);
            (findViewById(R.id.listview_end_basket)).setVisibility(View.VISIBLE);
            (findViewById(R.id.scroll_end_basket)).setVisibility(View.GONE);
        }

        // Leaves the saved-address list (end_basket2) for the new-address form (end_basket3).
        if (view.getId() == R.id.btn_add_postal) {
            (findViewById(R.id.end_basket2)).setVisibility(View.GONE);
            (findViewById(R.id.end_basket3)).setVisibility(View.VISIBLE);
            (findViewById(R.id.btn_end_basket_next)).setVisibility(View.VISIBLE);
        }

        // One button drives the checkout steps, chosen by which panel is visible. end_basket3
        // saves a new address, end_basket4 builds the summary into end_basket5, end_basket5
        // submits the basket, and end_basket6 reloads the screen for the new code. The panels are
        // checked in that order, and only the first visible one acts.
        if (view.getId() == R.id.btn_end_basket_next) {
            if ((findViewById(R.id.end_basket3)).getVisibility() == View.VISIBLE) {
                String postal = ((EditText)findViewById(R.id.edittext_postal)).getText().toString();

                // An empty address keeps the user on the form, with focus in the field.
                if (postal.length() == 0) {
                    findViewById(R.id.edittext_postal).requestFocus();
                    return;
                }

                String postal_code = ((EditText)findViewById(R.id.edittext_postal_code)).getText().toString();

                // Location, state and city must all be chosen. If any one is missing, the click
                // ends silently with no message.
                if (location_index == 0) return;
                if (state == 0) return;
                if (citi == 0) return;

                if (Func.isNetworkAvailable(context)) {
                    // this.postal names the activity's task field, because the local String postal
                    // hides it.
                    this.postal = new PostalTask(postal, postal_code, location_index, state, citi);
                    this.postal.execute(0);
                }
                else C.showToast(activity, getString(R.string.no_internet));
            }
            else {
                if ((findViewById(R.id.end_basket4)).getVisibility() == View.VISIBLE) {
                    (findViewById(R.id.end_basket4)).setVisibility(View.GONE);
                    (findViewById(R.id.end_basket5)).setVisibility(View.VISIBLE);
                    ((TextView)findViewById(R.id.btn_end_basket_next)).setText(R.string.end_basket_button);

                    String str;

                    // The summary starts with the address lines for postal delivery, or with the
                    // branch name for pickup. Both lookups take get(0), so they rely on
                    // location_index, postal_index or branch_index naming an existing local row.
                    // After a new address is saved, PostalTask has already set postal_index and
                    // stored the row.
                    if (shipment_kind == 0) {
                        str = getString(R.string.postal_shipment) + "\n";

                        List<Location> location_arr = db.searchLocation("where (kindex='" + location_index + "')");
                        List<Postal> postal_arr = db.searchPostal("where (kindex='" + postal_index + "')");

                        Location location_row = location_arr.get(0);
                        Postal postal_row = postal_arr.get(0);

                        str += getString(R.string.location) + ": " + location_row.name +"\n";
                        str += getString(R.string.postal) + ": " + postal_row.postal + "\n";
                    }
                    else {
                        Branch branch_row = db.searchBranch("where (kindex='" + branch_index + "')").get(0);

                        str = getString(R.string.branch) + " " + branch_row.name + "\n";
                    }

                    // Line breaks in the note are shown as " - " in the one-line summary;
                    // EndBasketTask sends the raw note with its line breaks.
                    String des = (((EditText)findViewById(R.id.edittext_des)).getText().toString()).replace("\n", " - ");

                    if (des.length() > 0) str += getString(R.string.description) + ": " + des + "\n";

                    // Postal delivery adds the shipment cost of the chosen location, or the free
                    // label when that price is 0.
                    if (shipment_kind == 0) {
                        Location location_row = db.searchLocation("where (kindex='" + location_index + "')").get(0);

                        if (location_row.price != 0) str += getString(R.string.shipment) + ": " + NumberFormat.getInstance(Locale.ENGLISH).format(location_row.price) + " " + C.moni + "\n";
                        else str += getString(R.string.shipment) + ": " + getString(R.string.free) + "\n";
                    }

                    // The header goes first. After the summary is shown, the terms switch is reset
                    // to off and Next is hidden, so the submit step needs the switch ticked first;
                    // lin_check_law and switch_check_law show Next again.
                    str = getString(R.string.end_basket8) + "\n\n" + str;

                    ((TextView)findViewById(R.id.txt_end_basket)).setText(str);

                    ((SwitchCompat)findViewById(R.id.switch_check_law)).setChecked(false);
                    (findViewById(R.id.btn_end_basket_next)).setVisibility(View.GONE);
                }
                else {
                    if ((findViewById(R.id.end_basket5)).getVisibility() == View.VISIBLE) {
                        if (Func.isNetworkAvailable(context)) {
                            // The task receives copies of the current selections, so later changes
                            // to the fields do not alter a submit that is already running.
                            String des = ((EditText)findViewById(R.id.edittext_des)).getText().toString();

                            end = new EndBasketTask(des, location_index, postal_index, shipment_kind, branch_index);
                            end.execute(0);
                        }
                        else C.showToast(activity, getString(R.string.no_internet));
                    }
                    else {
                        // After a successful submit, code holds the number returned by
                        // EndBasketTask, so the relaunch shows the new basket.
                        if ((findViewById(R.id.end_basket6)).getVisibility() == View.VISIBLE) {
                            Intent intent = new Intent(context, ViewBasket.class);
                            intent.putExtra("code", code);
                            startActivity(intent);

                            finish();
                        }
                    }
                }
            }
       }

        // Tapping the row flips the switch itself. Either way, Next is shown only while the switch
        // is on.
        if (view.getId() == R.id.lin_check_law) {
            ((SwitchCompat)findViewById(R.id.switch_check_law)).setChecked(!((SwitchCompat)findViewById(R.id.switch_check_law)).isChecked());

            if (((SwitchCompat)findViewById(R.id.switch_check_law)).isChecked()) (findViewById(R.id.btn_end_basket_next)).setVisibility(View.VISIBLE);
            else (findViewById(R.id.btn_end_basket_next)).setVisibility(View.GONE);
        }

        // A tap on the switch has already toggled it, so this only matches Next to its new state.
        if (view.getId() == R.id.switch_check_law) {
            if (((SwitchCompat)findViewById(R.id.switch_check_law)).isChecked()) (findViewById(R.id.btn_end_basket_next)).setVisibility(View.VISIBLE);
            else (findViewById(R.id.btn_end_basket_next)).setVisibility(View.GONE);
        }

        // For postal delivery, the query is limited to one row only to test whether any saved
        // address exists. With none, it goes straight to the new-address form with Next shown;
        // otherwise it opens the saved-address list.
        if (view.getId() == R.id.btn_shipment_kind0) {
            shipment_kind = 0;

            (findViewById(R.id.end_basket0)).setVisibility(View.GONE);

            String str = "order by kindex asc limit 0,1";

            List<Postal> arr = db.searchPostal(str);

            if (arr.size() == 0) {
                (findViewById(R.id.end_basket3)).setVisibility(View.VISIBLE);
                (findViewById(R.id.btn_end_basket_next)).setVisibility(View.VISIBLE);
            }
            else (findViewById(R.id.end_basket2)).setVisibility(View.VISIBLE);

            ((TextView)findViewById(R.id.btn_postal)).setText(R.string.select_postal);
        }

        // Branch pickup opens the branch step and resets the branch button label.
        if (view.getId() == R.id.btn_shipment_kind1) {
            shipment_kind = 1;

            (findViewById(R.id.end_basket0)).setVisibility(View.GONE);
            (findViewById(R.id.end_basket1)).setVisibility(View.VISIBLE);

            ((TextView)findViewById(R.id.btn_branch)).setText(R.string.select_branch);
        }

        // Clears cookies as for the bank pages and loads the print page for this basket into the
        // WebView. The polling loop keeps watching this URL too.
        if (view.getId() == R.id.btn_print) {
            CookieSyncManager cookieSyncMgr = CookieSyncManager.createInstance(context);

            cookieSyncMgr.startSync();

            CookieManager cookieManager = CookieManager.getInstance();

            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();

            cookieSyncMgr.stopSync();
            cookieSyncMgr.sync();

            WebView webview = findViewById(R.id.webview);
            String url = "https://www.store.example/basket?action=print" + "&code=" + code + "&password_code=" + C.password_code;

            webview.loadUrl(url);

            findViewById(R.id.webview).setVisibility(View.VISIBLE);
        }

        // Resets the variz form to its first panel: empty note, kind0 on, kind1 off, Next shown
        // and the Again button hidden. The price field keeps the value that showBasket put there.
        if (view.getId()==R.id.btn_variz || view.getId()==R.id.btn_variz_again) {
            ((EditText)findViewById(R.id.edittext_variz_des)).setText("");
            ((SwitchCompat)findViewById(R.id.switch_variz_kind0)).setChecked(true);
            ((SwitchCompat)findViewById(R.id.switch_variz_kind1)).setChecked(false);

            (findViewById(R.id.btn_variz_next)).setVisibility(View.VISIBLE);
            (findViewById(R.id.btn_variz_again)).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.variz1)).setText(R.string.variz_result);

            (findViewById(R.id.variz0)).setVisibility(View.VISIBLE);
            (findViewById(R.id.variz1)).setVisibility(View.GONE);
            (findViewById(R.id.lin_variz)).setVisibility(View.VISIBLE);
        }

        if (view.getId() == R.id.btn_variz_back) onBackPressed();

        // A two-step form. On variz0 it validates the input and shows a preview in variz1; on
        // variz1 it submits with VarizTask.
        if (view.getId() == R.id.btn_variz_next) {
            if ((findViewById(R.id.variz0)).getVisibility() == View.VISIBLE) {
                String price = ((EditText)findViewById(R.id.edittext_variz_price)).getText().toString();

                if (price.length() == 0) {
                    findViewById(R.id.edittext_variz_price).requestFocus();
                    return;
                }

                String des = ((EditText)findViewById(R.id.edittext_variz_des)).getText().toString();

                if (des.length() == 0) {
                    findViewById(R.id.edittext_variz_des).requestFocus();
                    return;
                }

                // The pickers hold zero-based offsets: year = 1399 + picker2, month = picker1 + 1
                // and day = picker0 + 1. For example, picker2 at 3, picker1 at 6 and picker0 at 14
                // give year 1402, month 7 and day 15. Month and day are printed with two-digit
                // padding.
                boolean account = ((SwitchCompat)findViewById(R.id.switch_variz_kind1)).isChecked();
                int cdate2 = ((NumberPicker)findViewById(R.id.picker_variz2)).getValue();

                int year = 1399;

                cdate2 += year;

                int cdate1 = ((NumberPicker)findViewById(R.id.picker_variz1)).getValue();
                cdate1 ++;

                int cdate0 = ((NumberPicker)findViewById(R.id.picker_variz0)).getValue();
                cdate0 ++;

                (findViewById(R.id.variz0)).setVisibility(View.GONE);
                (findViewById(R.id.variz1)).setVisibility(View.VISIBLE);

                String str = getString(R.string.variz_result) + "\n\n";
                String str_account;

                str += getString(R.string.cdate) + ": " + cdate2 + "/" + String.format(Locale.ENGLISH, "%02d", cdate1) + "/" + String.format(Locale.ENGLISH, "%02d", cdate0) + "\n";

                if (!account) str_account = getString(R.string.variz_kind0) + "\n";
                else str_account = getString(R.string.variz_kind1) + "\n";

                str += getString(R.string.variz_account) + ": " + str_account;

                str += getString(R.string.variz_des) + ": " + des;

                ((TextView)findViewById(R.id.variz1)).setText(str);
            }
            else {
                if ((findViewById(R.id.variz1)).getVisibility() == View.VISIBLE) {
                    // The price text is parsed as an int here, and the date is rebuilt from the
                    // pickers in the same way as for the preview.
                    int price = Integer.parseInt(((EditText)findViewById(R.id.edittext_variz_price)).getText().toString());
                    String des = ((EditText)findViewById(R.id.edittext_variz_des)).getText().toString();

                    boolean is_account = ((SwitchCompat)findViewById(R.id.switch_variz_kind1)).isChecked();
                    int cdate2 = ((NumberPicker)findViewById(R.id.picker_variz2)).getValue();

                    int year = 1399;

                    cdate2 += year;

                    int cdate1 = ((NumberPicker)findViewById(R.id.picker_variz1)).getValue();
                    cdate1 ++;

                    int cdate0 = ((NumberPicker)findViewById(R.id.picker_variz0)).getValue();
                    cdate0 ++;

                    // The second switch maps to account 1, the first to 0.
                    int account = 0;

                    if (is_account) account = 1;

                    if (Func.isNetworkAvailable(context)) {
                        variz = new VarizTask(des, price, account, cdate0, cdate1, cdate2, code);
                        variz.execute(0);
                    }
                    else C.showToast(activity, getString(R.string.no_internet));
                }
            }
        }

        // The two kind switches act as a single choice. A row tap flips its own switch, a direct
        // switch tap has already toggled it, and then the other switch is set to the opposite
        // value.
        if (view.getId()==R.id.lin_variz_kind0 || view.getId()==R.id.switch_variz_kind0) {
            if (view.getId()==R.id.lin_variz_kind0) ((SwitchCompat)findViewById(R.id.switch_variz_kind0)).setChecked(!((SwitchCompat)findViewById(R.id.switch_variz_kind0)).isChecked());

            ((SwitchCompat)findViewById(R.id.switch_variz_kind1)).setChecked(!((SwitchCompat)findViewById(R.id.switch_variz_kind0)).isChecked());
        }

        if (view.getId()==R.id.lin_variz_kind1 || view.getId()==R.id.switch_variz_kind1) {
            if (view.getId()==R.id.lin_variz_kind1) ((SwitchCompat)findViewById(R.id.switch_variz_kind1)).setChecked(!((SwitchCompat)findViewById(R.id.switch_variz_kind1)).isChecked());

            ((SwitchCompat)findViewById(R.id.switch_variz_kind0)).setChecked(!((SwitchCompat)findViewById(R.id.switch_variz_kind1)).isChecked());
        }

        // Hides the PDA quantity prompt and its keyboard, then hands focus back to the barcode
        // field for the next scan.
        if (view.getId() == R.id.btn_pda_cancel) {
            findViewById(R.id.edittext_pda_add_basket).setVisibility(View.GONE);
            Func.hideKeypad(context, findViewById(R.id.edittext_pda_add_basket));

            findViewById(R.id.btn_pda_add_basket).setVisibility(View.GONE);
            findViewById(R.id.btn_pda_cancel).setVisibility(View.GONE);
            findViewById(R.id.txt_pda_add_basket).setVisibility(View.GONE);

            TextView textview = findViewById(R.id.edittext_barcode);

            textview.setText("");
            textview.requestFocus();
        }

        // The button's tag is the good kindex that checkBarcode stored. The add runs only when
        // C.site_work_status is "1" and the network is up. kaliteh is 1 when the good's
        // sublist_index differs from C.kaliteh. Basket index 0 is passed here, while the row edits
        // in showBasket pass the row's own kindex.
        if (view.getId() == R.id.btn_pda_add_basket) {
            int kindex = (int)findViewById(R.id.btn_pda_add_basket).getTag();

            Good row = db.searchGood("where (kindex='" + kindex + "')", false).get(0);

            if (C.site_work_status.equals("1")) {
                if (Func.isNetworkAvailable(context)) {
                    int kaliteh = 0;
                    if (row.sublist_index != C.kaliteh) kaliteh = 1;

                    EditText edittext = findViewById(R.id.edittext_pda_add_basket);

                    String text = edittext.getText().toString();

                    // An empty quantity returns here, before the cancel click below, so the prompt
                    // stays open for input.
                    if (text.length()==0) return;

                    int basket_index = 0;

                    AddBasketTask add = new AddBasketTask(findViewById(R.id.progress), db, activity, context, findViewById(R.id.txt_basket_count), null, null, null, null, null, "", row.kindex, kaliteh, basket_index, text);
                    add.execute(0);
                }
                else C.showToast(activity, context.getString(R.string.no_internet));
            }

            // Otherwise the prompt is always closed, whether or not the add was sent.
            findViewById(R.id.btn_pda_cancel).performClick();
        }

        // Camera counterpart of the PDA add: same checks and same task, then it hides the prompt
        // and resumes the paused preview. An empty quantity returns before the resume, leaving the
        // prompt up and the preview paused.
        if (view.getId() == R.id.btn_zxing) {
            int kindex = (int)findViewById(R.id.btn_zxing).getTag();

            Good row = db.searchGood("where (kindex='" + kindex + "')", false).get(0);

            if (C.site_work_status.equals("1")) {
                if (Func.isNetworkAvailable(context)) {
                    int kaliteh = 0;
                    if (row.sublist_index != C.kaliteh) kaliteh = 1;

                    EditText edittext = findViewById(R.id.edittext_zxing);

                    String text = edittext.getText().toString();

                    if (text.length()==0) return;

                    int basket_index = 0;

                    AddBasketTask add = new AddBasketTask(findViewById(R.id.progress), db, activity, context, findViewById(R.id.txt_basket_count), null, null, null, null, null, "", row.kindex, kaliteh, basket_index, text);
                    add.execute(0);

                    is_barcode_scanned = true;
                }
                else C.showToast(activity, context.getString(R.string.no_internet));
            }

            findViewById(R.id.edittext_zxing).setVisibility(View.INVISIBLE);
            findViewById(R.id.btn_zxing).setVisibility(View.INVISIBLE);
            findViewById(R.id.txt_zxing).setVisibility(View.INVISIBLE);

            // The preview stays paused from the scan that opened this prompt until this call.
            zxing.resumeCameraPreview(result_handler);
        }
    }

    /**
     * Resets the idle counter and shows the scanner. The first call builds the view, attaches
     * result_handler and starts the camera; later calls only resume the preview.
     */
    private void startBarcode() {
        pause_counter = 0;

        findViewById(R.id.lin_zxing).setVisibility(View.VISIBLE);

        if (zxing==null) {
            zxing = new ZXingScannerView(context);
            ((ViewGroup)findViewById(R.id.zxing)).addView(zxing);
            zxing.setResultHandler(result_handler);
            zxing.startCamera();
        }
        else zxing.resumeCameraPreview(result_handler);
    }

    /**
     * Receives each decoded camera result. Resetting pause_counter keeps the idle loop from
     * stopping the camera while scans keep coming. The preview is resumed later by whichever path
     * finishes handling the code.
     */
    private final ZXingScannerView.ResultHandler result_handler = new ZXingScannerView.ResultHandler() {
        @Override
        public void handleResult(Result result) {
            String text = result.getText();
            Log.d("msg", "str: " + text);

            pause_counter = 0;

            Log.d("msg", "reset pause counter");

            checkBarcode(text, false);
        }
    };

    /**
     * Routes one scanned or typed code, and the order of the checks matters. QC codes are matched
     * by length first, then a local good whose kindex equals the whole text, then the part before
     * the first dash as a prefix. Mode prefixes fall through to the end of the method, where the
     * preview is resumed after 512 ms. Several branches return early, and tasks such as
     * SetCutterTask resume the preview themselves.
     */
    private void checkBarcode(String str, boolean is_qc) {
        findViewById(R.id.btn_check).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.txt_check)).setText(R.string.scan);

        // A 21-character code, or a 9-character code from the second field, is a QC barcode.
        boolean is_qc_code = str.length()==21;
        // For example, a 9-character value from the main field is not a QC code, while the same
        // value from the second field is.
        if (is_qc && str.length()==9) is_qc_code = true;

        Log.d("msg", "is_qc=" + is_qc_code);

        // QC codes vibrate for 512 ms, using VibrationEffect from API 26 and the older call below
        // it, and go to SetQCStatusTask, which resumes the preview when it completes.
        if (is_qc_code) {
            Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createOneShot(512, VibrationEffect.DEFAULT_AMPLITUDE));
            else v.vibrate(512);

            if (Func.isNetworkAvailable(context)) {
                qc = new SetQCStatusTask(str);
                qc.execute(0);
            }
            else C.showToast(activity, getString(R.string.no_internet));

            return;
        }

        // Single quotes are doubled so the text stays a single SQL string literal. A match means
        // the code is a product kindex. That kindex is later stored as a tag through
        // Integer.valueOf, so such codes must be plain integers.
        List<Good> arr = db.searchGood("where (kindex='" + str.replace("'", "''") + "')", false);

        if (arr.size()>0) {
            Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createOneShot(512, VibrationEffect.DEFAULT_AMPLITUDE));
            else v.vibrate(512);

            Good row = arr.get(0);

            // Under the camera, this shows the good's name with a quantity field and an add
            // button. In PDA mode it shows the PDA prompt and opens the keyboard after 512 ms. The
            // return below skips the final resume, so the camera stays paused until btn_zxing is
            // pressed.
            if (findViewById(R.id.lin_zxing).getVisibility() == View.VISIBLE) {
                findViewById(R.id.txt_zxing).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.txt_zxing)).setText(row.name);

                findViewById(R.id.edittext_zxing).setVisibility(View.VISIBLE);
                ((EditText)findViewById(R.id.edittext_zxing)).setText("");

                findViewById(R.id.btn_zxing).setVisibility(View.VISIBLE);
                // The good kindex is kept as the button's tag for btn_zxing to read.
                findViewById(R.id.btn_zxing).setTag(Integer.valueOf(str));
            }
            else {
                if (findViewById(R.id.lin_pda).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.txt_pda_add_basket).setVisibility(View.VISIBLE);
                    ((TextView)findViewById(R.id.txt_pda_add_basket)).setText(row.name);

                    findViewById(R.id.edittext_pda_add_basket).setVisibility(View.VISIBLE);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (context==null) return;

                            findViewById(R.id.edittext_pda_add_basket).requestFocus();
                            Func.showKeypad(context, findViewById(R.id.edittext_pda_add_basket));
                        }
                    }, 512);

                    ((EditText)findViewById(R.id.edittext_pda_add_basket)).setText("");

                    findViewById(R.id.btn_pda_cancel).setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_pda_add_basket).setVisibility(View.VISIBLE);
                    // The good kindex is kept as the tag for btn_pda_add_basket to read.
                    findViewById(R.id.btn_pda_add_basket).setTag(Integer.valueOf(str));
                }
            }

            return;
        }

        Log.d("msg", "check barcode");

        // For example, "cutter-12" splits into "cutter" and "12". barcode[0] is compared as the
        // prefix, and barcode[1] is read as the argument.
        String[] barcode = str.split("-");

        // Login code. substring(14) drops the 13-character prefix and its dash, and the rest
        // splits on "~~" into mobile, password and an optional third code. The return leaves the
        // preview paused; on success, SigninTask restarts the screen.
        if (barcode[0].equals("normebex_user")) {
            Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createOneShot(512, VibrationEffect.DEFAULT_AMPLITUDE));
            else v.vibrate(512);

            barcode = str.substring(14).split("~~");

            String mobile = barcode[0];
            String password = barcode[1];

            String code = "";
            if (barcode.length > 2) code = barcode[2];

            Log.d("msg", "mobile: " + mobile);
            Log.d("msg", "code: " + code);

            if (Func.isNetworkAvailable(context)) {
                signin = new SigninTask(mobile, password, code);
                signin.execute(0);
            }
            else C.showToast(activity, getString(R.string.no_internet));

            return;
        }

        // tadbir codes carry a basket number after the dash. With allow_tadbir the number goes to
        // SetTadbirListTask; otherwise a nonzero device_index sends it to SetDeviceTask. Failing
        // both, the print page for that code opens in the WebView and the scanner is hidden. Every
        // case returns without the final resume.
        if (barcode[0].equals("tadbir")) {
            Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createOneShot(512, VibrationEffect.DEFAULT_AMPLITUDE));
            else v.vibrate(512);

            // barcode[1] must be numeric; a missing or non-numeric part throws here.
            int kindex = Integer.parseInt(barcode[1]);

            if (allow_tadbir) {
                if (Func.isNetworkAvailable(context)) {
                    tadbir = new SetTadbirListTask(kindex);
                    tadbir.execute(0);
                }
                else C.showToast(activity, getString(R.string.no_internet));

                return;
            }

            if (device_index != 0) {
                if (Func.isNetworkAvailable(context)) {
                    device = new SetDeviceTask(device_index, kindex);
                    device.execute(0);
                }
                else C.showToast(activity, getString(R.string.no_internet));

                return;
            }

            if (device_index == 0) {
                WebView webview = findViewById(R.id.webview);

                String url = "https://www.store.example/basket?action=print&code=" + kindex + "&source=admin";

                webview.loadUrl(url);

                findViewById(R.id.webview).setVisibility(View.VISIBLE);
                findViewById(R.id.lin_zxing).setVisibility(View.GONE);
            }

            return;
        }

        // Mode barcodes start here. Each one resets the other mode fields (the driver mode leaves
        // examin_index, as noted below), empties kindex_list, vibrates and plays a beep. It then
        // falls through to the resume at the end of the method. This one turns on the accumulation
        // of basket indexes.
        if (barcode[0].equals("allow_shipment_scan")) {
            cutter_index = 0;
            driver_index = 0;
            examin_index = 0;
            device_index = 0;
            allow_shipment_scan = true;
            allow_tadbir = false;

            kindex_list = "";

            Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createOneShot(512, VibrationEffect.DEFAULT_AMPLITUDE));
            else v.vibrate(512);

            // Each beep gets its own player, which is reset and released in its completion
            // listener; after onDestroy the listener returns before releasing it.
            media = MediaPlayer.create(context, R.raw.beep);
            media.start();

            media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (context==null) return;

                    mediaPlayer.reset();
                    mediaPlayer.release();
                }
            });
        }

        // Turns on tadbir mode, which routes later tadbir codes to SetTadbirListTask.
        if (barcode[0].equals("allow_tadbir")) {
            cutter_index = 0;
            driver_index = 0;
            examin_index = 0;
            device_index = 0;
            allow_shipment_scan = false;
            allow_tadbir = true;

            kindex_list = "";

            Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createOneShot(512, VibrationEffect.DEFAULT_AMPLITUDE));
            else v.vibrate(512);

            media = MediaPlayer.create(context, R.raw.beep);
            media.start();

            media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (context==null) return;

                    mediaPlayer.reset();
                    mediaPlayer.release();
                }
            });
        }

        // The number after the dash becomes cutter_index; a code with no numeric part after the
        // dash throws.
        if (barcode[0].equals("cutter")) {
            cutter_index = Integer.parseInt(barcode[1]);

            Log.d("msg", "cutter index=" + cutter_index);

            driver_index = 0;
            examin_index = 0;
            device_index = 0;
            allow_shipment_scan = false;
            allow_tadbir = false;

            kindex_list = "";

            Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createOneShot(512, VibrationEffect.DEFAULT_AMPLITUDE));
            else v.vibrate(512);

            media = MediaPlayer.create(context, R.raw.beep);
            media.start();

            media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (context==null) return;

                    mediaPlayer.reset();
                    mediaPlayer.release();
                }
            });
        }

        // device_index makes later tadbir codes go to SetDeviceTask.
        if (barcode[0].equals("device")) {
            device_index = Integer.parseInt(barcode[1]);

            driver_index = 0;
            examin_index = 0;
            cutter_index = 0;
            allow_shipment_scan = false;
            allow_tadbir = false;

            kindex_list = "";

            Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createOneShot(512, VibrationEffect.DEFAULT_AMPLITUDE));
            else v.vibrate(512);

            media = MediaPlayer.create(context, R.raw.beep);
            media.start();

            media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (context==null) return;

                    mediaPlayer.reset();
                    mediaPlayer.release();
                }
            });
        }

        // Unlike the other modes, driver mode leaves examin_index unchanged. Basket-index scans
        // test driver_index first, so they go to SetDriverTask while it is nonzero.
        if (barcode[0].equals("driver")) {
            driver_index = Integer.parseInt(barcode[1]);

            cutter_index = 0;
            device_index = 0;
            allow_shipment_scan = false;
            allow_tadbir = false;

            kindex_list = "";

            Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createOneShot(512, VibrationEffect.DEFAULT_AMPLITUDE));
            else v.vibrate(512);

            media = MediaPlayer.create(context, R.raw.beep);
            media.start();

            media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (context==null) return;

                    mediaPlayer.reset();
                    mediaPlayer.release();
                }
            });
        }

        // examin mode makes basket-index scans accumulate into kindex_list, the same as
        // allow_shipment_scan does.
        if (barcode[0].equals("examin")) {
            examin_index = Integer.parseInt(barcode[1]);

            driver_index = 0;
            cutter_index = 0;
            device_index = 0;
            allow_shipment_scan = false;
            allow_tadbir = false;

            kindex_list = "";

            Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createOneShot(512, VibrationEffect.DEFAULT_AMPLITUDE));
            else v.vibrate(512);

            media = MediaPlayer.create(context, R.raw.beep);
            media.start();

            media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (context==null) return;

                    mediaPlayer.reset();
                    mediaPlayer.release();
                }
            });
        }

        // Basket-index codes are routed by mode in this order: driver, then shipment scan or
        // examin, then cutter, else the print page. The driver and cutter paths take only the part
        // of barcode[1] before its first comma, while accumulation keeps barcode[1] whole.
        if (barcode[0].equals("normebex_basket_index")) {
            Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createOneShot(512, VibrationEffect.DEFAULT_AMPLITUDE));
            else v.vibrate(512);

            // Driver mode takes priority over every other mode for basket-index codes.
            if (driver_index != 0) {
                barcode = barcode[1].split(",");

                // For example, a barcode[1] of "345,2" gives kindex 345.
                int kindex = Integer.parseInt(barcode[0]);

                if (Func.isNetworkAvailable(context)) {
                    driver = new SetDriverTask(kindex, driver_index);
                    driver.execute(0);
                }
                else C.showToast(activity, getString(R.string.no_internet));

                return;
            }

            if (allow_shipment_scan || examin_index!=0) {
                // Duplicates are detected by exact match against the '~'-separated list. For
                // example, with "101~102", scanning 102 plays the repeated cue and the count stays
                // at 2 with no check sent. Scanning 103 makes "101~102~103", shows 3 and clicks
                // btn_check at once.
                String[] arr_kindex = kindex_list.split("~");

                int repeated = 0;

                for (int i = 0; i < arr_kindex.length; i ++) {
                    if (arr_kindex[i].equals(barcode[1])) {
                        repeated = 1;
                        break;
                    }
                }

                if (repeated == 1) {
                    media = MediaPlayer.create(context, R.raw.repeated);
                    media.start();

                    media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            if (context==null) return;

                            mediaPlayer.reset();
                            mediaPlayer.release();
                        }
                    });
                }
                else {
                    if (repeated == 0) {
                        // The separator goes in only between items, so the first item leaves no
                        // leading '~'.
                        if (kindex_list.length() > 0) kindex_list += "~";

                        kindex_list += barcode[1];
                    }
                }

                arr_kindex = kindex_list.split("~");

                // The count is recomputed from the list after any addition.
                String str_count = arr_kindex.length + " " + getString(R.string.roll_num);
                ((TextView)findViewById(R.id.txt_check)).setText(str_count);

                findViewById(R.id.btn_check).setVisibility(View.VISIBLE);

                // Only new indexes trigger the server check; a repeat just shows the button so it
                // can be pressed by hand.
                if (repeated == 0) findViewById(R.id.btn_check).performClick();
            }
            else {
                // Cutter mode sends the index to SetCutterTask, which resumes the camera itself.
                if (cutter_index != 0) {
                    barcode = barcode[1].split(",");

                    int kindex = Integer.parseInt(barcode[0]);

                    if (Func.isNetworkAvailable(context)) {
                        cutter = new SetCutterTask(cutter_index, kindex);
                        cutter.execute(0);
                    }
                    else C.showToast(activity, getString(R.string.no_internet));

                    return;
                }

                // With no cutter mode, this opens the print page for the index with C.mobile as
                // driver_mobile and hides the scanner. The return skips the final resume.
                if (cutter_index == 0) {
                    WebView webview = findViewById(R.id.webview);
                    webview.getSettings().setJavaScriptEnabled(true);

                    String url = "https://www.store.example/basket?action=print&normebex_basket_index=" + barcode[1] + "&source=admin&driver_mobile=" + C.mobile;

                    webview.loadUrl(url);

                    findViewById(R.id.webview).setVisibility(View.VISIBLE);
                    findViewById(R.id.lin_zxing).setVisibility(View.GONE);

                    return;
                }
            }
        }

        // Basket-code codes need exactly one dash-separated argument; any other shape falls
        // through to the final resume. With driver mode set the code goes to SetDriverTask;
        // otherwise the print page opens outside this screen.
        if (barcode[0].equals("normebex_basket_code")) {
            if (barcode.length == 2) {
                Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createOneShot(512, VibrationEffect.DEFAULT_AMPLITUDE));
                else v.vibrate(512);

                if (driver_index != 0) {
                    if (Func.isNetworkAvailable(context)) {
                        driver = new SetDriverTask(Integer.parseInt(barcode[1]), driver_index);
                        driver.execute(0);
                    }
                    else C.showToast(activity, getString(R.string.no_internet));

                    return;
                }
                else {
                    // The print URL for the code opens through ACTION_VIEW, and
                    // FLAG_ACTIVITY_NEW_TASK starts it in its own task.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.store.example/basket?action=print&code=" + barcode[1] + "&source=admin"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    return;
                }
            }
        }

        // Reached by mode codes, accumulated basket indexes and unrecognised codes. The camera
        // preview resumes 512 ms later unless the PDA panel is showing.
        if (findViewById(R.id.lin_pda).getVisibility() == View.GONE) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (context==null) return;

                    Log.d("msg", "zxing resumed");

                    zxing.resumeCameraPreview(result_handler);
                }
            }, 512);
        }
    }

    /**
     * Rebuilds the basket screen from the local rows with the given code. The first row doubles as
     * the header with the status, percent, shipment, code_price and address fields. When there are
     * no rows, a default Basket is used and the empty-basket panel is shown.
     */
    private void showBasket(int code) {
        Basket row = new Basket();

        String str = "where (code='" + code + "') order by kindex asc";

        List<Basket> arr = db.searchBasket(str);

        if (arr.size()>0) row = arr.get(0);

        ((EditText)findViewById(R.id.edittext_variz_price)).setText(String.valueOf((int)row.basket_sum_price));

        (findViewById(R.id.btn_cancel_basket)).setVisibility(View.GONE);
        (findViewById(R.id.btn_end_basket)).setVisibility(View.GONE);
        (findViewById(R.id.btn_variz)).setVisibility(View.GONE);
        (findViewById(R.id.btn_mellat_bank)).setVisibility(View.GONE);
        (findViewById(R.id.btn_saman_bank)).setVisibility(View.GONE);
        (findViewById(R.id.txt_shipment)).setVisibility(View.GONE);
        (findViewById(R.id.txt_percent)).setVisibility(View.GONE);
        (findViewById(R.id.txt_price_end_date)).setVisibility(View.GONE);
        (findViewById(R.id.txt_postal)).setVisibility(View.GONE);

        // Button visibility follows the header. Code 0 (an open basket) shows Finish, statuses 1
        // to 5 allow a cancel, 3 and 4 allow a variz, and only status 3 shows the two bank
        // buttons.
        if (row.code == 0) (findViewById(R.id.btn_end_basket)).setVisibility(View.VISIBLE);
        if (row.status == 1 || row.status == 2 || row.status == 3 || row.status == 4 || row.status == 5) (findViewById(R.id.btn_cancel_basket)).setVisibility(View.VISIBLE);
        if (row.status == 3 || row.status == 4) (findViewById(R.id.btn_variz)).setVisibility(View.VISIBLE);

        if (row.status == 3) {
            (findViewById(R.id.btn_mellat_bank)).setVisibility(View.VISIBLE);
            (findViewById(R.id.btn_saman_bank)).setVisibility(View.VISIBLE);
        }

        // The string resources hold placeholder words that are replaced here. Every "code" in
        // basket_des0 becomes the basket number, and "order_limit" in basket_des1 becomes
        // C.order_limit. The status name is appended only for a submitted basket.
        if (code != 0) str = getString(R.string.basket_des0).replace("code", String.valueOf(code));
        else str = getString(R.string.basket_des1).replace("order_limit", String.valueOf(C.order_limit));

        if (code != 0) str += ": " + C.basketStatusName(context, row.status);

        ((TextView)findViewById(R.id.txt_des)).setText(str);

        // Rows are inflated fresh each time, so the earlier rows and their listeners are dropped.
        LinearLayout lin = findViewById(R.id.lin_basket_row);
        lin.removeAllViews();

        // sum_price is the items total; d is reused for the final total after the loop.
        double sum_price = 0, d;
        int percent_price;

        for (int i = 0; i < arr.size(); i++) {
            View view = getLayoutInflater().inflate(R.layout.basket, lin, false);

            ViewGroup child = (ViewGroup)view;
            Func.applyTypeface(child, Func.getTypeface(context));

            // Alternating background: even rows use hover, odd rows use odd.
            if (i % 2 == 0) view.findViewById(R.id.lin_back).setBackgroundColor(getResources().getColor(R.color.hover));
            else view.findViewById(R.id.lin_back).setBackgroundColor(getResources().getColor(R.color.odd));

            Basket basket_row = arr.get(i);

            // A dcount of 0 falls back to dcount_user for the quantity shown.
            if (basket_row.dcount == 0) ((EditText)view.findViewById(R.id.edittext_dcount)).setText(String.valueOf(basket_row.dcount_user));
            else ((EditText)view.findViewById(R.id.edittext_dcount)).setText(String.valueOf(basket_row.dcount));

            ((EditText)view.findViewById(R.id.edittext_comment)).setText(basket_row.comment);

            // unit 0 is counted in pieces (num) and unit 1 in meters; the +/- buttons below step
            // by 1 or 0.1 accordingly.
            if (basket_row.unit == 0) ((TextView)view.findViewById(R.id.txt_unit)).setText(R.string.num);
            else {
                if (basket_row.unit == 1) ((TextView)view.findViewById(R.id.txt_unit)).setText(R.string.meter);
            }

            Good good_row = new Good();

            // The good is looked up only when it exists locally; otherwise a default Good supplies
            // the name and price.
            if (db.takeCount("good", "where (kindex='" + basket_row.good_index + "')") > 0) good_row = db.searchGood("where (kindex='" + basket_row.good_index + "')", false).get(0);

            // A discount appends the discount label and its percent to the shown name, so 10
            // becomes "%10".
            if (basket_row.discount != 0) good_row.name += " " + getString(R.string.discount_name) + " %" + basket_row.discount;
            ((TextView)view.findViewById(R.id.txt_name)).setText(good_row.name);

            // The total adds the stored sum_price before the fallback below fills it in. A row
            // stored with 0 therefore adds 0 to the totals, even though its own line shows a
            // computed price.
            sum_price += basket_row.sum_price;

            if (basket_row.sum_price == 0) {
                basket_row.price = good_row.price;

                // Fallback price: the good's price times the quantity, truncated to int. For
                // example, price 12000 with dcount 2.5 gives 30000.
                basket_row.sum_price = (int)(good_row.price * basket_row.dcount);
            }

            str = getString(R.string.basket_price) + ": ";

            if (basket_row.price != 0) str += NumberFormat.getInstance(Locale.ENGLISH).format(basket_row.price) + " " + C.moni;
            else str += "-";

            ((TextView)view.findViewById(R.id.txt_price)).setText(str);

            str = getString(R.string.price) + ": ";

            if (basket_row.sum_price != 0) str += NumberFormat.getInstance(Locale.ENGLISH).format(basket_row.sum_price) + " " + C.moni;
            else str += "-";

            ((TextView)view.findViewById(R.id.txt_sum_price)).setText(str);

            // Rows are read-only for a submitted basket (code not 0) or for an echantillon row.
            // Their edit controls are hidden, and the quantity read from the hidden field is
            // folded into the unit label after the basket_dcount text.
            boolean is_ok = true;

            if (code != 0) is_ok = false;
            if (basket_row.echantillon == 1) is_ok = false;

            if (!is_ok) {
                if (basket_row.echantillon == 1) (view.findViewById(R.id.txt_echantillon)).setVisibility(View.VISIBLE);

                (view.findViewById(R.id.lin_delete)).setVisibility(View.GONE);

                (view.findViewById(R.id.btn_increase)).setVisibility(View.GONE);
                (view.findViewById(R.id.btn_decrease)).setVisibility(View.GONE);
                (view.findViewById(R.id.edittext_comment)).setVisibility(View.GONE);
                (view.findViewById(R.id.edittext_dcount)).setVisibility(View.GONE);

                str = getString(R.string.basket_dcount) + ": " + ((EditText)view.findViewById(R.id.edittext_dcount)).getText().toString() + " " + ((TextView)view.findViewById(R.id.txt_unit)).getText().toString();

                ((TextView)view.findViewById(R.id.txt_unit)).setText(str);
            }

            // Each listener captures this row's basket_row and view, so it acts only on its own
            // line. A successful delete redraws the whole basket for code.
            view.findViewById(R.id.lin_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Func.isNetworkAvailable(context)) {
                        delete = new DeleteBasketTask(basket_row.kindex, code);
                        delete.execute(0);
                    }
                    else C.showToast(activity, getString(R.string.no_internet));
                }
            });

            // Starts from the shown quantity, or 1 when the field is empty, adds 1 for pieces or
            // 0.1 for meters, and writes the result back with one decimal. For example, "2.0"
            // becomes "3.0", and "2.3" in meters becomes "2.4". The new value, the comment and the
            // row's kindex go to AddBasketTask together with the price and total views.
            view.findViewById(R.id.btn_increase).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Func.isNetworkAvailable(context)) {
                        EditText edittext = view.findViewById(R.id.edittext_dcount);
                        EditText edittext_comment = view.findViewById(R.id.edittext_comment);

                        String str = edittext_comment.getText().toString();

                        double d = 1;

                        if (edittext.getText().toString().length() > 0) d = Double.parseDouble(edittext.getText().toString());

                        // 0.1f widened to double is slightly above 0.1; the %.1f formatting hides
                        // the difference.
                        if (basket_row.unit == 0) d ++;
                        else d += 0.1f;

                        edittext.setText(String.format(Locale.ENGLISH, "%.1f", d));

                        add = new AddBasketTask(null, db, activity, context, null, (TextView)view.findViewById(R.id.txt_price), (TextView)view.findViewById(R.id.txt_sum_price), findViewById(R.id.txt_sum), findViewById(R.id.txt_sum_end), edittext, str, basket_row.good_index, basket_row.unit, basket_row.kindex, String.format(Locale.ENGLISH, "%.1f", d));
                        add.execute(0);
                    }
                    else C.showToast(activity, getString(R.string.no_internet));
                }
            });

            view.findViewById(R.id.btn_decrease).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Func.isNetworkAvailable(context)) {
                        EditText edittext = view.findViewById(R.id.edittext_dcount);
                        EditText edittext_comment = view.findViewById(R.id.edittext_comment);

                        String str = edittext_comment.getText().toString();

                        double d = 1;

                        if (edittext.getText().toString().length() > 0) d = Double.parseDouble(edittext.getText().toString());

                        // Decrease mirrors increase but never goes below 1. "1.0" in pieces stays
                        // "1.0", and "1.3" in meters becomes "1.2".
                        if (basket_row.unit == 0) d --;
                        else d -= 0.1f;

                        if (d < 1.0f) d = 1.0f;

                        edittext.setText(String.format(Locale.ENGLISH, "%.1f", d));

                        add = new AddBasketTask(null, db, activity, context, null, (TextView)view.findViewById(R.id.txt_price), (TextView)view.findViewById(R.id.txt_sum_price), findViewById(R.id.txt_sum), findViewById(R.id.txt_sum_end), edittext, str, basket_row.good_index, basket_row.unit, basket_row.kindex, String.format(Locale.ENGLISH, "%.1f", d));
                        add.execute(0);
                    }
                    else C.showToast(activity, getString(R.string.no_internet));
                }
            });

            // When the quantity field loses focus, the typed value is normalised and sent. An
            // empty value becomes 1, pieces round up to a whole number, meters round up to one
            // decimal, and anything under 1 becomes 1. For example, "2.3" in pieces gives 3.0,
            // "2.34" in meters gives 2.4, and "0.4" gives 1.0.
            view.findViewById(R.id.edittext_dcount).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Focus can change while the activity is being torn down, hence the context
                    // check.
                    if (context==null) return;

                    if (!hasFocus) {
                        if (Func.isNetworkAvailable(context)) {
                            EditText edittext = view.findViewById(R.id.edittext_dcount);
                            EditText edittext_comment = view.findViewById(R.id.edittext_comment);

                            String str = edittext_comment.getText().toString();
                            String str_dcount = edittext.getText().toString();

                            if (str_dcount.length() == 0) str_dcount = "1";

                            double d = Double.parseDouble(Func.convertPersianToEnglishDigits(str_dcount));

                            if (basket_row.unit == 0) d = Math.ceil(d);
                            else d = Math.ceil(d * 10f)/10f;

                            if (d < 1.0f) d = 1.0f;

                            edittext.setText(String.format(Locale.ENGLISH, "%.1f", d));

                            add = new AddBasketTask(null, db, activity, context, null, (TextView) view.findViewById(R.id.txt_price), (TextView) view.findViewById(R.id.txt_sum_price), findViewById(R.id.txt_sum), findViewById(R.id.txt_sum_end), edittext, str, basket_row.good_index, basket_row.unit, basket_row.kindex, String.format(Locale.ENGLISH, "%.1f", d));
                            add.execute(0);
                        }
                    }
                }
            });

            // Leaving the comment field sends the comment with the quantity text exactly as shown,
            // without the rounding applied above.
            view.findViewById(R.id.edittext_comment).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (context==null) return;

                    if (!hasFocus) {
                        if (Func.isNetworkAvailable(context)) {
                            EditText edittext = view.findViewById(R.id.edittext_dcount);
                            EditText edittext_comment = view.findViewById(R.id.edittext_comment);

                            String str = edittext_comment.getText().toString();
                            String str_dcount = edittext.getText().toString();

                            add = new AddBasketTask(null, db, activity, context, null, (TextView)view.findViewById(R.id.txt_price), (TextView)view.findViewById(R.id.txt_sum_price), findViewById(R.id.txt_sum), findViewById(R.id.txt_sum_end), edittext, str, basket_row.good_index, basket_row.unit, basket_row.kindex, str_dcount);
                            add.execute(0);
                        }
                    }
                }
            });

            lin.addView(view);
        }

        // Totals are built only when the basket has rows. The percent amount rounds up, so a sum
        // of 125,000 at 3% gives 3,750. The final total is sum + percent amount + shipment −
        // code_price; for example, 125,000 + 3,750 + 20,000 − 5,000 = 143,750.
        if (arr.size() > 0) {
            if (row.percent != 0) {
                str = getString(R.string.percent) + ": " + row.percent + "%";

                percent_price = (int)Math.ceil(sum_price * row.percent / 100);

                str += "\n" + getString(R.string.percent_price) + ": ";

                if (percent_price != 0) str += NumberFormat.getInstance(Locale.ENGLISH).format(percent_price) + " " + C.moni;
                else str += "-";

                ((TextView)findViewById(R.id.txt_percent)).setText(str);

                findViewById(R.id.txt_percent).setVisibility(View.VISIBLE);
            }
            else {
                percent_price = 0;
            }

            // The shipment line appears only for a submitted basket with postal delivery.
            if (row.code != 0) if (row.shipment_kind == 0) {
                str = getString(R.string.shipment) + ": ";

                if (row.shipment != 0) str += NumberFormat.getInstance(Locale.ENGLISH).format(row.shipment) + " " + C.moni;
                else str += getString(R.string.free);

                ((TextView)findViewById(R.id.txt_shipment)).setText(str);

                findViewById(R.id.txt_shipment).setVisibility(View.VISIBLE);
            }

            if (row.price_end_date.length() > 0) {
                if (row.status == 1 || row.status == 2 || row.status == 3 || row.status == 4) {
                    // price_end_date is cut by position, taking characters 2 to 9 and 11 to 15. A
                    // value shaped yyyy-mm-dd hh:mm:ss therefore shows as yy-mm-dd and hh:mm, and
                    // it needs at least 16 characters. It is shown only for statuses 1 to 4.
                    str = getString(R.string.price_end_date) + ": " + row.price_end_date.substring(2, 10) + " " + getString(R.string.clock) + " " + row.price_end_date.substring(11, 16);

                    ((TextView)findViewById(R.id.txt_price_end_date)).setText(str);

                    findViewById(R.id.txt_price_end_date).setVisibility(View.VISIBLE);
                }
            }

            if (row.shipment_kind == 0) {
                // The address line needs both indices, and it relies on matching local rows
                // because get(0) is taken directly.
                if (row.location_index != 0 && row.postal_index != 0) {
                    Location location_row = db.searchLocation("where (kindex='" + row.location_index + "')").get(0);

                    str = getString(R.string.location) + ": " + location_row.name +"\n";

                    Postal postal_row = db.searchPostal("where (kindex='" + row.postal_index + "')").get(0);

                    str += getString(R.string.postal) + ": " + postal_row.postal;

                    ((TextView)findViewById(R.id.txt_postal)).setText(str);

                    findViewById(R.id.txt_postal).setVisibility(View.VISIBLE);
                }
            }

            // Pickup baskets show the branch name in the same text view.
            if (row.shipment_kind == 1) {
                if (row.branch_index != 0) {
                    Branch branch_row = db.searchBranch("where (kindex='" + row.branch_index + "')").get(0);

                    str = getString(R.string.branch) + " " + branch_row.name;

                    ((TextView)findViewById(R.id.txt_postal)).setText(str);

                    findViewById(R.id.txt_postal).setVisibility(View.VISIBLE);
                }
            }

            str = getString(R.string.price) + ": " + NumberFormat.getInstance(Locale.ENGLISH).format(sum_price) + " " + C.moni;

            d = sum_price + percent_price + row.shipment - row.code_price;
            String str_sum = getString(R.string.sum_price) + ": " + NumberFormat.getInstance(Locale.ENGLISH).format(d) + " " + C.moni;

            ((TextView)findViewById(R.id.txt_sum)).setText(str);
            ((TextView)findViewById(R.id.txt_sum_end)).setText(str_sum);

            findViewById(R.id.scrollview_basket).setVisibility(View.VISIBLE);
            findViewById(R.id.lin_no_basket).setVisibility(View.GONE);
        } else {
            // For an empty basket, the rows panel is hidden and the no-basket panel is shown.
            if (arr.size() == 0) {
                findViewById(R.id.scrollview_basket).setVisibility(View.GONE);
                findViewById(R.id.lin_no_basket).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Refresh task. It calls C.downloadBasket(db) in the background. When that returns true, it
     * redraws the basket for the code captured at construction and refreshes the badge; false only
     * hides the progress bar.
     */
    private class BasketTask extends AsyncTask<Integer, Integer, Boolean> {
        private final int code;

        BasketTask(int code) {
            this.code = code;
        }

        protected Boolean doInBackground(Integer... urls) {
            return C.downloadBasket(db);
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean done) {
            // Returns when the activity was destroyed while the task ran.
            if (context==null) return;

            findViewById(R.id.progress).setVisibility(View.GONE);

            if (done) {
                showBasket(code);

                int count = db.takeCount("basket", "where (status='0')");
                ((TextView) findViewById(R.id.txt_basket_count)).setText(String.valueOf(count));
            }
        }

        /**
         * Closes the database only when no other writing task is still running; see dbInUse.
         */
        @Override
        protected void onCancelled() {
            if (!dbInUse(this)) db.close();
        }
    }

    /**
     * Deletes one basket row on the server by its kindex. On an "ok" reply it calls
     * C.downloadBasket(db) while still in the background, so showBasket reads rows fetched after
     * the delete.
     */
    private class DeleteBasketTask extends AsyncTask<Integer, Integer, Boolean> {
        private final int delete_index, code;

        DeleteBasketTask(int delete_index, int code) {
            this.code = code;
            this.delete_index = delete_index;
        }

        protected Boolean doInBackground(Integer... urls) {
            FormBody.Builder data = new FormBody.Builder();

            data.add("action", "delete_index");
            data.add("password_code", C.password_code);
            data.add("source", "div");
            data.add("delete_index", String.valueOf(delete_index));

            String str = Func.sendData(data.build(), "https://www.store.example/admin/basket_home");

            if (str.equals("ok")) {
                C.downloadBasket(db);

                return true;
            }
            else return false;
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean done) {
            if (context==null) return;

            findViewById(R.id.progress).setVisibility(View.GONE);

            if (done) {
                showBasket(code);

                int count = db.takeCount("basket", "where (status='0')");

                final TextView textview = findViewById(R.id.txt_basket_count);

                textview.setText(String.valueOf(count));

                // Pulses the badge: it scales up to 4× over 256 ms, then back to 1× over 512 ms,
                // with the second animation started from the end of the first.
                textview.animate().setDuration(256).scaleX(4f).scaleY(4f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        if (context==null) return;

                        textview.clearAnimation();

                        textview.setVisibility(View.VISIBLE);

                        textview.animate().setDuration(512).scaleX(1).scaleY(1).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);

                                if (context==null) return;

                                textview.clearAnimation();
                            }
                        });
                    }
                });
            }
        }

        @Override
        protected void onCancelled() {
            if (!dbInUse(this)) db.close();
        }
    }

    /**
     * Cancels the whole basket on the server by code. On "ok" it calls C.downloadBasket(db) in the
     * background, and the screen then finishes.
     */
    private class CancelBasketTask extends AsyncTask<Integer, Integer, Boolean> {
        private final int code;

        CancelBasketTask(int code) {
            this.code = code;
        }

        protected Boolean doInBackground(Integer... urls) {
            FormBody.Builder data = new FormBody.Builder();

            data.add("action", "delete");
            data.add("password_code", C.password_code);
            data.add("source", "div");
            data.add("code", String.valueOf(code));

            String str = Func.sendData(data.build(), "https://www.store.example/admin/archive_home");

            if (str.equals("ok")) {
                C.downloadBasket(db);

                return true;
            }
            else return false;
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean done) {
            if (context==null) return;

            findViewById(R.id.progress).setVisibility(View.GONE);

            // Any reply other than "ok" leaves the screen open with no message.
            if (done) finish();
        }

        @Override
        protected void onCancelled() {
            if (!dbInUse(this)) db.close();
        }
    }

    /**
     * Submits the open basket with the note and the chosen delivery. The reply has the form
     * ok=code=status, for example "ok=1234=3".
     */
    private class EndBasketTask extends AsyncTask<Integer, Integer, Boolean> {
        private final String des;
        private final int location_index, postal_index, shipment_kind, branch_index;
        /**
         * Status from the reply; a status of 3 reveals the two bank buttons on the confirmation
         * panel.
         */
        private int status;

        EndBasketTask(String des, int location_index, int postal_index, int shipment_kind, int branch_index) {
            this.des = des;
            this.location_index = location_index;
            this.postal_index = postal_index;
            this.shipment_kind = shipment_kind;
            this.branch_index = branch_index;
        }

        protected Boolean doInBackground(Integer... urls) {
            FormBody.Builder data = new FormBody.Builder();

            data.add("action", "end");
            data.add("password_code", C.password_code);
            data.add("des", des);
            data.add("location_index", String.valueOf(location_index));
            data.add("postal_index", String.valueOf(postal_index));
            data.add("shipment_kind", String.valueOf(shipment_kind));
            data.add("branch_index", String.valueOf(branch_index));

            String str = Func.sendData(data.build(), "https://www.store.example/admin/basket_home");

            // An empty reply, or one that does not start with ok, returns false, and step 5 stays
            // on screen.
            if (str.length() > 0) {
                String[] arr = str.split("=");

                if (arr[0].equals("ok")) {
                    C.downloadBasket(db);

                    // This task has no code field, so this writes the activity's code, from the
                    // background thread. The confirmation text and the step-6 relaunch read it.
                    code = Integer.parseInt(arr[1]);
                    status = Integer.parseInt(arr[2]);

                    return true;
                }
                else return false;
            }
            else return false;
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean done) {
            if (context==null) return;

            findViewById(R.id.progress).setVisibility(View.GONE);

            // Success moves from step 5 to step 6, hides the back button and relabels Next, which
            // then reloads the screen.
            if (done) {
                (findViewById(R.id.end_basket5)).setVisibility(View.GONE);
                (findViewById(R.id.end_basket6)).setVisibility(View.VISIBLE);
                (findViewById(R.id.btn_end_basket_back)).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.btn_end_basket_next)).setText(R.string.view_basket_done);

                // Every "code" in the end_basket11 text is replaced by the new basket code.
                String str = getString(R.string.end_basket11).replace("code", String.valueOf(code));

                ((TextView)findViewById(R.id.end_basket6)).setText(str);

                if (status == 3) {
                    (findViewById(R.id.btn_end_basket_mellat_bank)).setVisibility(View.VISIBLE);
                    (findViewById(R.id.btn_end_basket_saman_bank)).setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onCancelled() {
            if (!dbInUse(this)) db.close();
        }
    }

    /**
     * Saves a new delivery address on the server and mirrors it into the local Postal table.
     */
    private class PostalTask extends AsyncTask<Integer, Integer, Boolean> {
        private final String postal, postal_code;
        private final int location_index, state, citi;

        PostalTask(String postal, String postal_code, int location_index, int state, int citi) {
            this.postal = postal;
            this.postal_code = postal_code;
            this.location_index = location_index;
            this.state = state;
            this.citi = citi;
        }

        protected Boolean doInBackground(Integer... urls) {
            FormBody.Builder data = new FormBody.Builder();

            data.add("action", "variz");
            data.add("password_code", C.password_code);
            data.add("source", "div");
            data.add("postal", postal);
            data.add("postal_code", postal_code);
            data.add("location_index", String.valueOf(location_index));
            data.add("state", String.valueOf(state));
            // The city is sent under a key built from the state number; for example, state 5 sends
            // citi5.
            data.add("citi" + state, String.valueOf(citi));

            String str = Func.sendData(data.build(), "https://www.store.example/admin/postal_home");

            // A reply like "ok=57" gives the new address kindex 57. Any other reply returns false,
            // and the form stays open.
            if (str.length() > 0) {
                String[] arr = str.split("=");

                if (arr[0].equals("ok")) {
                    // This task has no postal_index field, so this writes the activity's
                    // postal_index. Together with db.addPostal, it lets the summary step find the
                    // new address.
                    postal_index = Integer.parseInt(arr[1]);

                    Postal row = new Postal();
                    row.kindex = postal_index;
                    row.postal = postal;
                    row.location_index = location_index;
                    row.postal_code = postal_code;
                    row.state = state;
                    row.citi = citi;

                    db.addPostal(row);

                    return true;
                }
            }

            return false;
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean done) {
            if (context==null) return;

            findViewById(R.id.progress).setVisibility(View.GONE);

            // On success, the form gives way to end_basket4 with Next shown.
            if (done) {
                (findViewById(R.id.end_basket3)).setVisibility(View.GONE);
                (findViewById(R.id.end_basket4)).setVisibility(View.VISIBLE);
                (findViewById(R.id.btn_end_basket_next)).setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onCancelled() {
            if (!dbInUse(this)) db.close();
        }
    }

    /**
     * Sends a basket index to the cutter chosen by the mode barcode and plays a cue based on the
     * reply. "ok" plays done, "no_stack" plays no_stack, any other non-empty reply plays repeated,
     * and an empty reply is silent.
     */
    private class SetCutterTask extends AsyncTask<Integer, Integer, String> {
        private final int cutter_index, kindex;

        SetCutterTask(int cutter_index, int kindex) {
            this.cutter_index = cutter_index;
            this.kindex = kindex;
        }

        protected String doInBackground(Integer... urls) {
            FormBody.Builder data = new FormBody.Builder();

            data.add("action", "set_cutter");
            data.add("password_code", C.password_code);
            data.add("cutter_index", String.valueOf(cutter_index));
            data.add("kindex", String.valueOf(kindex));

            return Func.sendData(data.build());
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String str) {
            if (context==null) return;

            findViewById(R.id.progress).setVisibility(View.GONE);

            // MediaPlayer.create returns null when it cannot build a player; the catch logs any
            // such failure instead of letting it escape.
            if (str.length() > 0) {
                try {
                    int file = R.raw.repeated;

                    if (str.equals("ok")) file =  R.raw.done;
                    else if (str.equals("no_stack")) file = R.raw.no_stack;

                    media = MediaPlayer.create(context, file);
                    media.start();

                    media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            if (context==null) return;

                            mediaPlayer.reset();
                            mediaPlayer.release();
                        }
                    });
                } catch (Exception e) {
                    Log.e("msg", "error", e);
                }
            }

            // The preview resumes 512 ms later whether the request succeeded or not, unless the
            // PDA panel is up.
            if (findViewById(R.id.lin_pda).getVisibility() == View.GONE) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (context==null) return;

                        zxing.resumeCameraPreview(result_handler);
                    }
                }, 512);
            }
        }
    }

    /**
     * Sends the accumulated list with the examin index and shows the reply text in txt_check. A
     * reply containing the localized canceled string plays the canceled cue; any other non-empty
     * reply plays the ok cue. Unlike the other scan tasks, it does not resume the camera, because
     * checkBarcode's final resume covers that scan.
     */
    private class CheckShipmentScanTask extends AsyncTask<Integer, Integer, String> {
        private final String kindex;
        private final int examin_index;

        CheckShipmentScanTask(String kindex, int examin_index) {
            this.kindex = kindex;
            this.examin_index = examin_index;
        }

        protected String doInBackground(Integer... urls) {
            FormBody.Builder data = new FormBody.Builder();

            data.add("action", "new_check_shipment_scan");
            data.add("password_code", C.password_code);
            data.add("examin_index", String.valueOf(examin_index));
            data.add("kindex", kindex);

            return Func.sendData(data.build());
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String str) {
            if (context==null) return;

            findViewById(R.id.progress).setVisibility(View.GONE);

            if (str.length() > 0) {
                int file = R.raw.ok;

                if (str.contains(getString(R.string.canceled))) file = R.raw.canceled;

                media = MediaPlayer.create(context, file);
                media.start();

                media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        if (context==null) return;

                        mediaPlayer.reset();
                        mediaPlayer.release();
                    }
                });
            }

            // The reply text goes into txt_check even when it is empty, replacing the roll count
            // shown by checkBarcode.
            findViewById(R.id.txt_check).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.txt_check)).setText(str);

            findViewById(R.id.edittext_barcode).requestFocus();
        }
    }

    /**
     * Assigns a tadbir code to the device chosen in device mode. "ok" plays done, "no_cutter"
     * plays no_cutter, and any other non-empty reply plays repeated.
     */
    private class SetDeviceTask extends AsyncTask<Integer, Integer, String> {
        private final int device_index, code;

        SetDeviceTask(int device_index, int code) {
            this.device_index = device_index;
            this.code = code;
        }

        protected String doInBackground(Integer... urls) {
            FormBody.Builder data = new FormBody.Builder();

            data.add("action", "set_device");
            data.add("password_code", C.password_code);
            data.add("device_index", String.valueOf(device_index));
            data.add("code", String.valueOf(code));

            return Func.sendData(data.build());
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String str) {
            if (context==null) return;

            findViewById(R.id.progress).setVisibility(View.GONE);

            if (str.length() > 0) {
                try {
                    int file = R.raw.repeated;

                    if (str.equals("ok")) file =  R.raw.done;
                    else if (str.equals("no_cutter")) file = R.raw.no_cutter;

                    media = MediaPlayer.create(context, file);
                    media.start();

                    media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            if (context==null) return;

                            mediaPlayer.reset();
                            mediaPlayer.release();
                        }
                    });
                } catch (Exception e) {
                    Log.e("msg", "error", e);
                }
            }

            if (findViewById(R.id.lin_pda).getVisibility() == View.GONE) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (context==null) return;

                        zxing.resumeCameraPreview(result_handler);
                    }
                }, 512);
            }
        }
    }

    /**
     * Sends a tadbir code in tadbir mode; any non-empty reply plays the done cue.
     */
    private class SetTadbirListTask extends AsyncTask<Integer, Integer, String> {
        private final int code;

        SetTadbirListTask(int code) {
            this.code = code;
        }

        protected String doInBackground(Integer... urls) {
            FormBody.Builder data = new FormBody.Builder();

            data.add("action", "set_tadbir_list");
            data.add("password_code", C.password_code);
            data.add("code", String.valueOf(code));

            return Func.sendData(data.build());
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String str) {
            if (context==null) return;

            findViewById(R.id.progress).setVisibility(View.GONE);

            if (str.length() > 0) {
                try {
                    int file = R.raw.done;

                    media = MediaPlayer.create(context, file);
                    media.start();

                    media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            if (context==null) return;

                            mediaPlayer.reset();
                            mediaPlayer.release();
                        }
                    });
                } catch (Exception e) {
                    Log.e("msg", "error", e);
                }
            }

            if (findViewById(R.id.lin_pda).getVisibility() == View.GONE) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (context==null) return;

                        zxing.resumeCameraPreview(result_handler);
                    }
                }, 512);
            }
        }
    }

    /**
     * Logs in from a scanned login code. The reply is '~'-separated into status, name, mobile,
     * password_code, email and can_send_sms.
     */
    private class SigninTask extends AsyncTask<Integer, Integer, String> {
        private final String mobile, password, code;

        SigninTask(String mobile, String password, String code) {
            this.mobile = mobile;
            this.password = password;
            this.code = code;
        }

        protected String doInBackground(Integer... urls) {
            FormBody.Builder data = new FormBody.Builder();

            data.add("action", "signin");
            data.add("mobile", mobile);
            data.add("password", password);
            data.add("code", code);

            String str = Func.sendData(data.build());

            String[] arr = str.split("~");

            // On "ok", C.password_code is set before C.downloadData(db, context) is called, all in
            // the background.
            if (arr[0].equals("ok")) {
                C.password_code = arr[3];
                C.downloadData(db, context);
            }

            return str;
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String str) {
            if (context==null) return;

            findViewById(R.id.progress).setVisibility(View.GONE);

            if (str.length()==0) return;

            String[] arr = str.split("~");

            // Copies the reply into C and into the "setting" preferences, then restarts the screen
            // with no code. An "invalid.user" reply shows a toast. Other replies do nothing and
            // leave the camera paused, since checkBarcode returned without resuming it.
            if (arr[0].equals("ok")) {
                C.name = arr[1];
                C.mobile = arr[2];
                C.password_code = arr[3];
                C.email = arr[4];
                C.can_send_sms = Integer.parseInt(arr[5]);
                C.code = code;

                SharedPreferences settings = getSharedPreferences("setting", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("can_send_sms", C.can_send_sms);
                editor.putString("password_code", C.password_code);
                editor.putString("mobile", C.mobile);
                editor.putString("name", C.name);
                editor.putString("code", C.code);
                editor.putString("email", C.email);
                editor.apply();

                Intent intent = new Intent(context, ViewBasket.class);
                startActivity(intent);
                finish();
            }
            else {
                if (arr[0].equals("invalid.user")) C.showToast(activity, getString(R.string.invalid_user));
            }
        }

        @Override
        protected void onCancelled() {
            if (!dbInUse(this)) db.close();
        }
    }

    /**
     * The parameter order is (kindex, driver_index); both callers pass the basket number first.
     */
    private class SetDriverTask extends AsyncTask<Integer, Integer, String> {
        private final int driver_index, kindex;

        SetDriverTask(int kindex, int driver_index) {
            this.driver_index = driver_index;
            this.kindex = kindex;
        }

        protected String doInBackground(Integer... urls) {
            FormBody.Builder data = new FormBody.Builder();

            data.add("action", "set_driver");
            data.add("password_code", C.password_code);
            data.add("driver_index", String.valueOf(driver_index));
            data.add("kindex", String.valueOf(kindex));

            return Func.sendData(data.build());
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String str) {
            if (context==null) return;

            findViewById(R.id.progress).setVisibility(View.GONE);

            if (str.length() > 0) {
                try {
                    int file = R.raw.repeated;

                    if (str.equals("ok")) file =  R.raw.done;

                    media = MediaPlayer.create(context, file);
                    media.start();

                    media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            if (context==null) return;

                            mediaPlayer.reset();
                            mediaPlayer.release();
                        }
                    });
                } catch (Exception e) {
                    Log.e("msg", "error", e);
                }
            }

            // Resumes the preview after 2048 ms, four times the delay the other tasks use.
            if (findViewById(R.id.lin_pda).getVisibility() == View.GONE) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (context==null) return;

                        zxing.resumeCameraPreview(result_handler);
                    }
                }, 2048);
            }
        }
    }

    /**
     * Sends a QC barcode. The reply splits on '~' into status, serial, name and barcode. "ok"
     * counts a success, "cancel" beeps and shows a no-barcode toast, "repeated" plays its cue, and
     * anything else plays the done cue.
     */
    private class SetQCStatusTask extends AsyncTask<Integer, Integer, String> {
        private final String barcode;

        SetQCStatusTask(String barcode) {
            this.barcode = barcode;
        }

        protected String doInBackground(Integer... urls) {
            FormBody.Builder data = new FormBody.Builder();

            data.add("action", "set_qc_status");
            data.add("password_code", C.password_code);
            data.add("barcode", barcode);

            return Func.sendData(data.build());
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String str) {
            if (context==null) return;

            findViewById(R.id.progress).setVisibility(View.GONE);

            if (str.length() > 0) {
                try {
                    int file = R.raw.done;
                    String[] arr = str.split("~");

                    if (arr[0].equals("ok")) qc_success_count ++;

                    if (arr[0].equals("cancel")) {
                        file = R.raw.beep;

                        C.showToast(activity, getString(R.string.no_barcode));
                    }
                    else {
                        if (arr[0].equals("repeated")) file = R.raw.repeated;
                    }

                    if (arr[0].equals("repeated") || arr[0].equals("ok")) {
                        // For ok and repeated, fills the good_detail template by replacing its
                        // placeholder words barcode, serial, name and count, in that order.
                        str = getString(R.string.good_detail).replace("barcode", arr[3]).replace("serial", arr[1]).replace("name", arr[2]).replace("count", String.valueOf(qc_success_count));

                        ((TextView)findViewById(R.id.txt_good_detail)).setText(str);

                        findViewById(R.id.lin_good_detail).setVisibility(View.VISIBLE);
                    }

                    media = MediaPlayer.create(context, file);
                    media.start();

                    media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            if (context==null) return;

                            mediaPlayer.reset();
                            mediaPlayer.release();
                        }
                    });
                } catch (Exception e) {
                    Log.e("msg", "error", e);
                }
            }

            if (findViewById(R.id.lin_pda).getVisibility() == View.GONE) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (context==null) return;

                        zxing.resumeCameraPreview(result_handler);
                    }
                }, 512);
            }
        }
    }

    /**
     * Posts a barcode with action add to a fixed admin endpoint. The first reply line is a status:
     * not_exists, repeated or other. With the PDA panel up, the remaining lines are listed under a
     * count, so a three-line reply of status, A and B shows count 2 followed by A and B. Otherwise
     * the camera preview is resumed.
     */
    private class ExcellBarcodeTask extends AsyncTask<Integer, Integer, String> {
        private final String barcode;

        ExcellBarcodeTask(String barcode) {
            this.barcode = barcode;
        }

        protected String doInBackground(Integer... urls) {
            FormBody.Builder data = new FormBody.Builder();

            data.add("action", "add");
            data.add("code", barcode);

            return Func.sendData(data.build(), "https://www.store.example/admin/excell_barcode");
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String str) {
            if (context==null) return;

            findViewById(R.id.progress).setVisibility(View.GONE);

            if (str.length() > 0) {
                String[] arr = str.split("\n");
                str = arr[0];

                try {
                    int file = R.raw.ok;

                    if (str.equals("not_exists")) {
                        file = R.raw.beep;

                        C.showToast(activity, getString(R.string.no_barcode));
                    }
                    else {
                        if (str.equals("repeated")) file = R.raw.repeated;
                    }

                    media = MediaPlayer.create(context, file);
                    media.start();

                    media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            if (context==null) return;

                            mediaPlayer.reset();
                            mediaPlayer.release();
                        }
                    });
                } catch (Exception e) {
                    Log.e("msg", "error", e);
                }

                if (findViewById(R.id.lin_pda).getVisibility() == View.VISIBLE) {
                    str = "";

                    if (arr.length > 1) {
                        str = getString(R.string.count) + ": " + (arr.length - 1);

                        for (int i = 1; i < arr.length; i ++) {
                            str += "\n" + arr[i];
                        }
                    }

                    ((TextView)findViewById(R.id.txt_check)).setText(str);
                }
                else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (context==null) return;

                            zxing.resumeCameraPreview(result_handler);
                        }
                    }, 512);
                }
            }
        }
    }

    /**
     * Records a variz for the basket with its amount, note, kind and date parts. An "ok" reply
     * switches the form to its done text and shows the Again button; anything else leaves the
     * preview panel as it was.
     */
    private class VarizTask extends AsyncTask<Integer, Integer, Boolean> {
        private final String des;
        private final int price, account, cdate0, cdate1, cdate2, code;

        VarizTask(String des, int price, int account, int cdate0, int cdate1, int cdate2, int code) {
            this.des = des;
            this.price = price;
            this.account = account;
            this.cdate0 = cdate0;
            this.cdate1 = cdate1;
            this.cdate2 = cdate2;
            this.code = code;
        }

        protected Boolean doInBackground(Integer... urls) {
            FormBody.Builder data = new FormBody.Builder();

            data.add("action", "variz");
            data.add("password_code", C.password_code);
            data.add("code", String.valueOf(code));
            data.add("des", des);
            data.add("price", String.valueOf(price));
            data.add("account", String.valueOf(account));
            data.add("cdate0", String.valueOf(cdate0));
            data.add("cdate1", String.valueOf(cdate1));
            data.add("cdate2", String.valueOf(cdate2));

            String str = Func.sendData(data.build(), "https://www.store.example/admin/archive_home");

            if (str.equals("ok")) {
                return true;
            }
            else return false;
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean done) {
            if (context==null) return;

            findViewById(R.id.progress).setVisibility(View.GONE);

            if (done) {
                (findViewById(R.id.btn_variz_next)).setVisibility(View.GONE);
                (findViewById(R.id.btn_variz_again)).setVisibility(View.VISIBLE);

                ((TextView)findViewById(R.id.variz1)).setText(R.string.variz_done);
            }
        }
    }

}
