/*
 * Shows one of several lists of goods, chosen by intent extras: a search box, most-sold or newest
 * goods, the goods of one sublist, a single good with an image banner, or the bookmarked goods.
 * onCreate turns those extras into one SQL where clause, with later checks replacing earlier ones,
 * and passes it to C.createListView to fill the list from the local TableMain database. In
 * single-good mode it records a visit locally and, with network, reports it through VisitTask. In
 * that mode the like and bookmark icons toggle local rows, and each like toggle is also sent
 * through LikeTask when a network exists. The database opened in onCreate is closed in onDestroy
 * after any running tasks are cancelled.
 */
package com.normebex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;

public class ListGood extends AppCompatActivity {
    /**
     * Same object as context; unlike context it is not cleared in onDestroy.
     */
    private final Activity activity=this;
    private TableMain db;
    private Context context=this;
    /**
     * Latest like report, kept so onDestroy can cancel it.
     */
    private LikeTask like=null;
    /**
     * Visit report started in single-good mode, cancelled in onDestroy.
     */
    private VisitTask visit=null;
    /**
     * Id of the good shown in single-good mode, 0 otherwise; the share, like, bookmark and similar
     * taps all act on it.
     */
    private int kindex;
    private final Handler handler=new Handler();
    /**
     * Index of the highlighted banner dot; onPageSelected moves it to the selected page.
     */
    private int current_banner_position=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new TableMain(context);
        db.open();

        setContentView(R.layout.list_good);

