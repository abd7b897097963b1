/*
 * Gathers static helpers for HTTP, fonts, views, bitmaps, the keyboard, text and intents. Every
 * network call first passes its URL through route, so setting the normebex.server property
 * redirects both form posts and file downloads. Network failures never reach the caller. sendData
 * answers "" both for an exception and for a non-2xx reply. downloadFile deletes the target file
 * when an exception occurs.
 */
package com.normebex.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Static helpers: network, fonts, bitmaps and keypad.
 * The system property normebex.server (for example http://127.0.0.1:8080), when set, sends every
 * request and download made here to that server, path and query kept.
 */
class Func {

    /**
     * One client is shared by every request here, so OkHttp can reuse its connection pool and
     * threads across calls.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private static String route(String url) {
        String server = System.getProperty("normebex.server", "");
        if (server.isEmpty()) return url;
        HttpUrl from = HttpUrl.get(url);
        // encodedPath replaces any path given in the property, so only its scheme, host and port
        // survive.
        return HttpUrl.get(server).newBuilder().encodedPath(from.encodedPath())
                .encodedQuery(from.encodedQuery()).build().toString();
    }

    /** Posts the form to C.SEND_URL and returns the reply body, or "" on any failure. */
    static String sendData(FormBody body) {
        return sendData(body, C.SEND_URL);
    }

    /** Posts the form to url and returns the reply body, or "" on any failure. */
    static String sendData(FormBody body, String url) {
        // route runs inside the try-with-resources header, so its exceptions are caught below too;
        // closing the Response frees the connection even when the body is not read.
        try (Response response = client.newCall(new Request.Builder().url(route(url)).post(body).build()).execute()) {
            // A non-2xx status gives the same "" as an exception, so callers see an empty reply
            // and a failure alike.
            return response.isSuccessful() ? response.body().string() : "";
        } catch (Exception e) {
            Log.e("msg", "error", e);
            return "";
        }
    }

    /** Saves the body of url to path; a failed download leaves no file. */
    static void downloadFile(String url, String path) {
        // The File is built before the request so the catch block can delete whatever a broken
        // copy left at path.
        File file = new File(path);
        try (Response response = client.newCall(new Request.Builder().url(route(url)).build()).execute()) {
            // On a non-2xx status the method returns before any stream opens, so no file is
            // created and an existing one is left untouched.
            if (!response.isSuccessful()) return;
            // Opening FileOutputStream truncates any existing file; both streams close before the
            // outer response does.
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Copies in 8192-byte chunks until read returns -1 at end of stream, writing only
                // the n bytes each read filled.
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            Log.e("msg", "error", e);
            // Runs after any network, read or write exception; it deletes whatever sits at path,
            // including an older file if the request failed before writing.
            file.delete();
        }
    }

    static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, which counts as offline here;
        // BasketTest forces that case.
        return info != null && info.isConnected();
    }

    static Typeface getTypeface(Context context) {
        // Loads the C.FONT_FARSI asset afresh on each call, so callers can keep the result and
        // hand it to applyTypeface.
        return Typeface.createFromAsset(context.getAssets(), C.FONT_FARSI);
    }

    static void setFont(Context context, TextView view, String font) {
        view.setTypeface(Typeface.createFromAsset(context.getAssets(), font));
    }

    /** Sets the typeface on every TextView in the tree. */
    static void applyTypeface(View view, Typeface typeface) {
        // Walks depth-first: a TextView or any subclass such as Button or EditText gets the
        // typeface, a ViewGroup passes it to each child, and other views are skipped.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) applyTypeface(group.getChildAt(i), typeface);
        }
    }

    /** The root ViewGroup above the view (the view itself when it is the root). */
    static ViewGroup getParentView(View view) {
        while (view.getParent() instanceof View) view = (View) view.getParent();
        // The loop climbs while the parent is itself a View, so the topmost view is returned, or
        // null when that view is not a ViewGroup.
        return view instanceof ViewGroup ? (ViewGroup) view : null;
    }

    static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
        // A null bitmap yields null instead of failing on getWidth.
        if (bitmap == null) return null;
        // A new ARGB_8888 bitmap starts fully transparent and has an alpha channel, so the corners
        // outside the mask stay clear.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Draws the mask first; radius is in pixels and is used for both the x and y corner radii.
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        // SRC_IN keeps source pixels only where the mask is opaque, so the image takes the rounded
        // shape with anti-aliased edges.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    static int dipToPixels(Context context, int dip) {
        // Scales by display density and rounds to the nearest pixel; at density 1.5, 10 dip gives
        // 15 px, and 3 dip gives 4.5, which rounds to 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics()));
    }

    static void hideKeypad(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard for the window holding view; the view must be attached, or it
        // has no window token.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    static void showKeypad(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    static String convertPersianToEnglishDigits(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // Maps Extended Arabic-Indic digits U+06F0 to U+06F9 to ASCII by their offset, so
            // U+06F5 gives '0' + 5 = '5'. Other characters, including Arabic-Indic U+0660 to
            // U+0669, pass through unchanged.
            out.append(c >= '\u06F0' && c <= '\u06F9' ? (char) ('0' + c - '\u06F0') : c);
        }
        return out.toString();
    }

    /** Seconds as minutes:seconds. */
    static String convertNumberIntoTime(int seconds) {
        // Locale.US keeps ASCII digits, and minutes are not wrapped at an hour: 119 gives 01:59, 0
        // gives 00:00 and 3600 gives 60:00.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    static void showUrl(String url, Context context) {
        // startActivity throws ActivityNotFoundException when no app handles the URI; nothing here
        // catches it.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Shares the good's name and its link, the one BeginBackup opens. */
    static void shareGood(Context context, Good good) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, good.name);
        // Name and link share one text extra on separate lines; kindex 101 gives a link ending in
        // /show/101.
        intent.putExtra(Intent.EXTRA_TEXT, good.name + C.NEWLINE + C.MAIN_URL + "/show/" + good.kindex);
        context.startActivity(intent);
    }
}
