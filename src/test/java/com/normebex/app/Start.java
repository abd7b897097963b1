/*
 * Finds the package's launcher activities through the package manager, starts each one with its
 * launch intent, and prints its label, class name and visible text. The app reads the server URL
 * from the normebex.server system property. When that property is empty, this run starts its own
 * server, sets the property, and stops the server at the end.
 */
package com.normebex.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.ShopServer;

/**
 * Starts the app in its host here, Robolectric (`mvn -B -ntp test -Dtest=Start`): starts the shop server stand-in
 * unless -Dnormebex.server names one, opens each launcher through its manifest intent and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // An empty or absent property means no server was named, so one is started and its URL
        // published. Otherwise server stays null and is neither started nor stopped here.
        ShopServer server = System.getProperty("normebex.server", "").isEmpty() ? ShopServer.start(0) : null;
        if (server != null) System.setProperty("normebex.server", server.url());
        // AsyncTask work runs inline on the calling thread, so setup returns with its background
        // loads already finished before printing.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : manager.queryIntentActivities(main, 0)) {
            Intent launch = new Intent(main).setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            // Each activity class is loaded by the name the manifest gives and taken through
            // create, start, resume and visible by setup.
            Activity screen = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch)
                    .setup().get();
            System.out.println("== " + info.loadLabel(manager) + " (" + info.activityInfo.name + ")");
            print(screen.getWindow().getDecorView());
        }
        if (server != null) server.stop();
    }

    private static void print(View view) {
        // A hidden view skips its whole subtree. Views print depth-first in child order, indented
        // two spaces, and buttons and edit fields are included because they are TextViews.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
