/*
 * Shows one news entry chosen by the "kindex" intent extra: first the copy cached in the local
 * database, then a fresh copy from the server when the network is up. onCreate opens the database,
 * starts GetNewsTask and renders the cached record through showNews. When the task stores a new
 * record, its onPostExecute calls showNews again. showNews builds one image row per non-empty
 * image name, loading files already on disk and fetching missing ones with DownloadImageTask. The
 * database is shared with the background task, and the context field is nulled on destroy so the
 * tasks can tell the activity is gone.
 */
package com.normebex.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class ViewNews extends AppCompatActivity {

	/**
	 * Also serves as a "still alive" flag: onDestroy sets it to null, and both tasks check it
	 * before touching views.
	 */
	private Context context = this;
	private TableMain db;
	/**
	 * Kept so onDestroy can cancel the request and decide from its status who closes the database.
	 */
	private GetNewsTask news = null;
	/**
	 * Holds the most recently started image download, which onDestroy cancels.
	 */
	private DownloadImageTask download = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		db = new TableMain(context);
		db.open();

		// Defaults to 0 when the extra is absent.
		int kindex = getIntent().getIntExtra("kindex", 0);

		setContentView(R.layout.view_news);

        // Without a network only the cached record is shown and no refresh happens.
        if (Func.isNetworkAvailable(context)) {
            news = new GetNewsTask(kindex);
            news.execute(0);
        }

        // The request runs on a background thread, so the cached copy appears at once and is
        // redrawn if the request succeeds.
        showNews(kindex);

		Typeface type = Func.getTypeface(context);
		// Applies the app typeface to every text view under the parent of the header image.
		Func.applyTypeface(Func.getParentView(findViewById(R.id.imageview_arm)), type);
	}

	@Override
	public void onDestroy() {
		if (news != null) {
			news.cancel(true);
		}
		if (download != null) {
			download.cancel(true);
		}
		// A news request that has not finished closes the database in onCancelled, once it is
		// done with it.
		if (news == null || news.getStatus() == AsyncTask.Status.FINISHED) {
			db.close();
		}
		context = null;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// Runs each time the activity returns to the foreground, so the basket badge reflects rows
		// with status '0' changed elsewhere.
		int count = db.takeCount("basket", "where (status='0')");

		TextView tv = findViewById(R.id.txt_basket_count);
		tv.setText(String.valueOf(count));

		overridePendingTransition(R.anim.pull_in, R.anim.pull_out);
		super.onResume();
	}

	/**
	 * Called for clicks on the listed view ids; each check is independent and each id matches one
	 * branch at most.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.lin_back) {
			onBackPressed();
		}
		if (v.getId() == R.id.btn_map0 || v.getId() == R.id.btn_map1 ||
				v.getId() == R.id.btn_map2 || v.getId() == R.id.btn_map3) {
			String loc = "";
			// Each map button has its own fixed "lat+lon" string, appended to the maps place URL
			// and opened with ACTION_VIEW.
			if (v.getId() == R.id.btn_map0) loc = "35.817+50.947556";
			else if (v.getId() == R.id.btn_map1) loc = "35.660611+51.348861";
			else if (v.getId() == R.id.btn_map2) loc = "35.5925+51.304722";
			else if (v.getId() == R.id.btn_map3) loc = "35.646028+51.200417";
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com/maps/place/" + loc)));
		}
		if (v.getId() == R.id.lin_bookmark) {
			Intent i = new Intent(context, ListGood.class);
			i.putExtra("bookmark", "1");
			startActivity(i);
		}
		if (v.getId() == R.id.lin_search) {
			Intent i = new Intent(context, ListGood.class);
			i.putExtra("action", "search");
			startActivity(i);
		}
		if (v.getId() == R.id.lin_basket) {
			startActivity(new Intent(context, ViewBasket.class));
		}
		if (v.getId() == R.id.lin_home) {
			startActivity(new Intent(context, Main.class));
		}
	}

	private void showNews(int kindex) {
		News news = new News();
		news.kindex = kindex;

		// Only kindex 2 shows the map section.
		if (news.kindex == 2) {
            findViewById(R.id.scrollview_map).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.scrollview_map).setVisibility(View.GONE);
        }

		// Without a cached row, the freshly constructed News is shown as it is.
		if (db.takeCount("news", "where (kindex='" + news.kindex + "')") > 0) {
			news = db.searchNews("where (kindex='" + news.kindex + "')", false).get(0);
		}
		// Removes placeholder lines "image1" to "image9" from the text, e.g. "Intro\nimage1\nMore"
		// becomes "Intro\nMore".
		for (int i = 1; i <= 9; i++) {
			news.des = news.des.replace("image" + i + "\n", "");
		}

		TextView txt = findViewById(R.id.txt_header_title);
		txt.setText(news.note);
		txt = findViewById(R.id.txt_des);
		txt.setText(news.des);

		LinearLayout lin = findViewById(R.id.lin_image);
        // Needed because showNews runs twice, once for the cache and again after a refresh, and
        // rows would otherwise pile up.
        lin.removeAllViews();

		// Collects the non-empty image names d1 to d9 in order; each one gets its own row.
		List<String> icon_list = new ArrayList<>(0);
		if (news.d1.length() > 0) icon_list.add(news.d1);
		if (news.d2.length() > 0) icon_list.add(news.d2);
		if (news.d3.length() > 0) icon_list.add(news.d3);
		if (news.d4.length() > 0) icon_list.add(news.d4);
		if (news.d5.length() > 0) icon_list.add(news.d5);
		if (news.d6.length() > 0) icon_list.add(news.d6);
		if (news.d7.length() > 0) icon_list.add(news.d7);
		if (news.d8.length() > 0) icon_list.add(news.d8);
		if (news.d9.length() > 0) icon_list.add(news.d9);

		for (int i = 0; i < icon_list.size(); i++) {
			View line_detail = getLayoutInflater().inflate(R.layout.image, lin, false);

			// A name whose file would resolve outside the image directory gets no row.
			File file = newsImageFile(icon_list.get(i));
			if (file == null) {
				continue;
			}
			if (!file.exists()) {
                if (Func.isNetworkAvailable(context)) {
                    // The row is added at once, and its image view is filled later when the
                    // download finishes.
                    download = new DownloadImageTask((ImageView) line_detail.findViewById(R.id.imageview_icon));
                    download.execute(icon_list.get(i));
                }
            } else if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                bitmap = Func.getRoundedCornerBitmap(bitmap, Func.dipToPixels(context, 4));
                ImageView imageview_icon = line_detail.findViewById(R.id.imageview_icon);
                imageview_icon.setImageBitmap(bitmap);
            }

			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Rows after the first get an 8dp top gap.
			if (i > 0) p.setMargins(0, Func.dipToPixels(context, 8), 0, 0);
			line_detail.setLayoutParams(p);
			lin.addView(line_detail);
		}
	}

	/**
	 * Returns C.PATH/news_<name> only when its canonical path lies under the parent directory of
	 * C.PATH/news_. Otherwise, or on an IOException, it returns null. For example, "a.jpg" passes,
	 * while "/../../x" resolves elsewhere and yields null.
	 */
	private static File newsImageFile(String name) {
		File file = new File(C.PATH + "/news_" + name);
		File base = new File(C.PATH + "/news_").getParentFile();
		try {
			String basePath = base.getCanonicalPath();
			// The trailing separator keeps a sibling such as "/data/xy/f" from passing a prefix
			// test against "/data/x".
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath) ? file : null;
		} catch (IOException e) {
			return null;
		}
	}

	private class GetNewsTask extends AsyncTask<Integer, Integer, Boolean> {

		private final int kindex;

		GetNewsTask(int kindex) {
			this.kindex = kindex;
		}

		@Override
		protected Boolean doInBackground(Integer... params) {

            FormBody.Builder builder = new FormBody.Builder();
			builder.add("action", "news");
			builder.add("kindex", String.valueOf(kindex));
			// An empty response means there is nothing to store, and the cache is left unchanged.
			String data = Func.sendData(builder.build());
            if(data.length() > 0) {
                // The old rows for this kindex are deleted before the header is checked, so a
                // response without "news" still clears the cache.
                db.runSql("delete from news where (kindex='" + kindex + "')");
                // The response is "~"-separated: field 0 is "news", then 18 fields in the fixed
                // order read below.
                String[] str_list = data.split("~");
                if (str_list[0].equals("news")) {

                    News news = new News();
                    news.note = str_list[1];
                    news.des = str_list[2];
                    news.d1 = str_list[3];
                    news.smalldes = str_list[4];
                    news.sort_index = Integer.parseInt(str_list[5]);
                    news.kind = str_list[6];
                    news.sublist = Integer.parseInt(str_list[7]);
                    news.d2 = str_list[8];
                    news.d3 = str_list[9];
                    news.d4 = str_list[10];
                    news.d5 = str_list[11];
                    news.d6 = str_list[12];
                    news.d7 = str_list[13];
                    news.d8 = str_list[14];
                    news.d9 = str_list[15];
                    news.like_count = Integer.parseInt(str_list[16]);
                    news.data = str_list[17];
                    news.kindex = Integer.parseInt(str_list[18]);

                    // "::" stands for a line break, so "a::b" becomes "a\nb".
                    news.data = news.data.replace("::", "\n");
                    news.des = news.des.replace("::", "\n");

                    db.addNews(news);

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
		protected void onPostExecute(Boolean success) {

			// A null context means the activity was destroyed, so its views are not touched.
			if (context == null) {
				return;
			}

			findViewById(R.id.progress).setVisibility(View.GONE);

			// The view is redrawn only when a record was stored.
			if (success) {
				showNews(kindex);
			}
		}

		@Override
		protected void onCancelled() {
			db.close();
		}

	}

	/**
	 * Fetches one news image into the local image directory and shows it, rounded, in the given
	 * row's image view.
	 */
	private class DownloadImageTask extends AsyncTask<String, Integer, Bitmap> {

		private final ImageView im;

		DownloadImageTask(ImageView im) {
			this.im = im;
		}

		protected Bitmap doInBackground(String... urls) {
			Bitmap bitmap = null;
			File file = newsImageFile(urls[0]);
			if (file == null) {
				return null;
			}
            // Saves to the checked local path, so later showNews calls load the image from disk.
            Func.downloadFile("https://www.shopapp.example/images/news/" + urls[0], file.getAbsolutePath());
			// The activity may have been destroyed during the download. dipToPixels needs the
			// context, read once so a destroy after the check can't null it.
			Context ctx = context;
			if (ctx == null) {
				return null;
			}
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			bitmap = Func.getRoundedCornerBitmap(bitmap, Func.dipToPixels(ctx, 4));
			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {

			if (context == null) {
				return;
			}

			// The view is updated only when a bitmap was produced.
			if (result != null) {
				im.setImageBitmap(result);
				im.setVisibility(View.VISIBLE);
			}
		}

	}

}
