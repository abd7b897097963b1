/*
 * Shows the store's site in a web view and offers two ways to pick an item: a camera barcode
 * scanner and a typed code field. Both paths end in checkBarcode, which queries the server on a
 * worker thread. When the first "~" field of the reply is "good", it shows the item's name and a
 * quantity field; the go button then loads the basket page with that quantity into the web view.
 * The btn_cancel branch of onClick is the shared reset that hides those views and returns to
 * scanning or typing, depending on whether a scanner exists. The zxing field holds at most one
 * scanner view; it is created lazily and is stopped and nulled on back, showroom and destroy.
 */
package com.normebex.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import okhttp3.FormBody;

public class Begin extends AppCompatActivity {

    /**
     * Main-thread handler that carries the delayed focus, keypad, preview-resume and lookup
     * runnables, so their work runs on the UI thread.
     */
    private final Handler handler=new Handler();
    /**
     * Not final so onDestroy can null it; the delayed runnables check it and skip their view work
     * once the activity is gone.
     */
    private Context context=this;
    private final Activity activity=this;
    private ZXingScannerView zxing;
    /**
     * Receives each scan result. The preview is resumed later with this same handler, either from
     * the btn_cancel branch or from startBarcode.
     */
    private final ZXingScannerView.ResultHandler result_handler=new ZXingScannerView.ResultHandler() {
        @Override
        public void handleResult(Result result) {
            // The scanned text is passed on unchanged; empty text makes checkBarcode fall through
            // to the cancel reset.
            String u=result.getText();
            Log.d("msg","u: "+u);
            checkBarcode(u);
        }
    };

