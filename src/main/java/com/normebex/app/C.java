/*
 * Holds the app-wide session and shop settings in static fields, loads them from the "setting"
 * preferences when the process starts, and refreshes them from the server. Server replies are
 * text: records are split on NEWLINE, fields on SEPARATOR, and the first field tags the record
 * type. downloadData and downloadBasket parse these replies into the static fields, the
 * preferences and the TableMain tables. createListView builds list rows from the goods table and
 * starts background tasks for image downloads, "good need" requests and basket adds. PATH, set in
 * onCreate, must be set before the crash handler, the image cache or isInsidePath can use it.
 */
package com.normebex.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import okhttp3.FormBody;

public class C extends Application {
	/**
	 * Filled only by downloadData from "state" records. It is cleared and rebuilt on each
	 * non-empty data reply and is never persisted, so it stays empty after a restart until
	 * downloadData runs.
	 */
	public static final List<State> state_arr = new ArrayList<State>(0);

	public static final String FONT_FARSI = "shabnam.ttf";

	public static String mobile = "", password_code = "", name = "", email = "", code = "";
	public static String moni = "", card_number = "", account_name = "", account_number = "";
	public static String instagram = "", telegram = "", site_work_status = "", normebex_phone = "",
			normebex_mobile = "";

	public static String cdate = "";

	public static final String MAIN_URL = "https://www.shop.example";
	private static final boolean is_test = true;


	/**
	 * All three are read from preferences with a default of 0. createListView compares kaliteh
	 * with a good's sublist_index and uses order_limit as the upper bound for showing the
	 * remaining quantity.
	 */
	public static int can_send_sms = 0, kaliteh = 0, order_limit = 0;


	/**
	 * Stays empty until onCreate runs. The crash handler, the image and news caches and
	 * isInsidePath all build paths from it.
	 */
	public static String PATH = "";

	@Override
	public void onCreate() {
		// requireNonNull makes startup throw at once if getExternalFilesDir returns null, rather
		// than leaving PATH as the string "null".
		PATH = Objects.requireNonNull(getExternalFilesDir(null)).toString();
		// The handler field is set by its initializer when the object is constructed, so it is
		// already non-null here.
		Thread.setDefaultUncaughtExceptionHandler(handler);

		SharedPreferences pref = getSharedPreferences("setting", MODE_PRIVATE);

		password_code = pref.getString("password_code", "");
		mobile = pref.getString("mobile", "");
		name = pref.getString("name", "");
		code = pref.getString("code", "");
		email = pref.getString("email", "");
		normebex_phone = pref.getString("normebex_phone", "");
		// Unlike the other strings, this defaults to "1". createListView attaches the basket and
		// "good need" actions only when the value is "1", so a fresh install shows them before the
		// first download.
		site_work_status = pref.getString("site_work_status", "1");
		cdate = pref.getString("cdate", "");
		normebex_mobile = pref.getString("normebex_mobile", "");
		moni = pref.getString("moni", "");
		card_number = pref.getString("card_number", "");
		account_number = pref.getString("account_number", "");
		account_name = pref.getString("account_name", "");
		instagram = pref.getString("instagram", "");
		telegram = pref.getString("telegram", "");
		can_send_sms = pref.getInt("can_send_sms", 0);
		kaliteh = pref.getInt("kaliteh", 0);
		order_limit = pref.getInt("order_limit", 0);

		// super.onCreate runs only after PATH, the crash handler and every static field are in
		// place.
		super.onCreate();
	}

	/**
	 * String.split treats these as regular expressions; "~" and "\n" have no special meaning
	 * there, so they split literally. Text fields carry NEWLINE_ESCAPE in place of real newlines,
	 * so that a line break in the text cannot cut a record in two. Each parser turns it back into
	 * NEWLINE after splitting.
	 */
	public static final String SEPARATOR = "~";
	public static final String NEWLINE_ESCAPE = "::";
	public static final String NEWLINE = "\n";
	/**
	 * With is_test set to true, this resolves to the admin server address under the same host as
	 * MAIN_URL; otherwise it would be empty.
	 */
	public static final String SEND_URL = is_test ? "https://www.shop.example/admin/server" : "";

