/*
 * Builds the home screen from the local database and keeps it animated. A banner pager with
 * indicator dots and a news pager each advance on their own timer. A row of goods pulses one item
 * at a time. A floating chat button hides on scroll down and returns on scroll up, and onResume
 * rebuilds the recently visited row. A single Handler runs every timed runnable, and view tags
 * carry their state: current position, a -1 stop flag, the last scroll Y, or the button state. A
 * background RefreshTask downloads data and uploads any stored error log, and onDestroy decides
 * whether it or the task closes the database.
 */
package com.normebex.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

import okhttp3.FormBody;

public class Main extends AppCompatActivity {

    /**
     * Opened in onCreate before any query, shared with RefreshTask, and closed either in onDestroy
     * or in RefreshTask.onCancelled.
     */
    private TableMain db;
    /**
     * Set to null in onDestroy; every delayed runnable and animation callback checks it and
     * returns, which is what ends the self-reposting loops after the activity is gone.
     */
    private Context context = this;
    private final Activity activity = this;
    /**
     * Stays null when there was no network at creation; onDestroy uses that to decide that it must
     * close the database itself.
     */
    private RefreshTask task = null;

    /**
     * Created with no looper argument, so it posts to the main thread's looper; the banner, news,
     * pulse and menu-scroll runnables all share it.
     */
    private final Handler handler = new Handler();
    /**
     * Kept in a field so the runnable can re-post itself from inside a nested animation listener,
     * where this no longer refers to the runnable.
     */
    private Runnable runnable_newest = null;
    /**
     * Index of the lit indicator dot; it must always be a valid index into arrows, since
     * onPageSelected dims that dot before lighting the new one.
     */
    private int current_banner_position = 0;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = new TableMain(context);
        db.open();

        setContentView(R.layout.main);

        findViewById(R.id.lin_menu).setVisibility(View.VISIBLE);
        findViewById(R.id.lin_back).setVisibility(View.INVISIBLE);

        String mobile = C.mobile + "\n" + C.name;
        ((TextView) findViewById(R.id.txt_user_mobile)).setText(mobile);

        // Banner rows are the news entries of kind app; d1 becomes the image key and smalldes the
        // caption, in two parallel arrays with the same index order.
        final List<News> Banner_list = db.searchNews("where (kind=\'app\')",true);
        final String[] banner_arr = new String[Banner_list.size()];
        final String[] smalldes_arr = new String[Banner_list.size()];
        for(int i=0; i<Banner_list.size(); i++) {
            banner_arr[i] = Banner_list.get(i).d1;
            smalldes_arr[i] = Banner_list.get(i).smalldes;
        }

        // A single params object is shared by every dot; the dot's width, height and left margin
        // all come from the radius dimension.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.radius), (int) getResources().getDimension(R.dimen.radius));
        params.setMargins((int) getResources().getDimension(R.dimen.radius), 0, 0, 0);

        // One dot per banner, with only dot 0 lit because the pager starts on page 0.
        final ImageView[] arrows = new ImageView[banner_arr.length];
        for(int i=0; i<banner_arr.length; i++) {
            arrows[i] = new ImageView(context);
            if(i == 0)
                arrows[i].setImageResource((R.drawable.circle_arrow_light));
            else
                arrows[i].setImageResource((R.drawable.circle_arrow));
            arrows[i].setLayoutParams(params);
            ((LinearLayout) findViewById(R.id.lin_arrow)).addView(arrows[i]);
        }

        ImagePager ImgPagerAdaptor = new ImagePager(context, banner_arr, smalldes_arr,"news");