    /**
     * Debounced lookup of a typed code. Clearing the field afterwards fires the text watcher with
     * empty text, which cancels without reposting, so a code is looked up only once.
     */
    private final Runnable good_index_lookup=new Runnable() {
        @Override
        public void run() {
            if (context==null)return;
            String text = ((EditText)findViewById(R.id.edittext_good_index)).getText().toString();
            if (!text.isEmpty()){
                checkBarcode(text);
                ((EditText)findViewById(R.id.edittext_good_index)).setText("");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.begin);

        // If the version lookup fails, the error is logged and the title stays the plain app name.
        String app_title=getString(R.string.app_name);

        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            app_title += " (" + info.versionName + ")";
        }
        catch (Exception ex) {
            Log.e("msg", "error", ex);
        }
        ((TextView)findViewById(R.id.txt_header_title)).setText(app_title);

        ((EditText)findViewById(R.id.edittext_zxing)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // GO on the quantity keyboard presses btn_zxing, reaching the listener that
                // checkBarcode installed. Returning true consumes every editor action, not only
                // GO.
                if (actionId == EditorInfo.IME_ACTION_GO){
                    findViewById(R.id.btn_zxing).performClick();
                }
                return true;
            }
        });

        ((EditText)findViewById(R.id.edittext_good_index)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override public void afterTextChanged(Editable s) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The lookup waits until typing has paused for 500 ms, so it gets the whole code.
                handler.removeCallbacks(good_index_lookup);
                // Empty text, as after good_index_lookup clears the field, removes any pending
                // lookup without posting a new one.
                if (s.length()>0) handler.postDelayed(good_index_lookup, 500);
            }
        });

        ((WebView)findViewById(R.id.webview)).getSettings().setJavaScriptEnabled(true);
        ((WebView)findViewById(R.id.webview)).setWebViewClient(new WebViewClient());
        ((WebView)findViewById(R.id.webview)).loadUrl("https://www.storefront.example");

        // A long press opens ViewBasket with action "barcode", while a normal press reaches
        // onClick and passes "pda".
        findViewById(R.id.lin_pda_button).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent t=new Intent(context,ViewBasket.class);
                t.putExtra("action","barcode");
                startActivity(t);
                return true;
            }
        });

        //set typeface for all views
        Func.applyTypeface(Func.getParentView(findViewById(R.id.txt_header_title)), Func.getTypeface(context));

    }

    @Override
    public void onDestroy() {
        // The camera is released, and context is nulled so delayed runnables that check it stop
        // touching views after destruction.
        if (zxing!=null) zxing.stopCamera();
        context=null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed(){
        // While the scanner panel shows, back closes it and drops the scanner instead of leaving
        // the activity; the next barcode press builds a new one.
        if (findViewById(R.id.lin_zxing).getVisibility()==View.VISIBLE){
            findViewById(R.id.lin_zxing).setVisibility(View.GONE);
            if (zxing!=null){
                zxing.stopCamera();
                zxing=null;
            }
        }
        else
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 0 matches the request made from lin_barcode_button; a denial or an empty
        // result does nothing.
        if (requestCode==0 && grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
            startBarcode();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Dispatches on view id through separate if checks. The btn_cancel branch is also reached
     * through performClick, from checkBarcode and from the go button listener.
     */
    public void onClick (View view){

        if (view.getId() == R.id.lin_back){
            ((WebView)findViewById(R.id.webview)).goBack();
        }
        if (view.getId() == R.id.btn_cancel){
            findViewById(R.id.txt_zxing).setVisibility(View.INVISIBLE);
            findViewById(R.id.edittext_zxing).setVisibility(View.INVISIBLE);
            findViewById(R.id.btn_cancel).setVisibility(View.INVISIBLE);
            findViewById(R.id.btn_zxing).setVisibility(View.INVISIBLE);
            Func.hideKeypad(context,findViewById(R.id.edittext_zxing));

            // With no scanner the typed-code field is shown again and focused after 500 ms; with a
            // scanner the preview is resumed after 500 ms instead.
            if (zxing==null){
                findViewById(R.id.edittext_good_index).setVisibility(View.VISIBLE);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (context==null)return;
                        findViewById(R.id.edittext_good_index).requestFocus();
                    }
                }, 500);
            }
            else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Back or showroom within the 500 ms may have dropped the scanner.
                        if (context==null || zxing==null)return;
                        zxing.resumeCameraPreview(result_handler);
                    }
                }, 500);
            }
        }
        if (view.getId() == R.id.lin_showroom_button){

            // Switches to typed entry: any scanner is stopped and dropped so the camera is
            // released, and the scanner container is hidden while the code field shows.
            if (zxing!=null){
                zxing.stopCamera();
                zxing=null;
            }

            findViewById(R.id.lin_zxing).setVisibility(View.VISIBLE);
            findViewById(R.id.edittext_good_index).setVisibility(View.VISIBLE);
            findViewById(R.id.zxing).setVisibility(View.GONE);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (context==null)return;
                    findViewById(R.id.edittext_good_index).requestFocus();
                }
            }, 500);

            findViewById(R.id.txt_zxing).setVisibility(View.INVISIBLE);
            findViewById(R.id.edittext_zxing).setVisibility(View.INVISIBLE);
            findViewById(R.id.btn_cancel).setVisibility(View.INVISIBLE);
            findViewById(R.id.btn_zxing).setVisibility(View.INVISIBLE);

        }
        if (view.getId() == R.id.lin_barcode_button){
            // Without camera permission it asks with request code 0, and
            // onRequestPermissionsResult starts the scanner once the permission is granted.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED) {
                startBarcode();
            }
            else
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},0);
        }
        if (view.getId() == R.id.lin_pda_button){
            Intent t=new Intent(context,ViewBasket.class);
            t.putExtra("action","pda");
            startActivity(t);
        }
    }

    /**
     * Views are touched only from runOnUiThread blocks, since the request runs on a new worker
     * thread. Any reply other than a "good" one, and an empty reply, ends in the btn_cancel reset.
     */
    private void checkBarcode(final String u){
        if (!u.isEmpty()){
            // With no network the reset happens at once and no thread is started.
            if (!Func.isNetworkAvailable(context)){
                findViewById(R.id.btn_cancel).performClick();
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {

                    FormBody.Builder form = new FormBody.Builder();
                    form.add("action", "detail");
                    form.add("kindex", u);
                    String result=Func.sendData(form.build());

                    if (!result.isEmpty()){
                        String [] ar=result.split("~");
                        // A "good" reply needs at least three fields; "good~Name~Detail" shows as
                        // "Name" and "Detail" on two lines.
                        if (ar[0].equals("good")){
                            final String name=ar[1]+"\n"+ar[2];
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById(R.id.edittext_good_index).setVisibility(View.INVISIBLE);
                                    findViewById(R.id.txt_zxing).setVisibility(View.VISIBLE);
                                    ((TextView)findViewById(R.id.txt_zxing)).setText(name);
                                    findViewById(R.id.edittext_zxing).setVisibility(View.VISIBLE);
                                    ((EditText)findViewById(R.id.edittext_zxing)).setText("");
                                    findViewById(R.id.edittext_zxing).requestFocus();
                                    // The keypad opens 500 ms after focus, and only if the
                                    // activity still exists.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (context==null)return;
                                            Func.showKeypad(context,findViewById(R.id.edittext_zxing));
                                        }
                                    }, 500);
                                    findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
                                    findViewById(R.id.btn_zxing).setVisibility(View.VISIBLE);
                                    // The listener is replaced on each good reply, so it always
                                    // uses the latest code u. It resets the views first, then
                                    // loads the basket page with the quantity and the code as its
                                    // dcount and good_index query parameters.
                                    findViewById(R.id.btn_zxing).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            String qty=((EditText)findViewById(R.id.edittext_zxing)).getText().toString();
                                            if (qty.isEmpty())return;
                                            findViewById(R.id.btn_cancel).performClick();
                                            Log.d("msg","add basket "+u+": "+qty);
                                            String d="https://www.storefront.example/basket?redirect=true&dcount="+qty+"&good_index="+u;
                                            ((WebView)findViewById(R.id.webview)).loadUrl(d);
                                        }
                                    });
                                }
                            });
                        }
                        else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById(R.id.btn_cancel).performClick();
                                }
                            });
                        }
                    }
                    else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.btn_cancel).performClick();
                            }
                        });
                    }
                }
            }).start();
        }
        else {
            findViewById(R.id.btn_cancel).performClick();
        }
    }

    /**
     * Shows the scanner panel and hides every entry view. The first call creates the scanner, adds
     * it to the container and starts the camera; later calls only resume its preview.
     */
    private void startBarcode(){
        findViewById(R.id.zxing).setVisibility(View.VISIBLE);
        findViewById(R.id.lin_zxing).setVisibility(View.VISIBLE);
        findViewById(R.id.edittext_good_index).setVisibility(View.INVISIBLE);
        findViewById(R.id.txt_zxing).setVisibility(View.INVISIBLE);
        findViewById(R.id.edittext_zxing).setVisibility(View.INVISIBLE);
        findViewById(R.id.btn_cancel).setVisibility(View.INVISIBLE);
        findViewById(R.id.btn_zxing).setVisibility(View.INVISIBLE);
        if (zxing==null){
            zxing=new ZXingScannerView(context);
            ((ViewGroup)findViewById(R.id.zxing)).addView(zxing);
            zxing.setResultHandler(result_handler);
            zxing.startCamera();
        }
        else {
            zxing.resumeCameraPreview(result_handler);
        }
    }
}
