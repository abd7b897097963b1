/*
 * Lists the sublists that have at least one good, with the good count of each, and opens ListGood
 * filtered by the tapped sublist's kindex. A background thread queries the database one letter at
 * a time and posts each row to the UI thread. There the row is appended to the adapter and the
 * list is redrawn, so rows appear progressively. The database is opened in onCreate, shared by the
 * thread and the UI, and closed in onDestroy only after the thread has been joined.
 */
package com.normebex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class ListSublist extends AppCompatActivity {

 /**
  * Also serves as the scan thread's stop signal; onDestroy sets it to null.
  */
 private Context context=this;
 private TableMain db;
 private Thread thread;

 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);

  db=new TableMain(context); db.open();

  setContentView(R.layout.list_sublist);

  ((TextView)findViewById(R.id.txt_header_title)).setText(R.string.sublist);

  final RowAdapter adapter=new RowAdapter(context);

  final ListView listview = findViewById(R.id.listview);

  listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

   Intent intent = new Intent(context,ListGood.class);
   intent.putExtra("sublist_index", adapter.arr.get(position).kindex);
   startActivity(intent);
   }
  });

  listview.setAdapter(adapter);

  thread=new Thread(new Runnable() {
   @Override
   public void run() {
    // Sublists grouped by the first letter of their name, in alphabet order. The scan stops once
    // the screen is destroyed.
    for (int j=0;j<32 && context!=null;j++) {
     List<Sublist> sublist=db.searchSublist("where (substr(name,1,1)='"+"ابپتثجچحخدذرزژسشصضطظعغفقکگلمنوهی".substring(j,j+1)+"') order by kindex asc");
     for (int i = 0; i < sublist.size(); i++) {
      final Row row=new Row();
      Sublist sl = sublist.get(i);
      // One count query runs per sublist, and a count of zero drops the sublist from the list.
      final int dcount=db.takeCount("good","where (sublist_index='"+sl.kindex+"')");
      if(dcount==0) continue;
      row.kindex=sl.kindex;
      row.name=sl.name;
      // For example, 3 goods gives "3 " followed by the sublist_dcount string.
      row.des=""+dcount+" "+getString(R.string.sublist_dcount);
      // adapter.arr is changed only on the UI thread, where the ListView reads it while drawing.
      runOnUiThread(new Runnable() {
       @Override
       public void run() {
        adapter.arr.add(row);
        ((BaseAdapter)listview.getAdapter()).notifyDataSetChanged();
       }
      });
     }
    }
   }
  });
  thread.start();

  Func.applyTypeface(Func.getParentView(findViewById(R.id.imageview_arm)),Func.getTypeface(context));
 }

 @Override
 public void onDestroy() {
  // The scan stops before its next letter and is awaited, so it never queries a closed database.
  context=null;
  try {
   // Blocks the UI thread until the scan finishes the letter it is working on.
   thread.join();
  } catch (InterruptedException e) {
   Log.e("msg", "error", e);
  }
  db.close();
  super.onDestroy();
 }

 @Override
 public void onResume() {
  // Recounted on every return to the screen, so the basket badge stays current.
  int basket_count=db.takeCount("basket", "where (status='0')");
  ((TextView) findViewById(R.id.txt_basket_count)).setText(String.valueOf(basket_count));
  overridePendingTransition(R.anim.pull_in, R.anim.pull_out);
  super.onResume();
 }

 public void onClick(View v) {

  if(v.getId()==R.id.lin_back) {
   onBackPressed();
  }

  if(v.getId()==R.id.lin_bookmark) {
   Intent intent = new Intent(context,ListGood.class);
   intent.putExtra("bookmark", "1");
   startActivity(intent);
  }

  if(v.getId()==R.id.lin_search) {
   Intent intent = new Intent(context,ListGood.class);
   intent.putExtra("action", "search");
   startActivity(intent);
  }

  if(v.getId()==R.id.lin_basket) {
   startActivity(new Intent(context,ViewBasket.class));
  }

  if(v.getId()==R.id.lin_home) {
   startActivity(new Intent(context,Main.class));
  }
 }

}