        final ViewPager banner_pager = findViewById(R.id.viewpager_banner);
        banner_pager.setAdapter(ImgPagerAdaptor);
        banner_pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //while the banner is being swiped, ask the parent ScrollView
                //not to intercept the touch events of its children.
                banner_pager.getParent().requestDisallowInterceptTouchEvent(true);
            }
            @Override public void onPageSelected(int position) {
                // Keeps an empty banner list from indexing the empty arrows array.
                if(banner_arr.length == 0) return;  //no banners
                arrows[current_banner_position].setImageResource((R.drawable.circle_arrow));
                arrows[position].setImageResource(R.drawable.circle_arrow_light);
                current_banner_position = position;
            }
        });

        // The screen width in pixels sizes both pagers: the banner is half the width and the news
        // pager a quarter.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ViewGroup.LayoutParams layoutParams =  banner_pager.getLayoutParams();
        // For example, 1080 px wide gives a 540 px tall banner, and an odd 1081 also gives 540.
        layoutParams.height = metrics.widthPixels / 2;
        banner_pager.setLayoutParams(layoutParams);

        //move ViewPaper by Code automatically
        banner_pager.setTag(0);
        // The banner tag holds the page last set by this timer, and -1 stops it. With 3 banners
        // the pages go 0, 1, 2, then back to 0 every 8000 ms.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                //this handler will say the banner_pager to move forward (or to zero, when reach to end)
                //handler will repeat the task every 8 seconds. so duration of each image is 8 sec
                if(context==null) return;
                int pos = (int) banner_pager.getTag();
                // Once -1 is seen the runnable is not posted again, so automatic swiping stays off
                // for the rest of this activity's life.
                if(pos == -1) return; //-1 means user touched it. so stop automatic swiping. (banner_pager.onTouchListener)
                pos++;
                if(pos == banner_arr.length) pos = 0; //back to the first one
                banner_pager.setCurrentItem(pos);
                banner_pager.setTag(pos); //preserve current position
                handler.postDelayed(this, 8000);
            }
        }, 8000);
        //touching the banner stops the automatic swipe; user can still swipe manually.
        banner_pager.setOnTouchListener(new View.OnTouchListener() {
            // Only ACTION_DOWN marks the stop, so the first touch of any gesture ends
            // auto-swiping.
            @Override public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) //-1: user swipes manually
                    banner_pager.setTag(-1);
                return false; //we shouldn't consume this. otherwise can't swipe manually.
            }
        });

        // Takes at most 12 goods whose dcount is above their exists_limit, whose is_exists flag is
        // 1 and whose d1 is non-empty, ordered by is_new then by kindex, both descending.
        final List<Good> Good_list = db.searchGood("where ((dcount>exists_limit) and (is_exists=\'1\') and (d1<>\'\')) " +
                "order by is_new desc,kindex desc limit 0,12",true);
        final ViewGroup lin_newest = findViewById(R.id.lin_newest);
        // One rounded placeholder bitmap is decoded once and shared by every row that has no icon
        // yet.
        final Bitmap blank_icon_bitmap = Func.getRoundedCornerBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.blank), 800);
        for(int i=0; i<Good_list.size(); ++i) {
            final Good good = Good_list.get(i);
            View row = getLayoutInflater().inflate(R.layout.circle, lin_newest, false);

            LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) row.getLayoutParams();
            // Only the first row gets a left margin, so the right margins alone space the items
            // and no gap is doubled.
            if (i == 0)
                layout.leftMargin = (int) (this.getResources().getDimension(R.dimen.margin));
            layout.rightMargin = (int) (this.getResources().getDimension(R.dimen.margin));
            layout.topMargin = (int) (this.getResources().getDimension(R.dimen.margin));
            layout.bottomMargin = (int) (this.getResources().getDimension(R.dimen.margin));
            row.setLayoutParams(layout);

            // Braces are stripped and double spaces collapsed; for example "{Tea}  Box" becomes
            // "Tea  Box" and then "Tea Box".
            good.name = good.name.replace("{", "");
            good.name = good.name.replace("}", "");
            good.name = good.name.replace("  ", " ");

            ((TextView) row.findViewById(R.id.txt_name)).setText(good.name);
            row.findViewById(R.id.txt_name).setVisibility(View.VISIBLE);

            row.findViewById(R.id.lin_circle_back).setBackgroundResource(R.drawable.circle_normebex);

            // A good without an icon shows the placeholder at once; when d1 is set and the network
            // is up, a download replaces the image in this row's ImageView once it finishes.
            if(good.icon == null) {
                good.icon = blank_icon_bitmap;
                if(good.d1.length() > 0 && Func.isNetworkAvailable(context)) {
                    // This local task shadows the field task, so onDestroy neither cancels nor
                    // waits for it.
                    DownloadImageTask task = new DownloadImageTask(context,(ImageView) row.findViewById(R.id.imageview_icon), good.d1);
                    task.execute(0);
                }
            }
            else
                good.icon = Func.getRoundedCornerBitmap(good.icon,800);
            ((ImageView) row.findViewById(R.id.imageview_icon)).setImageBitmap(good.icon);

            // Each click opens ListGood with the kindex of the good captured for this row.
            row.findViewById(R.id.imageview_icon).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Intent intent = new Intent(Main.this.context, ListGood.class);
                    intent.putExtra("kindex", good.kindex);
                    Main.this.startActivity(intent);
                }
            });

            lin_newest.addView(row);
        }

        // The tag holds the index of the child that pulses next.
        lin_newest.setTag(0);
        // One pulse scales a child up to 1.2 over 256 ms, back to 1.0 over 512 ms, then moves the
        // tag on and posts itself again. With 3 children the pulses run 0, 1, 2, 0 with no pause
        // between them.
        runnable_newest = new Runnable() {
            @Override public void run() {
                if(context==null) return;
                final int childPosition = (int) lin_newest.getTag();
                // getChildAt needs the tag to be below the child count; the wrap at 202 and the
                // start guard at 213 keep it there.
                final View child = lin_newest.getChildAt(childPosition);
                child.animate().setDuration(256).scaleX(1.2f).scaleY(1.2f).setListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if(context==null) return;
                        child.clearAnimation();
                        child.setVisibility(View.VISIBLE);
                        child.animate().setDuration(512).scaleX(1.0f).scaleY(1.0f).setListener(new AnimatorListenerAdapter() {
                            @Override public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                if(context==null) return;
                                child.clearAnimation();

                                // Reading the tag again gives the same value as childPosition,
                                // because only this chain writes it.
                                int nextPosition = (int) lin_newest.getTag() + 1;
                                if(nextPosition >= lin_newest.getChildCount())
                                    nextPosition = 0;
                                lin_newest.setTag(nextPosition);

                                // Posting, rather than calling run directly, starts the next pulse
                                // as a fresh message instead of nesting it inside this listener.
                                handler.post(runnable_newest);
                            }
                        });
                    }
                });
            }
        };
        // Starts the loop only when a row exists; otherwise getChildAt(0) would return null.
        if(lin_newest.getChildCount() > 0)
            handler.postDelayed(runnable_newest, 1024);


        // Descriptions of 168 characters or more are cut to their first 168 characters plus "...".
        // A 200-character text becomes 171 characters, and a 167-character text is kept whole.
        final List<News> News_list = db.searchNews("where (kind=\'news\')",false);
        final String[] note_arr = new String[News_list.size()];
        final String[] des_arr = new String[News_list.size()];
        final int[] kindex_arr = new int[News_list.size()];
        for(int i=0; i<News_list.size(); i++) {
            note_arr[i] = News_list.get(i).note;
            if(News_list.get(i).des.length() < 168)
                des_arr[i] = News_list.get(i).des;
            else
                des_arr[i] = News_list.get(i).des.substring(0, 168) + "...";

            kindex_arr[i] = News_list.get(i).kindex;
        }

        // note_arr, des_arr and kindex_arr are parallel, with index i describing the same news
        // item.
        NewsPager NewsPagerAdaptor = new NewsPager(context, note_arr, des_arr, kindex_arr);

        final ViewPager news_pager = findViewById(R.id.viewpager_news);
        news_pager.setAdapter(NewsPagerAdaptor);
        ViewGroup.LayoutParams layoutParams1 =  news_pager.getLayoutParams();
        // For example, a width of 1080 px gives a 270 px tall news pager.
        layoutParams1.height = metrics.widthPixels / 4;
        news_pager.setLayoutParams(layoutParams1);

        //move ViewPaper by Code automatically
        news_pager.setTag(0);
        // Uses the same tag scheme as the banner with a 3200 ms period, but no touch listener here
        // sets this pager's tag to -1.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                //this handler will say the news_pager to move forward (or to zero, when reach to end)
                //handler will repeat the task every 3.2 seconds. so duration of each item is 3.2 sec
                if(context==null) return;
                int pos = (int) news_pager.getTag();
                if(pos == -1) return; //-1 stops automatic swiping
                pos++;
                if(pos == note_arr.length) pos = 0; //back to the first one
                news_pager.setCurrentItem(pos);
                news_pager.setTag(pos); //preserve current position
                handler.postDelayed(this, 3200);
            }
        }, 3200);


        final View scrollview_main = findViewById(R.id.scrollview_main);
        final View imageview_whatsapp = findViewById(R.id.imageview_whatsapp);
        scrollview_main.setTag(0); //last scrollY
        imageview_whatsapp.setTag(0); //0:is-visible, 1:animated-to-be-invisible, 2:animating
        // Direction comes from comparing scrollY with the Y stored in the scroll view's tag, not
        // from oldScrollY.
        scrollview_main.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Clamps negative overscroll values to 0 so they are not read as upward movement.
                if(scrollY < 0) scrollY = 0;
                final int scrollY_last = (int)scrollview_main.getTag();
                final int state = (int)imageview_whatsapp.getTag();
                if(scrollY > scrollY_last) {
                    // Hiding starts only from state 0, and state 2 blocks new animations while one
                    // runs, so a burst of scroll events during the 256 ms does not restart it.
                    if(state == 0) {
                        //should animate to hide with 256px translate
                        imageview_whatsapp.setTag(2);
                        imageview_whatsapp.animate().setDuration(256).translationY(256).setListener(new AnimatorListenerAdapter() {
                            @Override public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                if(context==null) return;
                                imageview_whatsapp.clearAnimation();
                                imageview_whatsapp.setTag(1);
                            }
                        });
                    }
                }
                else if(scrollY < scrollY_last) {
                    // Showing starts only from state 1, that is, once the hide animation has
                    // finished.
                    if(state == 1) {
                        //should animate to show with 0 translate
                        imageview_whatsapp.setTag(2);
                        imageview_whatsapp.animate().setDuration(256).translationY(0).setListener(new AnimatorListenerAdapter() {
                            @Override public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                if(context==null) return;
                                imageview_whatsapp.clearAnimation();
                                imageview_whatsapp.setTag(0);
                            }
                        });
                    }
                }
                // The last Y is stored on every event, even while an animation is running.
                scrollview_main.setTag(scrollY);
            }
        });

        // The app typeface is applied across the view tree that Func.getParentView returns for the
        // arm image.
        Typeface font = Func.getTypeface(context);
        View rootView = Func.getParentView(findViewById(R.id.imageview_arm));
        Func.applyTypeface(rootView, font);

        // Without a network, task stays null and a toast is shown, so onDestroy closes the
        // database itself.
        if(Func.isNetworkAvailable(this)) {
            task = new RefreshTask();
            task.execute(0);
        }
        else
            C.showToast(activity,  getString(R.string.no_internet));
    }

    @Override public void onDestroy() {
        // cancel(true) also asks the worker thread to interrupt.
        if(task != null) task.cancel(true);
        // A refresh that has not finished closes the database in onCancelled, once it is done
        // with it.
        if(task == null || task.getStatus() == AsyncTask.Status.FINISHED) db.close();
        // Clearing context makes all pending runnables and animation listeners return early.
        context = null;
        super.onDestroy();
    }

    @Override public void onResume() {
        // Basket rows with status 0 are counted again on each resume, so the badge is current
        // after returning from other screens.
        int c = db.takeCount("basket", "where (status=\'0\')");
        ((TextView) findViewById(R.id.txt_basket_count)).setText(String.valueOf(c));

        // Defaults to the no-visit panel and switches only when visit rows exist.
        findViewById(R.id.lin_show_visit).setVisibility(View.GONE);
        findViewById(R.id.lin_no_visit).setVisibility(View.VISIBLE);

        // Builds an OR chain of kindex tests. Visits to goods 5 and 9 give "where ((kindex='5') or
        // (kindex='9')) order by kindex desc limit 0,8".
        String q = "";
        List<Visit> visit_list = db.searchVisit("");
        for(int i=0 ; i<visit_list.size() ; ++i) {
            if(q.length() > 0) q += " or ";
            q += "(kindex=\'" + visit_list.get(i).good_index + "\')";
        }
        if(q.length() > 0) {
            q = "where (" + q + ") order by kindex desc limit 0,8";
            final List<Good> Good_list = db.searchGood(q,true);

            findViewById(R.id.lin_show_visit).setVisibility(View.VISIBLE);
            findViewById(R.id.lin_no_visit).setVisibility(View.GONE);

            final ViewGroup lin_visit = findViewById(R.id.lin_visit);
            // onResume runs on every return to this screen, so old rows are removed first or they
            // would pile up.
            lin_visit.removeAllViews();
            Bitmap blank_icon_bitmap = Func.getRoundedCornerBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.blank),800);
            for (int i = 0; i < Good_list.size(); ++i) {
                final Good good = Good_list.get(i);
                View row = getLayoutInflater().inflate(R.layout.circle, lin_visit, false);

                LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) row.getLayoutParams();
                if (i == 0) layout.leftMargin = (int) (this.getResources().getDimension(R.dimen.margin));
                layout.rightMargin = (int) (this.getResources().getDimension(R.dimen.margin));
                row.setLayoutParams(layout);

                if(good.icon == null) {
                    good.icon = blank_icon_bitmap;
                    if(good.d1.length() > 0 && Func.isNetworkAvailable(context)) {
                        DownloadImageTask task = new DownloadImageTask(context, (ImageView) row.findViewById(R.id.imageview_icon), good.d1);
                        task.execute(0);
                    }
                }
                else
                    good.icon = Func.getRoundedCornerBitmap(good.icon, 400);
                ((ImageView) row.findViewById(R.id.imageview_icon)).setImageBitmap(good.icon);

                row.findViewById(R.id.imageview_icon).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        Intent intent = new Intent(Main.this.context, ListGood.class);
                        intent.putExtra("kindex", good.kindex);
                        Main.this.startActivity(intent);
                    }
                });

                lin_visit.addView(row);
            }
        }

        // Sets the transition animation each time the activity comes back to the front.
        overridePendingTransition(R.anim.pull_in, R.anim.pull_out);

        super.onResume();
    }

    /**
     * Back first closes an open end drawer and leaves the activity only when the drawer is already
     * closed.
     */
    @Override public void onBackPressed() {
        if(((DrawerLayout) findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.END))
            ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.END);
        else
            super.onBackPressed();
    }

    /**
     * Dispatches on the view id with separate if blocks, so every check runs; each branch either
     * starts another screen, toggles views or clears local data.
     */
    public void onClick(View v) {
        if(v.getId() == R.id.lin_back) this.onBackPressed();

        if(v.getId() == R.id.imageview_whatsapp) {
            // Opens the chat link through ACTION_VIEW, letting the system choose the app that
            // handles it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/15550100000"));
            startActivity(intent);
        }

        if(v.getId() == R.id.btn_delete_visit) {
            // Clears every visit row; the visit row views stay in lin_visit, hidden, until the
            // next onResume rebuilds them.
            db.runSql("delete from user_visit");
            findViewById(R.id.lin_show_visit).setVisibility(View.GONE);
            findViewById(R.id.lin_no_visit).setVisibility(View.VISIBLE);
        }

        if(v.getId() == R.id.lin_bookmark) {
            Intent i = new Intent(context, ListGood.class);
            i.putExtra("bookmark", "1");
            startActivity(i);
        }

        if(v.getId() == R.id.lin_search) {
            Intent i = new Intent(context, ListGood.class);
            i.putExtra("action", "search");
            startActivity(i);
        }

        if(v.getId() == R.id.lin_basket) {
            startActivity(new Intent(context, ViewBasket.class));
        }

        if(v.getId() == R.id.lin_home) {
            // Starts another Main on top of this one rather than returning to it.
            startActivity(new Intent(context, Main.class));
        }

        if(v.getId() == R.id.lin_menu) {
            ((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(Gravity.END);
        }

        if(v.getId() == R.id.imageview_edit || v.getId() == R.id.txt_user_mobile) {
            Intent i = new Intent(context, Signin.class);
            i.putExtra("action", "save_data");
            startActivity(i);
        }

        if(v.getId() == R.id.menu_barcode) {
            Intent i = new Intent(context, ViewBasket.class);
            i.putExtra("action", "barcode");
            startActivity(i);
        }

        if(v.getId() == R.id.menu_pda) {
            Intent i = new Intent(context, ViewBasket.class);
            i.putExtra("action", "pda");
            startActivity(i);
        }

        if(v.getId() == R.id.menu_sublist || v.getId() == R.id.imageview_banner_sublist) {
            Intent i = new Intent(context, ListSublist.class);
            startActivity(i);
        }

        if(v.getId() == R.id.menu_most_sell || v.getId() == R.id.imageview_banner_most_sell) {
            Intent i = new Intent(context, ListGood.class);
            i.putExtra("action", "most_sell");
            startActivity(i);
        }

        if(v.getId() == R.id.menu_newest) {
            Intent i = new Intent(context, ListGood.class);
            i.putExtra("action", "newest");
            startActivity(i);
        }

        if(v.getId() == R.id.menu_basket_list) {
            Intent i = new Intent(context, ListBasket.class);
            startActivity(i);
        }

        if(v.getId() == R.id.menu_news) {
            Intent i = new Intent(context, ListNews.class);
            i.putExtra("kind", "news");
            startActivity(i);
        }

        if(v.getId() == R.id.menu_about) {
            Intent i = new Intent(context, ViewNews.class);
            i.putExtra("kindex", 10); //id of 'about-us'
            startActivity(i);
        }

        if(v.getId() == R.id.menu_contact) {
            Intent i = new Intent(context, ViewNews.class);
            i.putExtra("kindex", 2); //id of 'contact-us'
            startActivity(i);
        }

        if(v.getId() == R.id.menu_telegram) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=" + C.telegram));
            startActivity(intent);
        }

        if(v.getId() == R.id.menu_instagram) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/" + C.instagram));
            startActivity(i);
        }

        if(v.getId() == R.id.menu_use) {
            Intent i = new Intent(context, ViewNews.class);
            i.putExtra("kindex", 4); //id of 'use-case'
            startActivity(i);
        }

        if(v.getId() == R.id.menu_law) {
            Intent i = new Intent(context, ViewNews.class);
            i.putExtra("kindex", 3); //id of 'law-case'
            startActivity(i);
        }

        if(v.getId() == R.id.menu_signout) {
            // Sign-out takes two steps: the first tap shows a confirm and a cancel control in
            // place of the button, then scrolls the menu to its bottom after 512 ms.
            findViewById(R.id.menu_signout_alert).setVisibility(View.VISIBLE);
            findViewById(R.id.menu_signout_ok).setVisibility(View.VISIBLE);
            findViewById(R.id.menu_signout_cancel).setVisibility(View.VISIBLE);
            findViewById(R.id.menu_signout).setVisibility(View.GONE);

            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    if(context==null) return;
                    ScrollView scrollView = findViewById(R.id.scrollview_menu);
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            }, 512);
        }

        if(v.getId() == R.id.menu_signout_cancel) {
            findViewById(R.id.menu_signout_alert).setVisibility(View.GONE);
            findViewById(R.id.menu_signout_ok).setVisibility(View.GONE);
            findViewById(R.id.menu_signout_cancel).setVisibility(View.GONE);
            findViewById(R.id.menu_signout).setVisibility(View.VISIBLE);
        }

        if(v.getId() == R.id.menu_signout_ok) {
            // Confirming clears the local user tables, blanks the user fields held in C, and
            // writes the blank values to the setting preferences so they persist, then closes this
            // activity.
            db.runSql("delete from basket");
            db.runSql("delete from postal");
            db.runSql("delete from user_bookmark");
            db.runSql("delete from user_like");
            db.runSql("delete from user_visit");

            C.password_code = "";
            C.mobile = "";
            C.name = "";
            C.code = "";
            C.email = "";
            C.can_send_sms = 0;

            // apply writes the preferences in the background and does not report errors.
            SharedPreferences.Editor editor = context.getSharedPreferences("setting", MODE_PRIVATE).edit();
            editor.putInt("can_send_sms", C.can_send_sms);
            editor.putString("password_code", C.password_code);
            editor.putString("mobile", C.mobile);
            editor.putString("name", C.name);
            editor.putString("code", C.code);
            editor.putString("email", C.email);
            editor.apply();

            finish();
        }
    }

    /**
     * Static, so it holds no implicit reference to Main, only the context and ImageView passed in.
     */
    private static class DownloadImageTask extends AsyncTask<Integer,Integer,Bitmap> {
        private final String d1;
        private final ImageView icon;
        private final Context context;

        DownloadImageTask(Context c, ImageView i, String s) {
            icon = i;
            context = c;
            d1 = s;
        }

        @Override protected Bitmap doInBackground(Integer... params) {
            // Images are cached as good_ plus d1 under C.PATH, and the download runs only when
            // that file is missing, so later screens reuse it.
            File image_file = new File(C.PATH + "/good_" + d1);
            if(!image_file.exists()) {
                Func.downloadFile("https://www.shop.example/images/good/" + d1, image_file.getAbsolutePath());
            }
            Bitmap bitmap = null;
            // Checked again because the download may have failed and left no file.
            if(image_file.exists())
                bitmap = Func.getRoundedCornerBitmap(BitmapFactory.decodeFile(image_file.getAbsolutePath()),400);
            return bitmap;
        }

        @Override protected void onPostExecute(Bitmap bitmap) {
            if(context == null) return;
            // A null bitmap leaves the placeholder in place.
            if(bitmap != null) icon.setImageBitmap(bitmap);
        }
    }

    /**
     * An inner class, so it uses Main's db and context directly.
     */
    private class RefreshTask extends AsyncTask<Integer,Integer,Boolean> {

        @Override protected Boolean doInBackground(Integer... params) {
            C.downloadData(db, context);

            try {
                // When an error log exists, it is read whole and posted with the action, password
                // code, description and app title. It is deleted only when the reply is exactly
                // "ok", so a failed upload is retried on the next refresh.
                final File errorfile = new File(C.PATH + "/error.txt");
                if(errorfile.exists()) {
                    StringBuilder text = new StringBuilder();
                    BufferedReader br = new BufferedReader(new FileReader(errorfile));
                    String line;
                    while ((line = br.readLine()) != null) {
                        text.append(line);
                        text.append('\n');
                    }
                    br.close();
                    String description = text.toString();

                    // An empty log file is neither sent nor deleted.
                    if(description.length() > 0) {
                        Log.d("msg", "sending error log...");
                        FormBody.Builder forms = new FormBody.Builder();
                        forms.add("action", "debug");
                        forms.add("password_code", C.password_code);
                        forms.add("description", description);
                        forms.add("title", getString(R.string.app));

                        String result = Func.sendData(forms.build(), "https://www.debug-host.example/debug.php");
                        if(result.equals("ok")) errorfile.delete();
                    }
                }
            }
            catch (Exception e) {
                // Any read or network failure is logged and swallowed, and the task still returns
                // true.
                Log.e("msg", "error", e);
            }
            return true;
        }

        /**
         * AsyncTask calls this on the main thread only after doInBackground has returned, so the
         * database is not closed under a running download.
         */
        @Override protected void onCancelled() {
            db.close();
        }
    }

}
