/*
 * Takes zekken reads from a Bluetooth fragment, lists them, and posts each one to a registration
 * server, retrying any failed post. BluetoothFragment hands each read over as a Message through
 * onReadCode, which passes it to mHandler. On the main thread, the handler updates the list and
 * counters, then starts SendServerTask for a read or UserLoginTask for a location-ID change. Both
 * tasks post through PostRequest on a background thread. Back on the main thread, they either mark
 * the Runner done and refresh the ZekkenAdapter, or queue the same Runner to mHandler again five
 * seconds later.
 */
package obbetor.runpassportuploader;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

public class MainActivity extends AppCompatActivity implements BluetoothFragment.OnReadCodeListener {

    // Final values
    private static final String VERSION = "2.2.1";
    private static final String TAG = "MainActivity"; // for Logcat debugging
    /**
     * Read from a resource in onCreate; when true, both tasks pick their test URLs and pass the
     * flag on to PostRequest.
     */
    private static boolean TESTING;

    // Bluetooth status
    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Shared counters behind the two count views. UNSENT rises on each new read (what 1). Each
     * SendServerTask result that is not retried lowers UNSENT and raises SENT.
     */
    private static int UNSENT, SENT;

    // Zekken Adapter
    private ZekkenAdapter mZekkenAdapter;
    private BluetoothAdapter mBluetoothAdapter;
    private BTDeviceAdapter mBTDAdapter;
    private BluetoothFragment mBTFrag;
    private Set<Integer> mReadNums;

    // View
    private View mQRView;
    private TextView mUnsentView;
    private TextView mSentView;

    /**
     * Built in initiateHandler. Every read and every delayed retry passes through it, so list and
     * counter changes happen on the thread that created it.
     */
    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TESTING = getResources().getBoolean(R.bool.testing);

        // Static fields outlive the activity, so the counts are reset here on each create.
        UNSENT = 0; SENT = 0;
        mReadNums = new HashSet<>();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mZekkenAdapter = new ZekkenAdapter(getApplicationContext());

        // Created before the Bluetooth fragment is added below, so mHandler is already set when
        // reads reach onReadCode.
        initiateHandler();

        setContentView(R.layout.activity_main);

        mUnsentView = findViewById(R.id.unsentCount);
        mSentView = findViewById(R.id.sentCount);

        TextView versionView = findViewById(R.id.version);
        versionView.setText("v" + VERSION);

        // Test Internet Connection
        ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active. Either case only shows an
        // alert; the activity keeps running.
        if ((networkInfo == null) || !networkInfo.isConnected()) {
            noConnectionAlert();
        }