        Intent intent=getIntent();
        int sublist_index=intent.getIntExtra("sublist_index",0);
        kindex=intent.getIntExtra("kindex",0);
        String bookmark=intent.getStringExtra("bookmark");
        String action=intent.getStringExtra("action");
        // Stays in force when no extra replaces it, as in plain search mode, where typing fills
        // the list instead.
        String where="where (kindex='0')";
        if (action != null) {
            if(action.equals("search")){
                findViewById(R.id.txt_header_title).setVisibility(View.GONE);
                findViewById(R.id.lin_menu).setVisibility(View.GONE);
                findViewById(R.id.imageview_arm).setVisibility(View.GONE);
                findViewById(R.id.edittext_search).setVisibility(View.VISIBLE);
                // Posted with a 512 ms delay, so the focus request runs after onCreate has
                // returned.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.edittext_search).requestFocus();
                    }
                }, 512);
            }
            if(action.equals("most_sell")){
                ((TextView) findViewById(R.id.txt_header_title)).setText(R.string.most_sell);
                where="where ((dcount>exists_limit) and (is_exists='1')) order by sell_count desc,kindex desc limit 0,24";
            }
            if(action.equals("newest")){
                ((TextView) findViewById(R.id.txt_header_title)).setText(R.string.newest);
                where="where ((dcount>exists_limit) and (is_exists='1')) order by is_new desc,kindex desc limit 0,24";
            }
        }

        // A sublist id replaces any action clause; the header shows the sublist's name, or stays
        // empty if that sublist is not stored locally.
        if(sublist_index!=0){
            where="where (sublist_index='"+sublist_index+"') order by kindex asc";
            List<Sublist> arr2=db.searchSublist("where (kindex='"+sublist_index+"')");
            String title="";
            if(arr2.size()>0){
                title=arr2.get(0).name;
            }
            ((TextView)findViewById(R.id.txt_header_title)).setText(title);
        }
        // Single-good mode: the list is limited to this one good, and the side panel, banner and
        // dots are shown.
        if(kindex!=0){
            findViewById(R.id.btn_similar).setVisibility(View.VISIBLE);
            Visit visit=new Visit();
            visit.good_index=kindex;
            // A visit row is added each time onCreate runs for this good, recreations included.
            db.addVisit(visit);
            where="where (kindex='"+kindex+"')";
            List<Good> arr=db.searchGood(where, false);
            // If the id is not stored locally, a new Good with default fields is used, so the
            // title and images come from those defaults.
            Good good=new Good();
            if(arr.size()>0){
                good=arr.get(0);
            }
            ((TextView)findViewById(R.id.txt_header_title)).setText(good.name);
            findViewById(R.id.lin_side).setVisibility(View.VISIBLE);
            findViewById(R.id.viewpager_banner).setVisibility(View.VISIBLE);
            findViewById(R.id.lin_arrow).setVisibility(View.VISIBLE);
            // Icons start in the state given by whether a local user_like or user_bookmark row
            // exists for this good.
            if(db.takeCount("user_like","where (good_index='"+good.kindex+"')")>0){
                ((ImageView)findViewById(R.id.imageview_like)).setImageResource(R.drawable.liked);
            } else{
                ((ImageView)findViewById(R.id.imageview_like)).setImageResource(R.drawable.like);
            }
            if(db.takeCount("user_bookmark","where (good_index='"+good.kindex+"')")>0){
                ((ImageView)findViewById(R.id.imageview_bookmark)).setImageResource(R.drawable.bookmarked);
            } else{
                ((ImageView)findViewById(R.id.imageview_bookmark)).setImageResource(R.drawable.bookmark);
            }

            // Two passes over d1 to d9: the first counts non-empty names to size the array, the
            // second copies them in order, closing gaps; d1 "a", d2 empty, d3 "b" and the rest
            // empty give count 2 and images {"a","b"}.
            int count=0;
            if(good.d1.length()>0) count++;
            if(good.d2.length()>0) count++;
            if(good.d3.length()>0) count++;
            if(good.d4.length()>0) count++;
            if(good.d5.length()>0) count++;
            if(good.d6.length()>0) count++;
            if(good.d7.length()>0) count++;
            if(good.d8.length()>0) count++;
            if(good.d9.length()>0) count++;

            final String[] images=new String[count];
            int i=0;
            if(good.d1.length()>0) {
                images[i] = good.d1;
                i++;
            }
            if(good.d2.length()>0) {
                images[i] = good.d2;
                i++;
            }
            if(good.d3.length()>0) {
                images[i] = good.d3;
                i++;
            }
            if(good.d4.length()>0) {
                images[i] = good.d4;
                i++;
            }
            if(good.d5.length()>0) {
                images[i] = good.d5;
                i++;
            }
            if(good.d6.length()>0) {
                images[i] = good.d6;
                i++;
            }
            if(good.d7.length()>0) {
                images[i] = good.d7;
                i++;
            }
            if(good.d8.length()>0) {
                images[i] = good.d8;
                i++;
            }
            // No increment after the last slot, since nothing follows it.
            if(good.d9.length()>0) {
                images[i] = good.d9;
            }

            // Each dot is radius by radius in size with a left margin of radius; all dots share
            // this one params object.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.radius), (int)getResources().getDimension(R.dimen.radius));
            params.setMargins((int)getResources().getDimension(R.dimen.radius), 0, 0, 0);

            // One indicator dot per image; the first starts highlighted to match page 0 and
            // current_banner_position 0.
            final ImageView arrow[]=new ImageView[count];
            for(int j = 0; j < count; j++){
                arrow[j]=new ImageView(context);
                if(j==0){
                    arrow[j].setImageResource(R.drawable.circle_arrow_light);
                }else{
                    arrow[j].setImageResource(R.drawable.circle_arrow);
                }
                arrow[j].setLayoutParams(params);
                ((LinearLayout)findViewById(R.id.lin_arrow)).addView(arrow[j]);
            }

            // A null url array leaves banner pages without click handling; files load with the
            // "good" prefix.
            final ImagePager adapter = new ImagePager(context, images,null,"good");
            final ViewPager pager=findViewById(R.id.viewpager_banner);
            pager.setAdapter(adapter);
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Stops the banner's parent from intercepting touch events while a page scroll
                    // is in progress.
                    pager.getParent().requestDisallowInterceptTouchEvent(true);
                }

                @Override
                public void onPageSelected(int position) {
                    if(images.length==0){
                        return;
                    }
                    // Dims the previously lit dot before lighting the new one, so exactly one
                    // stays highlighted.
                    arrow[current_banner_position].setImageResource(R.drawable.circle_arrow);
                    arrow[position].setImageResource(R.drawable.circle_arrow_light);
                    current_banner_position=position;
                }
            });

            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            ViewGroup.LayoutParams params2 = pager.getLayoutParams();
            // Banner height is half the screen width, for example 540 px on a 1080 px wide
            // display.
            params2.height = displaymetrics.widthPixels/2;
            pager.setLayoutParams(params2);
            // Without a network the visit is only stored locally.
            if(Func.isNetworkAvailable(activity)) {
                this.visit=new VisitTask(kindex);
                this.visit.execute(0);
            }
        }

        if(bookmark!=null && bookmark.equals("1")){
            ((TextView)findViewById(R.id.txt_header_title)).setText(R.string.bookmark);
            // Builds an or-list of all bookmarked ids, so ids 3 and 7 give where ((kindex='3') or
            // (kindex='7')); with no bookmarks the earlier clause stays.
            List<Bookmark> arr=db.searchBookmark("");
            String kindex_select="";
            for(int i=0;i<arr.size();i++){
                if(kindex_select.length()>0){
                    kindex_select+=" or ";
                }
                kindex_select+="(kindex='"+arr.get(i).good_index+"')";
            }
            if(kindex_select.length()>0) {
                where="where ("+kindex_select+")";
            }
        }

        // The last argument is true unless a single good is shown.
        RowAdapter adapter=C.createListView(context,activity,where,db,((ListView)findViewById(R.id.listview)),kindex==0);
        ((ListView)findViewById(R.id.listview)).setAdapter(adapter);

        // The empty-state panel applies to bookmark mode only; other modes show an empty list.
        if(adapter.arr.size()==0 && bookmark!=null && bookmark.equals("1")){
            findViewById(R.id.lin_main).setVisibility(View.GONE);
            findViewById(R.id.lin_no_bookmark).setVisibility(View.VISIBLE);
        }

        ((EditText)findViewById(R.id.edittext_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Digits are converted first, so a typed product number can match the exact-id
                // test below.
                String txt= Func.convertPersianToEnglishDigits(s.toString());
                // The list is cleared on every change, so text of two characters or fewer shows an
                // empty list.
                adapter.arr.clear();
                if(txt.length()>2) {
                    // quotes are doubled so the text stays inside the SQL string literal
                    String escaped=txt.replace("'","''");
                    // Matching sublists come first, each labelled with show_in_sublist and
                    // carrying the sublist id in kindex.
                    List<Sublist> arr=db.searchSublist("where (name like '%"+escaped+"%')");
                    for(int j=0;j<arr.size();j++){
                        Row row=new Row();
                        Sublist sublist = arr.get(j);
                        row.name=getString(R.string.show_in_sublist)+" "+sublist.name;
                        row.kindex=sublist.kindex;
                        adapter.arr.add(row);
                    }
                    // Matches a name substring or an exact id, capped at 64 goods in ascending id
                    // order.
                    List<Good> goods=db.searchGood("where ((name like '%"+escaped+"%') or (kindex='"+escaped+"')) order by kindex asc limit 0,64", false);
                    for(int j=0;j<goods.size();j++){
                        Row row=new Row();
                        Good good = goods.get(j);
                        row.name=good.name;
                        if(good.discount!=0){
                            row.name+=" (%"+good.discount+" "+getString(R.string.discount)+")";
                            // Price after discount is price minus floor(price*discount/100); price
                            // 1999 with discount 10 gives 1999 - 199 = 1800.
                            good.price-=(int)Math.floor(good.price*good.discount/100);
                        }
                        List<Sublist> arr2=db.searchSublist("where (kindex='"+good.sublist_index+"')");
                        if(arr2.size()>0) {
                            row.des=getString(R.string.sublist_name)+": "+arr2.get(0).name;
                        }
                        // English-locale grouping turns 1800 into "1,800", followed by C.moni.
                        row.value= NumberFormat.getInstance(Locale.ENGLISH).format(good.price)+" "+ C.moni;
                        row.kindex=good.kindex;
                        adapter.arr.add(row);
                    }
                }
                ((BaseAdapter)((ListView)findViewById(R.id.listview)).getAdapter()).notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        Func.applyTypeface(Func.getParentView(findViewById(R.id.imageview_arm)),Func.getTypeface(context));
    }

    @Override
    public void onDestroy(){
        // Running network reports are cancelled before the screen and its database go away.
        if(visit!=null) {
            visit.cancel(true);
        }
        if(like!=null) {
            like.cancel(true);
        }
        db.close();
        context=null;
        super.onDestroy();
    }

    @Override
    public void onResume(){
        // The basket badge is re-read on every resume, so changes made on other screens appear on
        // return.
        int basket_count=db.takeCount("basket","where (status='0')");
        ((TextView)findViewById(R.id.txt_basket_count)).setText(String.valueOf(basket_count));
        overridePendingTransition(R.anim.pull_in, R.anim.pull_out);
        super.onResume();
    }

    public void onClick(View v) {
        if(v.getId()==R.id.lin_back){
            onBackPressed();
        }

        if(v.getId()==R.id.btn_similar){
            // Reached only in single-good mode, where btn_similar is shown. A good not stored
            // locally has no sublist to open.
            List<Good> arr=db.searchGood("where (kindex='"+kindex+"')",false);
            if(arr.size()>0){
                int sublist_index=arr.get(0).sublist_index;
                Intent intent = new Intent(context,ListGood.class);
                intent.putExtra("sublist_index",sublist_index);
                startActivity(intent);
            }
        }

        if(v.getId()==R.id.lin_bookmark){
            Intent intent = new Intent(context,ListGood.class);
            intent.putExtra("bookmark","1");
            startActivity(intent);
        }

        if(v.getId()==R.id.lin_search){
            // When this screen is already in search mode, another tap on search does nothing
            // instead of opening a second search screen.
            if(findViewById(R.id.edittext_search).getVisibility()==View.VISIBLE){
                return;
            }
            Intent intent = new Intent(context,ListGood.class);
            intent.putExtra("action","search");
            startActivity(intent);
        }

        if(v.getId()==R.id.lin_basket){
            Intent intent = new Intent(context,ViewBasket.class);
            startActivity(intent);
        }

        if(v.getId()==R.id.lin_home){
            Intent intent = new Intent(context,Main.class);
            startActivity(intent);
        }

        if(v.getId()==R.id.imageview_share){
            // The lookup passes true as the second searchGood argument, unlike the other lookups
            // here, and its result goes to Func.shareGood.
            List<Good> arr=db.searchGood("where (kindex='"+kindex+"')", true);
            if(arr.size()>0){
                Good good=arr.get(0);
                Func.shareGood(context,good);
            }
        }

        if(v.getId()==R.id.imageview_bookmark){
            // Toggle: an existing bookmark row for this good is deleted, otherwise one is added,
            // and the icon follows; a negative count changes nothing.
            int count=db.takeCount("user_bookmark","where (good_index='"+kindex+"')");
            if(count>0){
                db.runSql("delete from user_bookmark where (good_index='"+kindex+"')");
                ((ImageView)findViewById(R.id.imageview_bookmark)).setImageResource(R.drawable.bookmark);
            }else if(count==0){
                Bookmark bookmark=new Bookmark();
                bookmark.good_index=kindex;
                db.addBookmark(bookmark);
                ((ImageView)findViewById(R.id.imageview_bookmark)).setImageResource(R.drawable.bookmarked);
            }
        }

        if(v.getId()==R.id.imageview_like){
            // Stays false when an existing like is removed, so LikeTask sends "dislike".
            boolean new_like=false;
            int count=db.takeCount("user_like","where (good_index='"+kindex+"')");
            if(count>0){
                db.runSql("delete from user_like where (good_index='"+kindex+"')");
                ((ImageView)findViewById(R.id.imageview_like)).setImageResource(R.drawable.like);
            }else if(count==0){
                Like like=new Like();
                like.good_index=kindex;
                db.addLike(like);
                ((ImageView)findViewById(R.id.imageview_like)).setImageResource(R.drawable.liked);
                new_like=true;
            }
            // The server is told on each toggle when a network exists; the local row changes
            // either way.
            if(Func.isNetworkAvailable(context)) {
                like=new LikeTask(kindex,new_like);
                like.execute(0);
            }
        }
    }

    /**
     * Static, so the task holds no reference to the activity; it posts the action and good id
     * through Func.sendData and always returns true.
     */
    private static class LikeTask extends AsyncTask<Integer,Integer,Boolean> {
        final int kindex;
        final boolean like;

        LikeTask(int kindex,boolean like){
            this.kindex=kindex;
            this.like=like;
        }

        protected Boolean doInBackground(Integer... data) {
            FormBody.Builder builder=new FormBody.Builder();
            if(like){
                builder.add("action","like");
            }else{
                builder.add("action","dislike");
            }
            builder.add("kindex",String.valueOf(kindex));
            Func.sendData(builder.build());
            return true;
        }
    }

    /**
     * Reports one view of the good to the server with kind "good"; as in LikeTask, the send result
     * is not used.
     */
    private static class VisitTask extends AsyncTask<Integer,Integer,Boolean> {
        final int kindex;

        VisitTask(int kindex){
            this.kindex=kindex;
        }

        protected Boolean doInBackground(Integer... data) {
            FormBody.Builder builder=new FormBody.Builder();
            builder.add("action","visit");
            builder.add("kind","good");
            builder.add("kindex",String.valueOf(kindex));
            Func.sendData(builder.build());
            return true;
        }
    }
}
