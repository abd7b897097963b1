/*
 * Shows the user's baskets with status above zero, one row per basket code, read from the local
 * TableMain database. onCreate opens the database. Each onResume builds a fresh RowAdapter, fills
 * it through listBasket and refreshes the header count of status-0 basket rows. On the first
 * resume that finds a network, a BasketTask runs C.downloadBasket in the background; on success,
 * it rebuilds the list and the count. The listview's tag records whether that sync has started, so
 * it runs at most once per activity instance. Closing the database is shared between onDestroy and
 * the task's onCancelled.
 */
package com.normebex.app;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class ListBasket extends AppCompatActivity {
    private TableMain db;
    /**
     * Set to null in onDestroy; BasketTask.onPostExecute checks it to skip UI work once the screen
     * is destroyed.
     */
    private Context context=this;
    /**
     * The single sync task, kept so onDestroy can cancel it and check whether it finished.
     */
    private BasketTask basket=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new TableMain(context);
        db.open();

        setContentView(R.layout.list_basket);
        ((TextView) findViewById(R.id.txt_header_title)).setText(R.string.basket_list);
        // 0 means the sync has not started; onResume sets it to 1 just before launching
        // BasketTask.
        findViewById(R.id.listview).setTag(0);
        Func.applyTypeface(Func.getParentView(findViewById(R.id.imageview_arm)),Func.getTypeface(context));
    }

    @Override
    public void onDestroy(){
        // cancel(true) may interrupt the thread running C.downloadBasket.
        if(basket!=null){
            basket.cancel(true);
        }
        // A sync that has not finished closes the database in onCancelled, once it is done with it.
        if(basket==null || basket.getStatus()==AsyncTask.Status.FINISHED) db.close();
        context=null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Re-read on every resume, so basket changes made on other screens show on return.
        int basket_count=db.takeCount("basket","where (status='0')");
        ((TextView)findViewById(R.id.txt_basket_count)).setText(String.valueOf(basket_count));
        overridePendingTransition(R.anim.pull_in, R.anim.pull_out);

        // A new adapter each resume; the click listener captures this one, so a tap indexes the
        // rows built here.
        final RowAdapter adapter=new RowAdapter(context);
        ((ListView)findViewById(R.id.listview)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, ViewBasket.class);
                // A row's kindex holds the basket code, which ViewBasket receives as the "code"
                // extra.
                intent.putExtra("code", adapter.arr.get(position).kindex);
                startActivity(intent);
            }
        });

        ((ListView)findViewById(R.id.listview)).setAdapter(adapter);
        listBasket(adapter);

        // The tag survives later resumes, so once set to 1 no second sync starts; a resume without
        // network leaves it 0 for the next try.
        if(((Integer)findViewById(R.id.listview).getTag())==0 && Func.isNetworkAvailable(context)) {
            findViewById(R.id.listview).setTag(1);
            basket=new BasketTask(adapter);
            basket.execute(0);
        }
        super.onResume();
    }

    /**
     * Dispatches taps on the header and menu items by view id; each id goes back or opens one
     * screen.
     */
    public void onClick(View v) {
        if(v.getId()==R.id.lin_back){
            onBackPressed();
        }
        if(v.getId()==R.id.lin_bookmark){
            Intent intent = new Intent(context,ListGood.class);
            // ListGood treats bookmark "1" as a request for the bookmarked-goods list.
            intent.putExtra("bookmark","1");
            startActivity(intent);
        }
        if(v.getId()==R.id.lin_search){
            Intent intent = new Intent(context, ListGood.class);
            intent.putExtra("action", "search");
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
    }

    private void listBasket(RowAdapter adapter){
        // Rows are rebuilt from scratch, so repeated calls never duplicate entries.
        adapter.arr.clear();
        // Grouping by code yields one row per basket, highest code first; the status shown comes
        // from the one row returned for that code.
        List<Basket> arr=db.searchBasket("where (status>'0') group by code order by code desc");
        for(int i=0;i<arr.size();i++){
            Row row=new Row();
            Basket basket_row = arr.get(i);
            row.kindex = basket_row.code;
            row.des = getString(R.string.basket_num)+": "+basket_row.code;
            row.value = C.basketStatusName(context,basket_row.status);
            // All item rows of this basket, in ascending kindex order.
            List<Basket> arr2=db.searchBasket("where (code='"+basket_row.code+"') order by kindex asc");
            int listed=0;
            for(int j=0;j<arr2.size();j++) {
                // Rows with echantillon equal to 1 are left out of the name list.
                if(arr2.get(j).echantillon==1) {
                    continue;
                }
                // listed counts only rows not skipped, so a skipped first row adds no leading line
                // break; items flagged 1, 0, 0 for goods X, A, B append "A\nB".
                if(listed++>0) {
                    row.name += "\n";
                }
                // Only goods found in the local good table add a name.
                if(db.takeCount("good","where (kindex='"+arr2.get(j).good_index+"')")>0) {
                    row.name += db.searchGood("where (kindex='" + arr2.get(j).good_index + "')", false).get(0).name;
                }
            }
            adapter.arr.add(row);
        }
        // The empty-state panel is shown only when no basket qualifies.
        if(adapter.arr.size()==0) {
            findViewById(R.id.lin_no_basket_list).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.lin_no_basket_list).setVisibility(View.GONE);
        }
        ((BaseAdapter)((ListView)findViewById(R.id.listview)).getAdapter()).notifyDataSetChanged();
    }

    private class BasketTask extends AsyncTask<Integer,Integer,Boolean> {
        private final RowAdapter adapter;

        BasketTask(RowAdapter adapter){
            this.adapter=adapter;
        }

        protected Boolean doInBackground(Integer... data) {
            // Runs on a worker thread with the activity's open database; the Boolean result
            // decides whether onPostExecute reloads.
            return C.downloadBasket(db);
        }

        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts, so the spinner shows for the
            // whole download.
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // context is null once onDestroy has run, so no views or database are touched on a
            // destroyed screen.
            if(context==null) {
                return;
            }
            findViewById(R.id.progress).setVisibility(View.GONE);
            // The status-0 count is refreshed along with the list, since the download can change
            // both.
            if(result){
                // The list's current adapter, which a later resume may have replaced.
                listBasket((RowAdapter)((ListView)findViewById(R.id.listview)).getAdapter());
                int basket_count=db.takeCount("basket","where (status='0')");
                ((TextView)findViewById(R.id.txt_basket_count)).setText(String.valueOf(basket_count));
            }
        }

        @Override
        protected void onCancelled() {
            // Called instead of onPostExecute after cancel.
            db.close();
        }
    }
}
