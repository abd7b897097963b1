/*
 * Shows the locally stored news records of one kind, taken from the "kind" intent extra, and then
 * refreshes them from the server. onCreate fills the list from the database at once and, when a
 * network is available, starts DownloadNewsTask. That task replaces the kind's rows in the
 * database on a background thread and reloads the list through listNews when it succeeds. The
 * activity and the task share the database opened in onCreate, so whichever of onDestroy or
 * onCancelled runs last closes it. Tapping a row opens ViewNews with that row's kindex.
 */
package com.normebex.app;

import android.app.Activity;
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

import okhttp3.FormBody;

public class ListNews extends AppCompatActivity {

 /**
  * Set to null in onDestroy; onPostExecute reads it to tell whether the screen is already gone.
  */
 private Context context=this;
 private final Activity activity=this;
 private TableMain db;
 private DownloadNewsTask download_news=null;
 
 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);

  db=new TableMain(context); db.open();

  String kind=getIntent().getStringExtra("kind");

  setContentView(R.layout.list_news);

  // Only kind "news" replaces the header title; any other kind keeps the layout's default text.
  if(kind.equals("news")) {
   ((TextView)findViewById(R.id.txt_header_title)).setText(R.string.news);
  }

  RowAdapter adapter=new RowAdapter(context);

  ((ListView)findViewById(R.id.listview)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
   Intent intent = new Intent(context,ViewNews.class);
   // position indexes adapter.arr directly, so arr must stay in the same order as the displayed list.
   intent.putExtra("kindex", adapter.arr.get(position).kindex);
   startActivity(intent);
   }
  });

  ((ListView)findViewById(R.id.listview)).setAdapter(adapter);

  // Cached rows are shown first, so the list has content while the download runs.
  listNews(kind,adapter);

  Func.applyTypeface(Func.getParentView(findViewById(R.id.imageview_arm)),Func.getTypeface(context));

  if(Func.isNetworkAvailable(context)) {
   download_news=new DownloadNewsTask(kind,adapter);
   download_news.execute(0);
  } else {
   // Without a network the list keeps only the cached rows and no task is created, so onDestroy
   // closes the database itself.
   C.showToast(activity, getString(R.string.no_internet));
  }
 }

 @Override
 public void onDestroy() {
  if(download_news!=null) download_news.cancel(true);
  // A download that has not finished closes the database in onCancelled, once it is done with it.
  if(download_news==null || download_news.getStatus()==AsyncTask.Status.FINISHED) db.close();
  context=null;
  super.onDestroy();
 }

 @Override
 public void onResume() {
  // Recounted on every return to the screen, so the badge reflects basket changes made in other
  // activities.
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

 private void listNews(String kind, RowAdapter adapter) {
  Row row;

  // Cleared first because this runs twice, once from onCreate and again after a download, and
  // would otherwise duplicate every row.
  adapter.arr.clear();

  // Single quotes are doubled so the kind stays inside the SQL string literal, and rows come with
  // the highest kindex first.
  List<News> newslist=db.searchNews("where (kind='"+kind.replace("'","''")+"') order by kindex desc",false);
  for(int i=0;i<newslist.size();i++) {
   row=new Row();
   News news=newslist.get(i);
   row.name=news.note;
   // The secondary text is set only for kind "news" and only when data is non-empty; other rows
   // keep Row's default value.
   if(news.data.length()>0&&kind.equals("news")) {
    row.value = news.data;
   }
   row.kindex=news.kindex;
   adapter.arr.add(row);
  }
  ((BaseAdapter) ((ListView) findViewById(R.id.listview)).getAdapter()).notifyDataSetChanged();
 }

 private class DownloadNewsTask extends AsyncTask<Integer, Integer, Boolean> {

  private final String kind;
  private final RowAdapter adapter;
  DownloadNewsTask(String kind, RowAdapter adapter) {
   this.kind=kind;
   this.adapter=adapter;
  }

  @Override
  protected Boolean doInBackground(Integer... arg0) {
   boolean result=false;
   FormBody.Builder formBuilder=new FormBody.Builder();
   formBuilder.add("action", "news");
   formBuilder.add("kind", kind);

   // An empty reply counts as failure: the database is left as it was and the result stays false,
   // so the list is not reloaded.
   String str=Func.sendData(formBuilder.build());

   if (str.length()>0) {

    // Deleting before inserting makes the kind's rows match the reply exactly; a reply with no
    // "news" lines leaves the kind empty.
    db.runSql("delete from news where (kind='"+kind.replace("'","''")+"')");

    // Each line is a "~"-separated record; only "news" records are stored
    String[] lines = str.split("\n");
    for (String line : lines) {
     String[] fields = line.split("~");
     // The first field names the record type, and lines of any other type are skipped.
     if (fields[0].equals("news")) {
      News news=new News();
      news.note=fields[1];
      news.des=fields[2];
      news.d1=fields[3];
      news.smalldes=fields[4];
      news.sort_index=Integer.parseInt(fields[5]);
      news.kind=fields[6];
      news.sublist=Integer.parseInt(fields[7]);
      news.d2=fields[8];
      news.d3=fields[9];
      news.d4=fields[10];
      news.d5=fields[11];
      news.d6=fields[12];
      news.d7=fields[13];
      news.d8=fields[14];
      news.d9=fields[15];
      news.like_count=Integer.parseInt(fields[16]);
      news.data=fields[17];
      news.kindex=Integer.parseInt(fields[18]);

      // The server encodes line breaks as "::", so "a::b" is stored as two lines.
      news.data=news.data.replace("::","\n");
      news.des=news.des.replace("::","\n");

      db.addNews(news);
     }
    }

    result=true;
   }

   return result;
  }

  @Override
  protected void onPreExecute() {
   findViewById(R.id.progress).setVisibility(View.VISIBLE);
   super.onPreExecute();
  }

  @Override
  protected void onPostExecute(Boolean result) {
   // onDestroy has already run, so the views are not touched.
   if(context==null) return;
   findViewById(R.id.progress).setVisibility(View.GONE);
   if(result) {
    listNews(kind, adapter);
   }
  }

  @Override
  protected void onCancelled() {
   // Runs on the UI thread after doInBackground has returned, so the database is closed only once
   // the background writes are over.
   db.close();
  }
 }
}
