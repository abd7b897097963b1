/*
 * Runs the sign-in screen, whose panels (choose, sign in, set mobile, SMS check, save data) are
 * switched by visibility inside one layout. onCreate picks the first panel from the "action" extra
 * and, in choose mode with a network, starts a background download. onClick checks the typed
 * fields and starts an AsyncTask that posts a form through Func.sendData. Successful replies are
 * copied into the static fields of C and the "setting" preferences, and sign-in or SMS
 * confirmation then opens Main. A Handler-driven runnable counts down before the code can be
 * requested again, and onDestroy stops it and every task.
 */
package com.normebex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import okhttp3.FormBody;

public class Signin extends AppCompatActivity
{
    /**
     * Created with the activity on the main thread, so each countdown tick it posts runs on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set to null in onDestroy; each task's onPostExecute checks it so the views of a destroyed
     * activity are not touched.
     */
    private Context context;
    private final Activity activity = this;
    /**
     * Each task field holds the last task of its kind started, so onDestroy can cancel it; a
     * repeated click replaces the reference, and only the newest is cancelled.
     */
    private SaveDataTask save_data = null;
    private SetMobileTask set_mobile = null;
    private SigninTask signin = null;
    private CheckReceivedSMSTask check_received_sms = null;
    private DataTask data = null;
    /**
     * Seconds left before the repeat-send button is enabled; SetMobileTask sets it to 120 and the
     * runnable counts it down.
     */
    private int repeat_send_counter = 0;
    /**
     * Opened in onCreate and handed to C.downloadData; it is closed either in onDestroy or in
     * DataTask.onCancelled.
     */
    private TableMain db;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        context = this;
        db = new TableMain(context);
        db.open();

        setContentView(R.layout.signin);

        // A missing extra means choose mode; an action other than choose or save_data leaves the
        // layout's default panel visibility.
        String action = getIntent().getStringExtra("action");
        if (action == null) action = "choose";