        // Initialize Bluetooth
        if (mBluetoothAdapter.isEnabled()) {
            // With Bluetooth already on, the fragment goes into small_bar at once. Otherwise
            // onActivityResult adds it after the user enables Bluetooth.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            mBTFrag = new BluetoothFragment();
            ft.add(R.id.small_bar, mBTFrag, "BTfrag");
            ft.commit();
        } else {
            Log.d(TAG, "Bluetooth is off");
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth turned on
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                mBTFrag = new BluetoothFragment();
                ft.add(R.id.small_bar, mBTFrag, "BTfrag");
                // commit throws IllegalStateException once the instance state is saved, which can
                // be true when onActivityResult runs before onResume; commitAllowingStateLoss
                // avoids that.
                ft.commitAllowingStateLoss();

            } else {
                // Still off
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // If the user declines to enable Bluetooth, this dialog's OK button finishes the
                // activity.
                builder.setTitle("このアプリを使うにはBluetoothが必要です")
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        }).show();
            }
        }

    }

    private void initiateHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Every message sent here must carry a Runner in obj, both from the fragment and
                // from the task retries.
                Runner runner = (Runner) msg.obj;
                Log.d(TAG, "Zekken: " + runner.zekken);

                ListView listView = findViewById(R.id.zekken_ids);

                // 1: new zekken read, 2: resend after error, negative: location ID change (-2: retry)
                if (msg.what == 1) {
                    // For example, with UNSENT at 3 this shows "4件" before the row is added.
                    mUnsentView.setText(String.format("%s件", ++UNSENT));
                    mZekkenAdapter.insert(runner);
                    // Setting the adapter again makes the ListView redraw with the newly inserted
                    // row at the top.
                    listView.setAdapter(mZekkenAdapter);

                } else if (msg.what < 0) {

                    // Location ID change
                    runner.notRunner = true;

                    // Only -1 adds a row. A -2 retry reuses the Runner that is already listed, so
                    // only the request runs again.
                    if (msg.what == -1) { // OK
                        // Add to list view
                        mZekkenAdapter.insert(runner);
                        listView.setAdapter(mZekkenAdapter);

                        // Notify change
                        mZekkenAdapter.notifyDataSetChanged();
                    }

                    // HTTP for change request
                    new UserLoginTask(runner).execute((Void) null);
                    // Returning here keeps location changes away from the registration server.
                    return;
                }

                // Reached for what 1 and also for what 2 (a retry) or any other non-negative
                // value. Those other values skip insertion and counting, so a retried Runner is
                // only posted again.
                new SendServerTask(runner).execute((Void) null);
            }
        };
    }

    @Override
    public void onReadCode(Message msg) {
        mHandler.sendMessage(msg);
    }

    private void noConnectionAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("インターネットに接続されていません")
                .setMessage("このアプリを使うにはインターネットが必要です")
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).show();
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("注意");
        builder.setMessage("Bluetoothが切断されますがよろしいですか？");
        builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                finish();
            }
        });
        builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Represents an asynchronous task used to POST ID.
     */
    public class SendServerTask extends AsyncTask<Void, Void, String> {
        /**
         * Picked once in the constructor from TESTING, so one task always posts to one server.
         */
        private final String urlString;
        private final Runner runner;

        SendServerTask(Runner r) {
            runner = r;
            if (TESTING) {
                urlString = getString(R.string.test_reg_server);
            } else {
                urlString = getString(R.string.register_server);
            }
        }

        @Override
        protected String doInBackground(Void... params) {

            // Form fields id, zekken and timestamp. The timestamp is in seconds, as set in Runner.
            String urlParameters = "id=" + runner.loginID
                    + "&zekken=" + runner.zekken
                    + "&timestamp=" + runner.timestamp;
            PostRequest http = new PostRequest(getApplicationContext(), urlString, TESTING);

            if (http.isUsable()) {
                return http.request(urlParameters);
            }
            // "ERROR" does not start with three digits, so onPostExecute parses it as status -1
            // and schedules a retry.
            return "ERROR";
        }

        @Override
        protected void onPostExecute(String response) {
            Log.d(TAG, "HTTP response: " + response);

            // Stays -1 whenever the first three characters are not a number. For example, "ERROR"
            // gives "ERR", which fails to parse, and a response shorter than three characters
            // throws.
            int status = -1;
            try {
                status = Integer.valueOf(response.substring(0, 3));
            } catch (Exception ignored) { }

            if (status == -1 || (500 <= status && status <= 599)) { // Connection or Server error
                if (status == -1) {
                    Log.e(TAG, "Internet connection failed");
                } else {
                    Log.e(TAG, "Server error " + response.substring(4));
                }

                Message msg = new Message();
                msg.what = 2;
                msg.obj = runner;
                // what 2 tells the handler to post this Runner again in 5000 ms without touching
                // the list or counters. This repeats until a non-5xx status arrives.
                mHandler.sendMessageDelayed(msg, 5000);
                return;
            }

            runner.responseCode = status;
            // For example, "201 Created" sets responseCode 201 and status "Created". The code and
            // its space are cut off, and one word of the server text is swapped for another.
            runner.status = response.substring(4).replace("ログイン", "地点");
            runner.sent = true;

            // Notify view
            mZekkenAdapter.notifyDataSetChanged();
            // Any status that is not retried, 4xx included, moves the Runner from unsent to sent.
            // ZekkenAdapter then colors the row by responseCode.
            mUnsentView.setText(String.format("%s件", --UNSENT));
            mSentView.setText(String.format("%s件", ++SENT));

        }
    }


    /**
     * Posts a location-ID change carried by a Runner whose notRunner flag the handler has already
     * set.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, String> {
        private final String urlString;
        private Runner runner;

        UserLoginTask(Runner fakeRunner) {
            Log.d(TAG, "LoginTask created");
            if (TESTING) {
                urlString = getString(R.string.test_server);
            } else {
                urlString = getString(R.string.login_server);
            }
            runner = fakeRunner;
        }

        @Override
        protected String doInBackground(Void... params) {
            Log.d(TAG, "Trying connection");
            PostRequest http = new PostRequest(getApplicationContext(), urlString, TESTING);

            if (http.isUsable()) {
                // The new location ID travels in the Runner's zekken field and is sent as id.
                return http.request("id=" + runner.zekken);
            }

            return "ERROR";
        }

        @Override
        protected void onPostExecute(String response) {
            Log.d(TAG, "HTTP response: " + response);

            int status = -1;
            try {
                status = Integer.valueOf(response.substring(0, 3));
            } catch (Exception ignored) {}

            if (status == -1 || (500 <= status && status <= 599)) { // Connection or Server error
                if (status == -1) {
                    Log.e(TAG, "Internet connection failed");
                } else {
                    Log.e(TAG, "Server error " + response.substring(4));
                }
                Message msg = new Message();
                // what -2 makes the handler rerun this task after 5000 ms without adding a second
                // row.
                msg.what = -2;
                msg.obj = runner;
                mHandler.sendMessageDelayed(msg, 5000);
                return;
            }

            // 200 or 201 marks the change as sent. Any other non-5xx code, such as 404, clears
            // validID, and the adapter then draws an error row.
            if (200 <= status && status <= 201) {
                runner.sent = true;
            } else {
                runner.validID = false;
            }
            mZekkenAdapter.notifyDataSetChanged();
        }
    }
}
