/*
 * Sends a basket add or update request on a background thread and applies the server's reply on
 * the UI thread. doInBackground posts the constructor's values as a form, splits the reply on "="
 * and passes the fields to onPostExecute, which branches on the first field. An "ok" reply updates
 * the local basket row, the price views and the basket count, as far as those views were supplied.
 * "can_not_add_kaliteh", "can_not_add_good" and "cancel" each show a toast. The progress view,
 * when given, is shown in onPreExecute and hidden in onPostExecute.
 */
package com.normebex.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import okhttp3.FormBody;

class AddBasketTask extends AsyncTask<Integer, Integer, String[]> {

    private Context context;
    private View progress;
    private TableMain db;
    private Activity activity;
    private EditText edittext_dcount;
    private TextView txt_price,txt_sum_price,txt_sum,txt_sum_end,txt_basket_count;
    /**
     * basket_index 0 marks a new item, which gets the toast and the sound. A non-zero value also
     * names the local basket row (its kindex) that an ok reply rewrites.
     */
    private int good_index,unit,basket_index;
    /**
     * Both are sent as form fields. comment is also written back to the basket row, while dcount
     * there is replaced by the count the server returns.
     */
    private String comment,dcount;

    /**
     * Which views are null selects the mode. A null txt_price skips the price update and makes
     * doInBackground call C.downloadBasket, and a null txt_basket_count skips the count pulse.
     * When txt_price is given, txt_sum_price, txt_sum, txt_sum_end, edittext_dcount and db must be
     * non-null too.
     */
    AddBasketTask(View progress,TableMain db,Activity activity,Context context,TextView txt_basket_count,TextView txt_price,TextView txt_sum_price,TextView txt_sum,TextView txt_sum_end,EditText edittext_dcount,String comment,int good_index,int unit,int basket_index,String dcount) {
        this.comment=comment;
        this.txt_price = txt_price;
        this.txt_sum_price = txt_sum_price;
        this.txt_sum = txt_sum;
        this.txt_sum_end = txt_sum_end;
        this.edittext_dcount = edittext_dcount;
        this.txt_basket_count = txt_basket_count;
        this.context = context;
        this.progress = progress;
        this.db = db;
        this.activity = activity;
        this.basket_index=basket_index;
        this.good_index=good_index;
        this.dcount=dcount;
        this.unit=unit;
    }

    /**
     * The Integer arguments are ignored; every form value comes from fields set in the
     * constructor. An empty reply returns null, which onPostExecute treats as nothing to show.
     */
    @Override
    protected String[] doInBackground(Integer... ints) {

        String result;

        FormBody.Builder form = new FormBody.Builder();
        form.add("password_code", C.password_code);
        form.add("comment",comment);
        form.add("dcount", dcount);
        form.add("basket_index", String.valueOf(basket_index));
        form.add("good_index",String.valueOf(good_index));
        form.add("unit", String.valueOf(unit));
        form.add("visitor_code", C.code); Log.d("msg","visitor_code:"+C.code);
        result = Func.sendData(form.build(), "https://www.storefront.example/admin/basket_home");
        Log.d("msg","result: "+result);
        if (result.length() > 0) {

            // The price branch of onPostExecute reads fields 2 to 6, so an ok reply used with
            // price views must split into at least seven fields, for example "ok=a=b=c=d=e=f".
            String[] response = result.split("=");

            if (response[0].equals("ok")){
                // Runs off the UI thread and completes before onPostExecute reads the basket
                // count.
                if (txt_price==null)//basket icon count
                    C.downloadBasket(db);
            }

            return response;
        }
        else
            return null;
    }

