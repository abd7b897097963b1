/*
 * Launch screen with two paths. A VIEW intent whose data URI has at least two path segments is
 * routed to ListGood, then the activity finishes without showing a layout. Any other launch shows
 * the brand layout, opens the database and runs a chain of animations, each stage started from the
 * end listener of the one before. The chain ends by opening Signin or Main, closing the database
 * and finishing, and nulling context in onDestroy makes any later listener return early.
 */
package com.normebex.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

public class BeginBackup extends AppCompatActivity {

    /**
     * Not final so onDestroy can clear it, which stops the animation chain from navigating after
     * destruction.
     */
    private Context context=this;
    private TableMain db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent=getIntent();
        String action=intent.getAction();
        Uri u=intent.getData();
        // Launches without VIEW or without data, and URIs with fewer than two segments, fall
        // through to the animated screen.
        if(Intent.ACTION_VIEW.equals(action) && u!=null){
            // For a path like ".../show/15", the second-to-last segment picks the target and the
            // last is parsed as the index, here kindex 15. A non-numeric last segment opens
            // nothing.
            if(u.getPathSegments().size() >= 2){
                String target= u.getPathSegments().get(u.getPathSegments().size() - 2);
                try {
                    // A target other than "show" or "sublist" opens nothing but still finishes
                    // below.
                    if (target.equals("show")){
                        int kindex=Integer.parseInt(Objects.requireNonNull(u.getLastPathSegment()));
                        Intent t=new Intent(context,ListGood.class);
                        t.putExtra("kindex",kindex);
                        startActivity(t);
                    }
                    else if (target.equals("sublist")){
                        int sublist_index=Integer.parseInt(Objects.requireNonNull(u.getLastPathSegment()));
                        Intent t=new Intent(context,ListGood.class);
                        t.putExtra("sublist_index",sublist_index);
                        startActivity(t);
                    }
                } catch (NumberFormatException ex) {
                    Log.e("msg", "error", ex);
                }
                // Runs for every routed URI, including unknown targets and numbers that fail to
                // parse, so this path never shows the layout or opens the database.
                finish();
                return;
            }
        }

        setContentView(R.layout.begin_backup);

        // The database stays open through the whole animation and is closed just before
        // finishing, or at destroy if the animation is cut short.
        db=new TableMain(context);
        db.open();

        final View imageview_arm=findViewById(R.id.imageview_arm);
        final TextView txt_app_brand=findViewById(R.id.txt_app_brand);
        final View txt_url=findViewById(R.id.txt_url);

        String app_name=getString(R.string.app_brand);

        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            app_name += " (" + info.versionName + ")";
        }
        catch (Exception ex) {
            Log.e("msg", "error", ex);
        }
        txt_app_brand.setText(app_name);

        // Each element first snaps over 8 ms to a hidden start state and is then animated back to
        // rest. The whole chain takes about 8 + 1024 + 8 + 512 + 8 + 256 = 1816 ms before the next
        // screen opens.
        imageview_arm.animate().setDuration(8).scaleX(8).scaleY(8).translationX(1000).translationY(-1000).alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                // Every stage checks context so that a destroyed activity neither animates on nor
                // starts another screen.
                if (context==null)return;
                imageview_arm.clearAnimation();
                imageview_arm.setVisibility(View.VISIBLE);
                imageview_arm.animate().setDuration(1024).scaleX(1).scaleY(1).translationX(0).translationY(0).alpha(1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        if (context==null)return;
                        imageview_arm.clearAnimation();
                        txt_app_brand.animate().setDuration(8).translationY(8).alpha(0).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animator) {
                                super.onAnimationEnd(animator);
                                if (context==null)return;
                                txt_app_brand.clearAnimation();
                                txt_app_brand.setVisibility(View.VISIBLE);
                                txt_app_brand.animate().setDuration(512).translationY(0).alpha(1).setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        super.onAnimationEnd(animator);
                                        if (context==null)return;
                                        txt_app_brand.clearAnimation();
                                        txt_url.animate().setDuration(8).translationY(8).alpha(0).setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animator) {
                                                super.onAnimationEnd(animator);
                                                if (context==null)return;
                                                txt_url.clearAnimation();
                                                txt_url.setVisibility(View.VISIBLE);
                                                txt_url.animate().setDuration(256).translationY(0).alpha(1).setListener(new AnimatorListenerAdapter() {
                                                    @Override
                                                    public void onAnimationEnd(Animator animator) {
                                                        super.onAnimationEnd(animator);
                                                        if (context==null)return;
                                                        txt_url.clearAnimation();

                                                        Intent t;
                                                        // An empty C.mobile sends the user to Signin with
                                                        // action "choose"; otherwise Main opens.
                                                        if (C.mobile.length()==0){
                                                            t=new Intent(context,Signin.class);
                                                            t.putExtra("action","choose");
                                                        }
                                                        else {
                                                            t=new Intent(context,Main.class);
                                                        }
                                                        startActivity(t);//redirect to sign-in or Main page
                                                        db.close();
                                                        finish();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });


        //set typeface for all views
        Func.applyTypeface(Func.getParentView(txt_app_brand), Func.getTypeface(context));

    }

    @Override
    public void onDestroy() {

        // db stays null when the routed URI path returned before opening it, so the guard skips
        // the close there.
        if (db!=null) db.close();
        context=null;
        super.onDestroy();
    }

}