	// Writes the crash stack trace to error.txt and exits
	private final Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			StringBuilder report = new StringBuilder(e.toString());
			StackTraceElement[] stackTrace;
			// When a cause is present, the frames come from the cause, so the report points to
			// where the wrapped exception began. The header line is still the outer exception's
			// toString.
			if (e.getCause() != null) {
				stackTrace = e.getCause().getStackTrace();
			} else {
				stackTrace = e.getStackTrace();
			}
			for (StackTraceElement s : stackTrace) {
				// Each frame is written as file>>method>>line, with a blank line between frames.
				report.append(NEWLINE).append(NEWLINE).append(s.getFileName()).append(">>").append(s.getMethodName()).append(">>").append(s.getLineNumber());
			}

			String errorMsg = report.toString();
			try {
				// FileOutputStream truncates the file, so each crash replaces the previous report.
				// The createNewFile result (false when the file already exists) is only logged.
				File file = new File(PATH + "/error.txt");
				Log.d("msg", file.createNewFile() + "");
				OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file));
				out.write(errorMsg);
				out.close();
			} catch (Exception e2) {
				Log.e("msg", "error", e2);
			}
			// The process exits whether or not the report was written. The previous default
			// handler is not called.
			System.exit(0);
		}
	};


	/**
	 * Both paths are made canonical, so ".." segments and symlinks are resolved before the
	 * comparison. The trailing separator keeps a sibling such as ".../files2" from matching a base
	 * of ".../files". An IOException returns false, and callers then skip the file.
	 */
	private static boolean isInsidePath(File file) {
		try {
			String base = new File(PATH + "/").getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}


	/**
	 * The check for 10 comes first because 10 also falls in the final else. Values of 4 or less,
	 * including negatives, give new_status0. Values 5 to 8 give new_status1. The value 9 and
	 * anything from 11 up give new_status2. For example, status 7 returns new_status1.
	 */
	public static String basketStatusName(Context context, int status) {
		if (status == 10) {
			return context.getString(R.string.new_status3);
		} else if (status <= 4) {
			return context.getString(R.string.new_status0);
		} else if (status > 4 && status <= 8) {
			return context.getString(R.string.new_status1);
		} else {
			return context.getString(R.string.new_status2);
		}
	}


	/**
	 * An empty reply returns false and leaves the basket table as it was. Otherwise every row is
	 * deleted and one row is added per "basket" record; other tags are ignored. Each record needs
	 * at least 24 fields. A parse exception propagates after the delete, leaving only the rows
	 * added before it.
	 */
	public static boolean downloadBasket(TableMain db) {
		FormBody.Builder builder = new FormBody.Builder();
		builder.add("action", "basket");
		builder.add("password_code", password_code);
		String result = Func.sendData(builder.build());
		if (result.length() > 0) {
			db.runSql("delete from basket");

			String[] arr = result.split(NEWLINE);
			for (int i = 0; i < arr.length; i++) {
				String[] tmp = arr[i].split(SEPARATOR);
				if (tmp[0].equals("basket")) {
					Basket basket = new Basket();

					basket.shipment_kind = Integer.parseInt(tmp[1]);
					basket.branch_index = Integer.parseInt(tmp[2]);
					basket.shipment = Integer.parseInt(tmp[3]);
					basket.percent = Integer.parseInt(tmp[4]);
					basket.price_end_date = tmp[5];
					basket.postal_index = Integer.parseInt(tmp[6]);
					basket.location_index = Integer.parseInt(tmp[7]);
					basket.des = tmp[8];
					basket.cdate = tmp[9];
					basket.status = Integer.parseInt(tmp[10]);
					basket.code_price = Integer.parseInt(tmp[11]);
					basket.basket_sum_price = Double.parseDouble(tmp[12]);

					basket.good_index = Integer.parseInt(tmp[13]);
					basket.dcount_user = Double.parseDouble(tmp[14]);
					basket.comment = tmp[15];
					basket.unit = Integer.parseInt(tmp[16]);
					basket.price = Integer.parseInt(tmp[17]);
					basket.discount = Integer.parseInt(tmp[18]);
					basket.sum_price = Double.parseDouble(tmp[19]);
					basket.dcount = Double.parseDouble(tmp[20]);
					basket.echantillon = Integer.parseInt(tmp[21]);
					basket.code = Integer.parseInt(tmp[22]);
					basket.kindex = Integer.parseInt(tmp[23]);

					// Only des is unescaped. Every "::" becomes a newline before the row is
					// stored.
					basket.des = basket.des.replace(C.NEWLINE_ESCAPE, C.NEWLINE);

					db.addBasket(basket);
				}
			}

			return true;
		}

		return false;
	}


	/**
	 * Adds one row per good returned by searchGood, in order, sets the click handler and the
	 * adapter, and then starts the image downloads. When download is false, rows get no icon and
	 * nothing is fetched.
	 */
	public static RowAdapter createListView(Context context, Activity activity, String where, TableMain db,
	                                        ListView listview, boolean download) {
		RowAdapter adapter = new RowAdapter(context);

		// The placeholder is decoded and rounded once and shared by every row whose good has no
		// icon.
		Bitmap image = Func.getRoundedCornerBitmap(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.blank), 24);

		List<Good> goods = db.searchGood(where, true);
		for (int i = 0; i < goods.size(); i++) {
			Row row = new Row();
			Good good = goods.get(i);
			row.kindex = good.kindex;
			row.name = good.name;
			if (good.discount != 0) {
				row.name += " (%" + good.discount + " " + context.getString(R.string.discount) + ")";
				// Changes the price on the Good object itself, so the shown value is the
				// discounted one. For example, a price of 12000 with a discount of 15 loses 1800
				// and shows 10200, and the name gains a suffix of the form "(%15 <discount>)".
				good.price -= Math.floor((good.price * good.discount) / 100);
			}

			// The English locale gives comma grouping regardless of device locale: 10200 is shown
			// as "10,200" followed by moni.
			row.value = NumberFormat.getInstance(Locale.ENGLISH).format(good.price) + " " + C.moni;
			row.icon_listener = new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(context, ListGood.class);
					intent.putExtra("kindex", good.kindex);
					context.startActivity(intent);
				}
			};

			// Actions are attached only while the site status is "1" and the good is marked as
			// existing. At or below exists_limit, the row offers the "good need" request as its
			// second button; above it, the row offers add-to-basket with a starting count of 1.
			// These two conditions cover every case.
			if (C.site_work_status.equals("1") && good.is_exists == 1) {
				if (good.dcount <= good.exists_limit) {
					row.button_second = true;
					row.callback_listener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (Func.isNetworkAvailable(context)) {
								new C.GoodNeedTask(activity.findViewById(R.id.progress), activity, context,
										good.kindex)
										.execute(0);
							} else {
								C.showToast(activity, context.getString(R.string.no_internet));
							}
						}
					};
					row.callback_label = context.getString(R.string.good_need);
				} else if (good.dcount > good.exists_limit) {
					row.dcount = 1;// add default dcount
					row.callback_listener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The clicked view carries the chosen quantity as its tag: the Integer 1
							// the row starts with, or a Double once the count is edited.
							double dcount = ((Number) v.getTag()).doubleValue();

							// The tag is read before the network check, so the quantity is taken
							// even when the click ends in the no-internet toast.
							if (!Func.isNetworkAvailable(context)) {
								C.showToast(activity, context.getString(R.string.no_internet));
								return;
							}

							// Goods in the kaliteh sublist send 0 and all others send 1. The
							// quantity goes as text from the double: a tag of Integer 1 becomes
							// "1.0", and 2.5 becomes "2.5".
							int kalitehindex = good.sublist_index == C.kaliteh ? 0 : 1;
							new AddBasketTask(
									activity.findViewById(R.id.progress),
									db,
									activity,
									context, activity.findViewById(R.id.txt_basket_count),
									null,
									null,
									null,
									null,
									null,
									"",
									good.kindex,
									kalitehindex, 0, String.valueOf(dcount))
									.execute(0);
						}
					};
					row.callback_label = context.getString(R.string.add_basket);
				}
			}

			// Only the first matching sublist's name is used.
			List<Sublist> sublists = db.searchSublist("where (kindex='" + good.sublist_index + "')");
			// The no_exists text takes precedence over the sublist name whenever stock is at or
			// below the limit or the good is marked as not existing.
			if (good.dcount <= good.exists_limit || good.is_exists == 0) {
				row.des = context.getString(R.string.no_exists);
			} else if (sublists.size() > 0) {
				row.des = context.getString(R.string.sublist_name) + ": " + sublists.get(0).name;
			}

			// For example, with order_limit 50, exists_limit 0 and dcount 12.5 on a good outside
			// the kaliteh sublist, "remained: 12.5" plus the meter label is appended on a new
			// line.
			if (good.is_exists == 1 && good.dcount <= C.order_limit
					&& good.dcount > good.exists_limit && good.sublist_index != C.kaliteh) {
				if (row.des.length() > 0) {
					row.des += C.NEWLINE;
				}
				row.des += context.getString(R.string.remained)
						+ ": " + good.dcount + " " + context.getString(R.string.meter);
			}

			// kaliteh_index refers to another good by its kindex. That good's name is appended on
			// its own line when it is found.
			if (good.kaliteh_index != 0) {
				List<Good> goods2 = db.searchGood("where (kindex='" + good.kaliteh_index + "')", false);
				if (goods2.size() > 0) {
					if (row.des.length() > 0) {
						row.des += C.NEWLINE;
					}
					row.des += goods2.get(0).name;
				}
			}

			if (download) {
				if (good.icon == null) {
					row.icon = image;
				} else {
					row.icon = Func.getRoundedCornerBitmap(good.icon, 24);
				}
			}

			adapter.arr.add(row);
		}

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (adapter.arr.get(position).value.length() == 0) {
					Intent intent = new Intent(context, ListGood.class);
					intent.putExtra("sublist_index", adapter.arr.get(position).kindex);
					context.startActivity(intent);
				} else if (adapter.arr.get(position).value.length() != 0) {
					Intent intent = new Intent(context, ListGood.class);
					intent.putExtra("kindex", adapter.arr.get(position).kindex);
					context.startActivity(intent);
				}
			}
		});

		listview.setAdapter(adapter);

		// This pass runs after setAdapter because each task refreshes through
		// listview.getAdapter(). Here i is also the row position, since exactly one row was added
		// per good in the same order.
		for (int i = 0; i < goods.size(); i++) {
			Good good = goods.get(i);
			if (download && good.icon == null && good.d1.length() > 0 && Func.isNetworkAvailable(context)) {
				new C.DownloadImageTask(context, listview, adapter, good.d1, i).execute(0);
			}
		}

		return adapter;

	}


	/**
	 * Caches each image at PATH/good_<d1> and downloads it only when the file is missing. It
	 * returns null when the path would leave PATH or no file exists after the attempt, and in that
	 * case the row keeps the placeholder.
	 */
	private static class DownloadImageTask extends AsyncTask<Integer, Integer, Bitmap> {
		private final Context context;
		private final RowAdapter adapter;
		private final ListView listview;
		private final int index;
		private final String d1;

		DownloadImageTask(Context context, ListView listview, RowAdapter adapter, String d1, int index) {
			this.listview = listview;
			this.context = context;
			this.adapter = adapter;
			this.d1 = d1;
			this.index = index;
		}

		protected Bitmap doInBackground(Integer... value) {
			File file = new File(PATH + "/good_" + d1);
			if (!isInsidePath(file)) {
				return null;
			}
			if (!file.exists()) {
				Func.downloadFile(MAIN_URL + "/images/good/" + d1, file.getAbsolutePath());
			}

			Bitmap bitmap = null;
			if (file.exists()) {
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			}

			return bitmap;
		}

		protected void onPostExecute(Bitmap image) {
			if (context == null) {
				return;
			}

			if (image != null) {
				// The row is found by the index captured at creation. This holds only while
				// adapter.arr keeps the order it had when the tasks were started.
				adapter.arr.get(index).icon = Func.getRoundedCornerBitmap(image, 24);
				((BaseAdapter) listview.getAdapter()).notifyDataSetChanged();
			}
		}
	}


	/**
	 * Inflates the alert layout as a custom toast view. Messages longer than 40 characters get
	 * LENGTH_LONG.
	 */
	public static void showToast(Activity activity, String msg) {
		View view = activity.getLayoutInflater().inflate(R.layout.alert, null);

		Toast toast = new Toast(activity.getBaseContext());
		toast.setView(view);
		if (msg.length() > 40) {
			toast.setDuration(Toast.LENGTH_LONG);
		} else {
			toast.setDuration(Toast.LENGTH_SHORT);
		}

		TextView text = toast.getView().findViewById(R.id.txt_toast);
		text.setText(msg);

		// Applies the app's typeface to the inflated toast view.
		Func.applyTypeface(Func.getParentView(toast.getView()), Func.getTypeface(activity.getBaseContext()));

		toast.show();
	}


	/**
	 * Posts a good_need action for one good to the basket_home endpoint. It succeeds only when the
	 * first field of the reply is "ok". The progress view is shown before the request and hidden
	 * after it, and a failure shows no message.
	 */
	private static class GoodNeedTask extends AsyncTask<Integer, Integer, Boolean> {
		private final Context context;
		private final Activity activity;
		private final View progress;
		private final int good_index;

		GoodNeedTask(View progress, Activity activity, Context context, int good_index) {
			this.context = context;
			this.activity = activity;
			this.progress = progress;
			this.good_index = good_index;
		}

		protected Boolean doInBackground(Integer... value) {
			FormBody.Builder builder = new FormBody.Builder();
			builder.add("password_code", password_code);
			builder.add("action", "good_need");
			builder.add("good_index", String.valueOf(good_index));

			String result = Func.sendData(builder.build(), MAIN_URL + "/admin/basket_home");
			if (result.length() > 0) {
				String[] tmp = result.split(SEPARATOR);
				if (tmp[0].equals("ok")) {
					return true;
				}
			}

			return false;
		}

		protected void onPreExecute() {
			progress.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		protected void onPostExecute(Boolean result) {
			if (context == null) {
				return;
			}

			progress.setVisibility(View.GONE);
			if (result) {
				C.showToast(activity, context.getString(R.string.good_need_done));
			}
		}
	}


	/**
	 * Makes up to three requests: data always, news only when the data reply sets is_new_data to
	 * 1, and goods only when it sets is_new_good to 1. Both flags start at 0, so an empty data
	 * reply skips the other two. The server tags "phone" and "mobile" fill normebex_phone and
	 * normebex_mobile, not the user's mobile.
	 */
	public static void downloadData(TableMain db, Context context) {
		int is_new_data = 0, is_new_good = 0;

		FormBody.Builder builder = new FormBody.Builder();
		builder.add("action", "data");
		builder.add("password_code", password_code);
		String result = Func.sendData(builder.build());
		if (result.length() > 0) {
			state_arr.clear();

			String[] arr = result.split(NEWLINE);
			for (int i = 0; i < arr.length; i++) {
				String[] tmp = arr[i].split(SEPARATOR);
				// A state record holds its name followed by any number of city names, so every
				// field from index 2 on is a city.
				if (tmp[0].equals("state")) {
					State s = new State();
					s.name = tmp[1];
					for (int j = 2; j < tmp.length; j++) {
						s.citi_arr.add(tmp[j]);
					}
					state_arr.add(s);
				}

				if (tmp[0].equals("name")) {
					name = tmp[1];
				}

				if (tmp[0].equals("email")) {
					email = tmp[1];
				}

				if (tmp[0].equals("can_send_sms")) {
					can_send_sms = Integer.parseInt(tmp[1]);
				}

				if (tmp[0].equals("telegram")) {
					telegram = tmp[1];
				}

				if (tmp[0].equals("instagram")) {
					instagram = tmp[1];
				}

				if (tmp[0].equals("site_work_status")) {
					site_work_status = tmp[1];
				}

				if (tmp[0].equals("order_limit")) {
					order_limit = Integer.parseInt(tmp[1]);
				}

				if (tmp[0].equals("phone")) {
					normebex_phone = tmp[1];
				}

				if (tmp[0].equals("mobile")) {
					normebex_mobile = tmp[1];
				}

				if (tmp[0].equals("moni")) {
					moni = tmp[1];
				}

				if (tmp[0].equals("card_number")) {
					card_number = tmp[1];
				}

				if (tmp[0].equals("account_name")) {
					account_name = tmp[1];
				}

				if (tmp[0].equals("account_number")) {
					account_number = tmp[1];
				}

				if (tmp[0].equals("cdate")) {
					cdate = tmp[1];
				}

				if (tmp[0].equals("kaliteh")) {
					kaliteh = Integer.parseInt(tmp[1]);
				}

				if (tmp[0].equals("is_new_data")) {
					is_new_data = Integer.parseInt(tmp[1]);
				}

				if (tmp[0].equals("is_new_good")) {
					is_new_good = Integer.parseInt(tmp[1]);
				}
			}


			// Writes the same keys that onCreate reads, except password_code, mobile and code,
			// which are not changed here. apply() saves asynchronously.
			SharedPreferences.Editor editor = context.getSharedPreferences("setting", MODE_PRIVATE).edit();
			editor.putString("name", name);
			editor.putString("email", email);
			editor.putInt("can_send_sms", can_send_sms);
			editor.putString("telegram", telegram);
			editor.putString("instagram", instagram);
			editor.putString("site_work_status", site_work_status);
			editor.putString("normebex_phone", normebex_phone);
			editor.putString("normebex_mobile", normebex_mobile);
			editor.putString("moni", moni);
			editor.putString("card_number", card_number);
			editor.putString("account_name", account_name);
			editor.putString("account_number", account_number);
			editor.putString("cdate", cdate);
			editor.putInt("kaliteh", kaliteh);
			editor.putInt("order_limit", order_limit);
			editor.apply();


			// The lookup tables are cleared and refilled only when is_new_data is 1. A second pass
			// over the same lines picks out the postal, sublist, branch, material and location
			// records.
			if (is_new_data == 1) {
				Log.d("msg", "save data");

				db.runSql("delete from sublist");
				db.runSql("delete from material");
				db.runSql("delete from location");
				db.runSql("delete from postal");
				db.runSql("delete from branch");

				for (int i = 0; i < arr.length; i++) {
					String[] tmp = arr[i].split(SEPARATOR);

					if (tmp[0].equals("postal")) {
						Postal postal = new Postal();
						postal.postal_code = tmp[1];
						postal.postal = tmp[2];
						postal.phone = tmp[3];
						postal.state = Integer.parseInt(tmp[4]);
						postal.citi = Integer.parseInt(tmp[5]);
						postal.postal_second = tmp[6];
						postal.allei = tmp[7];
						postal.pelak = tmp[8];
						postal.location_index = Integer.parseInt(tmp[9]);
						postal.kindex = Integer.parseInt(tmp[10]);
						db.addPostal(postal);
					}

					if (tmp[0].equals("sublist")) {
						Sublist sublist = new Sublist();
						sublist.name = tmp[1];
						sublist.kindex = Integer.parseInt(tmp[2]);
						db.addSublist(sublist);
					}

					if (tmp[0].equals("branch")) {
						Branch branch = new Branch();
						branch.name = tmp[1];
						branch.kindex = Integer.parseInt(tmp[2]);
						db.addBranch(branch);
					}

					if (tmp[0].equals("material")) {
						Material material = new Material();
						material.name = tmp[1];
						material.kindex = Integer.parseInt(tmp[2]);
						db.addMaterial(material);
					}

					if (tmp[0].equals("location")) {
						Location location = new Location();
						location.name = tmp[1];
						location.price = Integer.parseInt(tmp[2]);
						location.kindex = Integer.parseInt(tmp[3]);
						db.addLocation(location);
					}
				}
			}
		}


		// The news request carries no password_code. The news table is replaced only when the
		// reply is non-empty.
		if (is_new_data == 1) {
			Log.d("msg", "download news");

			builder = new FormBody.Builder();
			builder.add("action", "news");
			result = Func.sendData(builder.build());
			if (result.length() > 0) {
				db.runSql("delete from news");

				String[] arr = result.split(NEWLINE);
				for (int i = 0; i < arr.length; i++) {
					String[] tmp = arr[i].split(SEPARATOR);
					if (tmp[0].equals("news")) {
						News news = new News();
						news.note = tmp[1];
						news.des = tmp[2];
						news.d1 = tmp[3];
						news.smalldes = tmp[4];
						news.sort_index = Integer.parseInt(tmp[5]);
						news.kind = tmp[6];
						news.sublist = Integer.parseInt(tmp[7]);
						news.d2 = tmp[8];
						news.d3 = tmp[9];
						news.d4 = tmp[10];
						news.d5 = tmp[11];
						news.d6 = tmp[12];
						news.d7 = tmp[13];
						news.d8 = tmp[14];
						news.d9 = tmp[15];
						news.like_count = Integer.parseInt(tmp[16]);
						news.data = tmp[17];
						news.kindex = Integer.parseInt(tmp[18]);

						news.data = news.data.replace(C.NEWLINE_ESCAPE, C.NEWLINE);
						news.des = news.des.replace(C.NEWLINE_ESCAPE, C.NEWLINE);

						// A news image is fetched only when d1 is set, the file is missing and the
						// path stays inside PATH. The download finishes before the news row is
						// added.
						if (news.d1.length() > 0) {
							File file = new File(PATH + "/news_" + news.d1);
							if (isInsidePath(file) && !file.exists()) {
								Func.downloadFile(MAIN_URL + "/images/news/" + news.d1, file.getAbsolutePath());
							}
						}
						db.addNews(news);
					}
				}
			}
		}

		// Good records need at least 23 fields. The goods table is replaced in full, so icon state
		// comes only from what addGood stores.
		if (is_new_good == 1) {
			Log.d("msg", "download good");

			builder = new FormBody.Builder();
			builder.add("action", "good");
			builder.add("password_code", password_code);
			result = Func.sendData(builder.build());
			if (result.length() > 0) {
				db.runSql("delete from good");

				String[] arr = result.split(NEWLINE);
				for (int i = 0; i < arr.length; i++) {
					String[] tmp = arr[i].split(SEPARATOR);
					if (tmp[0].equals("good")) {
						Good good = new Good();
						good.exists_limit = Integer.parseInt(tmp[1]);
						good.name = tmp[2];
						good.d1 = tmp[3];
						good.d2 = tmp[4];
						good.d3 = tmp[5];
						good.d4 = tmp[6];
						good.d5 = tmp[7];
						good.d6 = tmp[8];
						good.d7 = tmp[9];
						good.d8 = tmp[10];
						good.d9 = tmp[11];
						good.dcount = Double.parseDouble(tmp[12]);
						good.sublist_index = Integer.parseInt(tmp[13]);
						good.price = Integer.parseInt(tmp[14]);
						good.is_exists = Integer.parseInt(tmp[15]);
						good.material_index = Integer.parseInt(tmp[16]);
						good.kaliteh_index = Integer.parseInt(tmp[17]);
						good.discount = Integer.parseInt(tmp[18]);
						good.unit = Integer.parseInt(tmp[19]);
						good.sell_count = Integer.parseInt(tmp[20]);
						good.is_new = Integer.parseInt(tmp[21]);
						good.kindex = Integer.parseInt(tmp[22]);
						db.addGood(good);
					}
				}
			}
		}
	}
}