    @Override
    protected void onPreExecute(){
        if (progress != null)
            progress.setVisibility(View.VISIBLE);
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(final String[] response) {
        // Returns before hiding the progress view when no context is held.
        if (context==null)return;
        if (progress != null)
            progress.setVisibility(View.GONE);
        if (response != null){
            if (response[0].equals("ok")){
                if (basket_index==0){
                    C.showToast(activity,context.getString(R.string.basket_added));
                    // The player is reset and released in its own completion listener, so each add
                    // creates and frees one player.
                    final MediaPlayer mp = MediaPlayer.create(context, R.raw.ok);//play sound
                    mp.start();
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            if (context==null)return;
                            mp.reset();
                            mp.release();
                        }
                    } );
                }
                if (txt_price != null) {

                    // The row and the views get labelled strings, not bare numbers. A response[2]
                    // of "120" becomes the basket_price label followed by ": 120 " and C.moni.
                    String price=context.getString(R.string.basket_price) + ": " + response[2] + " " + C.moni;
                    String sum_price=context.getString(R.string.price) + ": " + response[3] + " " + C.moni;
                    String sum=context.getString(R.string.price) + ": " + response[4];
                    String sum_end=context.getString(R.string.sum_price)+ ": " + response[5];
                    // This local shadows the dcount field, so the server's count, not the one
                    // sent, goes into the row and the edit text.
                    String dcount=response[6];

                    // Matches the row whose kindex equals basket_index; every interpolated string
                    // goes through escapeSql first.
                    db.runSql("update basket set price='"+escapeSql(price)+"',sum_price='"+escapeSql(sum_price)+"',dcount='"+escapeSql(dcount)+"',comment='"+escapeSql(comment)+"' where (kindex='"+basket_index+"')");

                    //update view
                    txt_price.setText(price);//set txt_price
                    txt_sum_price.setText(sum_price);
                    txt_sum.setText(sum);
                    txt_sum_end.setText(sum_end);
                    edittext_dcount.setText(dcount);
                }
                if (txt_basket_count != null) {//basket icon count
                    // Recounts rows with status '0' after the write above, so the badge reflects
                    // this change.
                    int count = db.takeCount("basket","where (status='0')");

                    txt_basket_count.setText(String.valueOf(count));
                    // A pulse: the badge scales to 4x over 256 ms, and only that animation's end
                    // listener starts the 512 ms return to 1x, so the two steps never overlap.
                    txt_basket_count.animate().setDuration(256).scaleX(4).scaleY(4).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            super.onAnimationEnd(animator);
                            if (context==null)return;
                            txt_basket_count.clearAnimation();
                            txt_basket_count.setVisibility(View.VISIBLE);
                            txt_basket_count.animate().setDuration(512).scaleX(1).scaleY(1).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    super.onAnimationEnd(animator);
                                    if (context==null)return;
                                    txt_basket_count.clearAnimation();
                                }
                            });
                        }
                    });
                }
            }
            else
            if (response[0].equals("can_not_add_kaliteh"))
                C.showToast(activity,context.getString(R.string.can_not_add_kaliteh));
            else
            if (response[0].equals("can_not_add_good"))
                C.showToast(activity,context.getString(R.string.can_not_add_good));

            else
            if (response[0].equals("cancel")){
                // Without C.code the plain cancel message shows; with it, the message carries a
                // visitor price.
                if (C.code.length()!=0){
                    double visitor_price=0.0;
                    // The price is parsed only from a reply of exactly four fields whose last
                    // field is not "0". "cancel=x=2.5=1" shows 2.5, while "cancel=x=2.5=0", or a
                    // reply of any other length, shows 0.0.
                    if (response.length==4){
                        if (!response[3].equals("0"))
                            visitor_price = Double.parseDouble(response[2]);
                    }
                    C.showToast(activity,context.getString(R.string.cancel_basket_des)+ " " +visitor_price);
                }
                else
                    C.showToast(activity,context.getString(R.string.cancel_basket_des_plain));
            }
        }
    }

    //double single quotes so values stay inside their SQL string literal
    private static String escapeSql(String value) {
        if (value==null)return null;
        // For example "it's" is stored as "it''s".
        return value.replace("'","''");
    }
}