        if (action.equals("choose"))
        {
            findViewById(R.id.lin_choose).setVisibility(View.VISIBLE);
            // In choose mode the back control is invisible rather than gone, so it still takes up
            // its space.
            findViewById(R.id.lin_back).setVisibility(View.INVISIBLE);
        }
        else if (action.equals("save_data"))
        {
            findViewById(R.id.lin_save_data).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txt_header_title)).setText(R.string.save_data);
        }

        ((EditText) findViewById(R.id.edittext_save_data_name)).setText(C.name);
        ((EditText) findViewById(R.id.edittext_email)).setText(C.email);

        // Only a stored value of 1 turns the switch on; any other value leaves the layout's
        // default state.
        if (C.can_send_sms == 1) ((SwitchCompat) findViewById(R.id.switch_can_send_sms)).setChecked(true);

        // The download, and the password_code fetch that comes before it, runs only in choose mode
        // with a network.
        if (action.equals("choose") && Func.isNetworkAvailable(context))
        {
            data = new DataTask();
            data.execute(0);
        }

        Func.applyTypeface(Func.getParentView(findViewById(R.id.imageview_arm)), Func.getTypeface(context));
    }

    @Override
    public void onDestroy()
    {
        // Stops the countdown so no tick runs against the views of a destroyed activity.
        handler.removeCallbacks(runnable);
        if (signin != null) signin.cancel(true);
        if (data != null) data.cancel(true);
        if (save_data != null) save_data.cancel(true);
        if (set_mobile != null) set_mobile.cancel(true);
        if (check_received_sms != null) check_received_sms.cancel(true);
        // A download that has not finished closes the database in onCancelled, once it is done
        // with it.
        if (data == null || data.getStatus() == AsyncTask.Status.FINISHED) db.close();
        context = null;
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        // Applies the pull_in and pull_out animations to the transition each time the screen
        // resumes.
        overridePendingTransition(R.anim.pull_in, R.anim.pull_out);
        super.onResume();
    }

    /**
     * Dispatches by the clicked view's id through separate if blocks; a failed field check returns
     * at once, so no task is started.
     */
    public void onClick(View view)
    {
        if (view.getId() == R.id.lin_back)
        {
            onBackPressed();
        }

        // Tapping the whole row flips the switch, whose state is read only when saving data.
        if (view.getId() == R.id.lin_can_send_sms)
        {
            ((SwitchCompat) findViewById(R.id.switch_can_send_sms)).setChecked(!((SwitchCompat) findViewById(R.id.switch_can_send_sms)).isChecked());
        }

        if (view.getId() == R.id.btn_choose_signin)
        {
            ((TextView) findViewById(R.id.txt_header_title)).setText(R.string.signin);
            findViewById(R.id.lin_choose).setVisibility(View.GONE);
            findViewById(R.id.lin_signin).setVisibility(View.VISIBLE);
        }

        if (view.getId() == R.id.btn_choose_set_mobile)
        {
            ((TextView) findViewById(R.id.txt_header_title)).setText(R.string.set_mobile);
            findViewById(R.id.lin_choose).setVisibility(View.GONE);
            findViewById(R.id.lin_set_mobile).setVisibility(View.VISIBLE);
        }

        if (view.getId() == R.id.btn_signin)
        {
            String code = ((EditText) findViewById(R.id.edittext_signin_code)).getText().toString();
            String mobile = ((EditText) findViewById(R.id.edittext_signin_mobile)).getText().toString();
            // The mobile must be exactly 11 characters, otherwise focus moves to the field and
            // nothing is sent; the code field is sent as typed, even when empty.
            if (mobile.length() != 11)
            {
                findViewById(R.id.edittext_signin_mobile).requestFocus();
                return;
            }
            String password = ((EditText) findViewById(R.id.edittext_signin_password)).getText().toString();
            if (password.length() == 0)
            {
                findViewById(R.id.edittext_signin_password).requestFocus();
                return;
            }

            // Without a network only a toast is shown; every task started from this method follows
            // the same rule.
            if (Func.isNetworkAvailable(context))
            {
                signin = new SigninTask(mobile, password, code);
                signin.execute(0);
            }
            else C.showToast(activity, getString(R.string.no_internet));
        }

        if (view.getId() == R.id.btn_set_mobile)
        {
            String code = ((EditText) findViewById(R.id.edittext_set_mobile_code)).getText().toString();
            String mobile = ((EditText) findViewById(R.id.edittext_set_mobile_mobile)).getText().toString();
            if (mobile.length() != 11)
            {
                findViewById(R.id.edittext_set_mobile_mobile).requestFocus();
                return;
            }
            String name = ((EditText) findViewById(R.id.edittext_set_mobile_name)).getText().toString();
            if (name.length() == 0)
            {
                findViewById(R.id.edittext_set_mobile_name).requestFocus();
                return;
            }

            if (Func.isNetworkAvailable(context))
            {
                set_mobile = new SetMobileTask(name, mobile, code);
                set_mobile.execute(0);
            }
            else C.showToast(activity, getString(R.string.no_internet));
        }

        if (view.getId() == R.id.btn_save_data)
        {
            String email = ((EditText) findViewById(R.id.edittext_email)).getText().toString();
            String name = ((EditText) findViewById(R.id.edittext_save_data_name)).getText().toString();
            if (name.length() == 0)
            {
                findViewById(R.id.edittext_save_data_name).requestFocus();
                return;
            }
            int can_send_sms = ((SwitchCompat) findViewById(R.id.switch_can_send_sms)).isChecked() ? 1 : 0;

            if (Func.isNetworkAvailable(context))
            {
                save_data = new SaveDataTask(name, email, can_send_sms);
                save_data.execute(0);
            }
            else C.showToast(activity, getString(R.string.no_internet));
        }

        if (view.getId() == R.id.btn_check_received_sms)
        {
            // Reuses the code typed on the set-mobile panel, since the SMS check follows that
            // panel; the SMS code itself must be exactly four characters.
            String code = ((EditText) findViewById(R.id.edittext_set_mobile_code)).getText().toString();
            String sms_code = ((EditText) findViewById(R.id.edittext_sms_code)).getText().toString();
            if (sms_code.length() != 4)
            {
                findViewById(R.id.edittext_sms_code).requestFocus();
                return;
            }

            if (Func.isNetworkAvailable(context))
            {
                check_received_sms = new CheckReceivedSMSTask(sms_code, code);
                check_received_sms.execute(0);
            }
            else C.showToast(activity, getString(R.string.no_internet));
        }

        if (view.getId() == R.id.btn_repeat_send)
        {
            // Stops the countdown and returns to the set-mobile panel, so the SMS is requested
            // again through SetMobileTask; this button is enabled only once the countdown reaches
            // zero.
            handler.removeCallbacks(runnable);
            findViewById(R.id.lin_set_mobile).setVisibility(View.VISIBLE);
            findViewById(R.id.lin_check_received_sms).setVisibility(View.GONE);
        }
    }

    /**
     * Sends the profile with the stored password_code. On the reply "ok" it updates C and the
     * preferences on the worker thread, and the UI thread then shows a toast and closes the
     * screen; any other reply only hides the progress bar.
     */
    private class SaveDataTask extends AsyncTask<Integer, Integer, Boolean>
    {
        private final String name, email;
        private final int can_send_sms;

        SaveDataTask(String name, String email, int can_send_sms)
        {
            this.name = name;
            this.email = email;
            this.can_send_sms = can_send_sms;
        }

        @Override
        protected Boolean doInBackground(Integer... para)
        {
            FormBody.Builder bb = new FormBody.Builder();
            bb.add("action", "save_data");
            bb.add("password_code", C.password_code);
            bb.add("name", name);
            bb.add("email", email);
            bb.add("can_send_sms", String.valueOf(can_send_sms));

            String result = Func.sendData(bb.build());

            if (result.equals("ok"))
            {
                C.name = name;
                C.email = email;
                C.can_send_sms = can_send_sms;

                SharedPreferences sharedPref = getSharedPreferences("setting", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("can_send_sms", C.can_send_sms);
                editor.putString("email", C.email);
                editor.putString("name", C.name);
                editor.apply();

                return true;
            }

            return false;
        }

        @Override
        protected void onPreExecute()
        {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // The activity has been destroyed, so its views must not be touched.
            if (context == null) return;

            findViewById(R.id.progress).setVisibility(View.GONE);

            if (result)
            {
                C.showToast(activity, getString(R.string.save_data_done));
                finish();
            }
        }
    }

    /**
     * Asks the server to send an SMS for the given mobile; an "ok" reply swaps to the SMS panel
     * and starts the 120-second countdown.
     */
    private class SetMobileTask extends AsyncTask<Integer, Integer, Boolean>
    {
        private final String name, mobile, code;

        SetMobileTask(String name, String mobile, String code)
        {
            this.name = name;
            this.mobile = mobile;
            this.code = code;
        }

        @Override
        protected Boolean doInBackground(Integer... para)
        {
            FormBody.Builder bb = new FormBody.Builder();
            bb.add("action", "set_mobile");
            bb.add("password_code", C.password_code);
            bb.add("code", code);
            bb.add("name", name);
            bb.add("mobile", mobile);

            String result = Func.sendData(bb.build());

            if (result.equals("ok")) return true;

            return false;
        }

        @Override
        protected void onPreExecute()
        {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if (context == null) return;

            findViewById(R.id.progress).setVisibility(View.GONE);

            if (result)
            {
                findViewById(R.id.lin_set_mobile).setVisibility(View.GONE);
                findViewById(R.id.lin_check_received_sms).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_repeat_send).setEnabled(false);
                repeat_send_counter = 120;
                ((EditText) findViewById(R.id.edittext_sms_code)).setText("");
                // Removing before posting keeps a single chain of ticks if a countdown was already
                // running; the posted tick runs soon after and drops the counter to 119.
                handler.removeCallbacks(runnable);
                handler.post(runnable);
            }
        }
    }

    /**
     * Returns the raw reply, which is parsed on the UI thread in onPostExecute.
     */
    private class SigninTask extends AsyncTask<Integer, Integer, String>
    {
        private final String mobile, password, code;

        SigninTask(String mobile, String password, String code)
        {
            this.mobile = mobile;
            this.password = password;
            this.code = code;
        }

        @Override
        protected String doInBackground(Integer... para)
        {
            FormBody.Builder bb = new FormBody.Builder();
            bb.add("action", "signin");
            bb.add("mobile", mobile);
            bb.add("password", password);
            bb.add("code", code);

            return Func.sendData(bb.build());
        }

        @Override
        protected void onPreExecute()
        {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result)
        {
            if (context == null) return;

            findViewById(R.id.progress).setVisibility(View.GONE);

            // An empty reply ends here and leaves the panel as it is.
            if (result.length() == 0) return;

            // A success reply has six fields split on "~": for "ok~n~m~p~e~1", C.name becomes n,
            // C.mobile m, C.password_code p, C.email e and C.can_send_sms 1, while C.code comes
            // from what the user typed.
            String[] r = result.split("~");
            if (r[0].equals("ok"))
            {
                C.name = r[1];
                C.mobile = r[2];
                C.password_code = r[3];
                C.email = r[4];
                C.can_send_sms = Integer.parseInt(r[5]);
                C.code = code;

                SharedPreferences sharedPref = getSharedPreferences("setting", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("can_send_sms", C.can_send_sms);
                editor.putString("password_code", C.password_code);
                editor.putString("mobile", C.mobile);
                editor.putString("name", C.name);
                editor.putString("code", C.code);
                editor.putString("email", C.email);
                editor.apply();

                Intent intent = new Intent(context, Main.class);
                startActivity(intent);
                finish();
            }
            else if (r[0].equals("invalid.user"))
            {
                ((EditText) findViewById(R.id.edittext_signin_password)).setText("");
                C.showToast(activity, getString(R.string.invalid_user));
            }
        }
    }

    /**
     * Unlike SigninTask, this parses the reply and saves the profile on the worker thread, so
     * onPostExecute only chooses between a retry and opening Main.
     */
    private class CheckReceivedSMSTask extends AsyncTask<Integer, Integer, Boolean>
    {
        private final String sms_code, code;

        CheckReceivedSMSTask(String sms_code, String code)
        {
            this.code = code;
            this.sms_code = sms_code;
        }

        @Override
        protected Boolean doInBackground(Integer... para)
        {
            FormBody.Builder bb = new FormBody.Builder();
            bb.add("action", "check_received_sms");
            bb.add("password_code", C.password_code);
            bb.add("sms_code", sms_code);

            String result = Func.sendData(bb.build());
            // Every false return, including an empty reply or one whose first field is not "ok",
            // clears the SMS field and shows the incorrect-code toast.
            if (result.length() == 0) return false;
            if (result.equals("invealid.sms_code")) return false;

            String[] r = result.split("~");
            if (r[0].equals("ok"))
            {
                C.name = r[1];
                C.mobile = r[2];
                C.password_code = r[3];
                C.email = r[4];
                C.can_send_sms = Integer.parseInt(r[5]);
                // The set-mobile code is stored here although only the SMS code and password_code
                // were sent.
                C.code = code;

                SharedPreferences sharedPref = getSharedPreferences("setting", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("can_send_sms", C.can_send_sms);
                editor.putString("password_code", C.password_code);
                editor.putString("mobile", C.mobile);
                editor.putString("name", C.name);
                editor.putString("code", C.code);
                editor.putString("email", C.email);
                editor.apply();

                return true;
            }

            return false;
        }

        @Override
        protected void onPreExecute()
        {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if (context == null) return;

            findViewById(R.id.progress).setVisibility(View.GONE);

            if (!result)
            {
                ((EditText) findViewById(R.id.edittext_sms_code)).setText("");
                C.showToast(activity, getString(R.string.incorrect_sms_code));
            }
            else if (result)
            {
                Intent intent = new Intent(context, Main.class);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Its Boolean result is not read, since there is no onPostExecute; its work is the side
     * effects on C, the preferences and db.
     */
    private class DataTask extends AsyncTask<Integer, Integer, Boolean>
    {
        @Override
        protected Boolean doInBackground(Integer... para)
        {
            Log.d("msg", "password_code " + (C.password_code.length() > 0 ? "set" : "empty"));
            // With no stored password_code one is requested first; a reply "password_code~X"
            // stores X, and any other reply leaves it empty.
            if (C.password_code.length() == 0)
            {
                FormBody.Builder bb = new FormBody.Builder();
                bb.add("action", "password_code");
                String result = Func.sendData(bb.build());
                if (result.length() > 0)
                {
                    String[] r = result.split("~");
                    if (r[0].equals("password_code"))
                    {
                        C.password_code = r[1];
                        SharedPreferences sharedPref = getSharedPreferences("setting", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("password_code", C.password_code);
                        editor.apply();

                    }
                }
            }

            // Runs even when the fetch above failed, using db, which onDestroy leaves open while
            // this task is unfinished.
            C.downloadData(db, context);

            return true;
        }

        @Override
        protected void onCancelled()
        {
            // After cancel, AsyncTask calls this on the UI thread once doInBackground has
            // returned, so db is closed only after the download stops using it.
            db.close();
        }
    }

    /**
     * Each tick lowers the counter, shows it and reschedules itself one second later; at zero it
     * restores the label and colour, enables the button and stops. From 120 there are 121 runs,
     * the last about 120 seconds after the first.
     */
    private final Runnable runnable = new Runnable()
    {
        public void run()
        {
            if (repeat_send_counter > 0)
            {
                repeat_send_counter--;
                String text = getString(R.string.repeat_send) + ": " + Func.convertNumberIntoTime(repeat_send_counter);
                ((TextView) findViewById(R.id.btn_repeat_send)).setText(text);
                ((TextView) findViewById(R.id.btn_repeat_send)).setTextColor(getResources().getColor(R.color.line));
                findViewById(R.id.btn_repeat_send).setEnabled(false);
            }
            else if (repeat_send_counter == 0)
            {
                ((TextView) findViewById(R.id.btn_repeat_send)).setText(R.string.repeat_send);
                ((TextView) findViewById(R.id.btn_repeat_send)).setTextColor(getResources().getColor(R.color.black));
                findViewById(R.id.btn_repeat_send).setEnabled(true);
                return;
            }
            handler.postDelayed(this, 1000);
        }
    };
}
