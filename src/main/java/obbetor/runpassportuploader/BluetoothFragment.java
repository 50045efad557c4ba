/*
 * Connects to paired Bluetooth barcode readers over serial-port RFCOMM sockets and hands each code
 * they send to the host activity as a Message. initialize picks bonded devices named MID-100…,
 * starts an AcceptThread for incoming links and submits one BTThread per device to the shared
 * executor; accepted sockets get a BTThread as well. A BTThread lists its device in
 * BTDeviceAdapter on the UI thread while its link is up and parses each read into codes. A failed
 * accept triggers restartBluetooth, which cycles the adapter and calls initialize again; onDestroy
 * sets mDestroying before closing every socket.
 */
package obbetor.runpassportuploader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BluetoothFragment extends Fragment {

    /**
     * The forward reference works because SERIAL_PORT_SERVICE_ID is a compile-time constant and is
     * inlined; it is the standard Serial Port Profile UUID, used for both outgoing sockets and the
     * listening record.
     */
    private final static UUID SERVICE_ID = UUID.fromString(BluetoothFragment.SERIAL_PORT_SERVICE_ID);
    private static final String SERIAL_PORT_SERVICE_ID = "00001101-0000-1000-8000-00805F9B34FB";
    private static final String SERVICE_NAME = "BarcodeUploader";
    /**
     * A fixed pool of 8 threads; a BTThread holds a pool thread for its whole connection, so at
     * most 8 links read at once and further ones wait in the queue.
     */
    private static ExecutorService mExecutorService;

    private static final String TAG = "BluetoothFragment";
    private OnReadCodeListener mListener;
    public ListView mBTView;
    private View mConnectingView;

    /**
     * Every live BTThread, so onDestroy can cancel them; copy-on-write because the accept thread
     * adds and worker threads remove while onDestroy iterates.
     */
    private CopyOnWriteArrayList<BTThread> mBTthreads;
    private ArrayList<BluetoothDevice> mBTdevices;
    private int mBTcount;
    private BluetoothAdapter mBluetoothAdapter;
    private AcceptThread mAcceptThread;
    private static ReentrantLock mMessageLock;
    private boolean isRegistered;
    /**
     * While true, socket errors are not logged as failures, a failed accept does not restart
     * Bluetooth, and cancel leaves mBTthreads untouched.
     */
    private boolean mDestroying;
    public RecyclerView recyclerView;
    private BTDeviceAdapter mBTDAdapter;

    private BroadcastReceiver broadcastReceiver;

    public BluetoothFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "BTfrag created");
        mExecutorService =  Executors.newFixedThreadPool(8);
        mMessageLock = new ReentrantLock();
        mDestroying = false;
        isRegistered = false;
        mBTDAdapter = new BTDeviceAdapter(getActivity());
        initialize();
    }

    // Bluetooth関連の設定など
    private void initialize() {
        // Also run again from restartBluetooth's receiver, so both lists are replaced with fresh
        // ones rather than appended to.
        mBTdevices = new ArrayList<>();
        mBTthreads = new CopyOnWriteArrayList<>();
        mBTcount = 0;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        int pairedCount = 0;
        for (BluetoothDevice d : pairedDevices) {
            Log.d(TAG, d.getName());
            // Only bonded devices whose name begins with MID-100 are used; BTThread later drops
            // the first 8 characters of such a name for display.
            if (d.getName().startsWith("MID-100")) {
                ++pairedCount;
                mBTdevices.add(d);
            }
        }
        // With no matching device neither the accept thread nor any outgoing connection is
        // started; the alert sends the user to pairing and closes the activity.
        if (pairedCount == 0) {
            Log.d(TAG, "No paired device found");
            notPairedAlert();
            return;
        }

        // 接続を待つスレッドを開始
        mAcceptThread = new AcceptThread();
        mAcceptThread.start();

        // すでにBTの使用許可済みなのでSocketを直に作成
        manualConnection();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mConnectingView = inflater.inflate(R.layout.connecting_bt, container, false);
        mBTView = mConnectingView.findViewById(R.id.bt_devices);
        recyclerView = getActivity().findViewById(R.id.bt_devices);

        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getActivity());

        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setJustifyContent(JustifyContent.SPACE_AROUND);
        layoutManager.setFlexWrap(FlexWrap.WRAP);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mBTDAdapter);
        return mConnectingView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnReadCodeListener) {
            mListener = (OnReadCodeListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnReadCodeListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "BluetoothFragment being destroyed");
        // Set first so that the socket closes below, which make blocked reads and accept throw,
        // are treated as shutdown rather than as failures.
        mDestroying = true;
        mListener = null;

        // broadcastReceiverを登録解除
        if (isRegistered) {
            getContext().unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
            isRegistered = false;
        }

        // 接続待ちスレッドをキャンセル
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
        }

        // BTスレッドをキャンセル
        for (BTThread th : mBTthreads) {
            th.cancel();
        }
        // shutdown takes no new tasks and does not interrupt running ones; the BTThreads end
        // because their sockets were just closed.
        mExecutorService.shutdown();
    }

    // バーコード受信用の並列処理スレッド
    private class BTThread implements Runnable {
        /**
         * Device name without its first 8 characters, used as log tag and adapter entry; the name
         * must be at least 8 characters long.
         */
        String deviceName;
        boolean countAdded;
        BluetoothDevice device = null;
        BluetoothSocket socket = null;
        /**
         * Set by cancel; checked after connecting so a thread cancelled while connecting stops
         * without reading.
         */
        boolean cancelled = false;

        public BTThread(BluetoothDevice d) {
            this.countAdded = false;
            this.deviceName = d.getName().substring(8);
            this.device = d;
            Log.d(deviceName, "Bluetooth thread started manually");
        }

        public BTThread(BluetoothSocket socket) {
            this.countAdded = false;
            this.socket = socket;
            this.device = socket.getRemoteDevice();
            this.deviceName = device.getName().substring(8);
            Log.d(deviceName, "Bluetooth thread started");
        }

        private boolean makeSocket() {
            try {
                Log.d(deviceName, "Creating a BT socket");
                socket = device.createRfcommSocketToServiceRecord(SERVICE_ID);
                // connect blocks until the link is made or fails; closing the socket from cancel
                // makes it fail.
                socket.connect();
                Log.d(deviceName, "BT socket established");
            } catch (IOException e) {
                if (!cancelled) {
                    Log.d(deviceName, "Failed to make a BT socket");
                    cancel();
                    return false;
                }
            }
            return true;
        }

        @Override
        public void run() {
            InputStream in;
            try {
                if (socket == null && !makeSocket()) return;
                if (cancelled) return;
                in = socket.getInputStream();
                Log.d(deviceName, "BT socket is working");
                // countAdded makes the removal at the end run only for a thread that really added
                // its name; the list itself changes on the UI thread, just before the RecyclerView
                // is told.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBTDAdapter.insert(deviceName);
                        mBTDAdapter.notifyDataSetChanged();
                        mConnectingView.setVisibility(View.GONE);
                    }
                });

                countAdded = true;

                // とりあえず無限ループ
                while (true){
                    // A fresh 1024-byte buffer per read; each read is handled as one packet whose
                    // first 2 bytes are skipped, e.g. readSize 20 gives text from bytes 2 to 19,
                    // so parsing relies on one read returning one packet.
                    byte[] buffer = new byte[1024]; // 受信用のbyte配列を作る。
                    // Blocks until data arrives; it throws when cancel closes the socket, which
                    // ends the loop through the catch below.
                    int readSize = in.read(buffer); // バイト配列を受信する。

                    // ストリームの終端に達した場合は受信終了
                    if (readSize < 0) {
                        break;
                    }

                    // 受信停止のお知らせの場合は受信終了
                    if ((0x7B) == buffer[0]){
                        in.close();
                        socket.getInputStream().close();
                        socket.close();
                        break;
                    }

                    // ヘッダーに満たないデータは読み飛ばす
                    if (readSize < 2) {
                        continue;
                    }

                    // 最初の2バイトはデータのバイト数を表すヘッダーなので無視する
                    // UTF-8に変換して受信する。
                    String receiveText = new String(buffer, 2, readSize - 2);

                    // 受信したデータをコンソールに出力する。
                    Log.d(deviceName, receiveText);

                    // "}}"区切りで分割
                    String pattern = "\\}\\}";
                    // split drops the }} delimiters and any trailing empty chunks, so text ending
                    // in }} yields no empty last element.
                    String jsons[] = receiveText.split(pattern);

                    for (int i = 0; i < jsons.length; i++) {
                        // ゼッケン読み取り
                        String content = "not found";
                        String loginID = "not found";
                        // Greedy groups: the first runs to the last ","Type":" in the chunk, the
                        // second to the last quote, comma, space or newline on that line. Example:
                        // {"Content":"A12","Type":"B3" gives A12 and B3.
                        String rex = "Content\":\"(.*)\",\"Type\":\"(.*)[\", \n]";
                        Pattern p = Pattern.compile(rex);
                        Matcher m = p.matcher(jsons[i]);

                        // 送信メッセージを作成
                        Message msg = new Message();
                        // Stays 1 when the pattern does not match, so such a chunk is still sent,
                        // with content and ID both "not found".
                        msg.what = 1;

                        // コンテントが見つかった時（JSON形式だった時）
                        if (m.find()) {
                            content= m.group(1);
                            loginID = m.group(2);
                            // 受信側がコンテント・ログインID両方とも読めなかった時用
                            if (content.equals(loginID)) msg.what = -1;
                        }

                        // Runner receives the content, the shortened device name and the second
                        // group as login ID.
                        msg.obj = new Runner(content, deviceName, loginID);

                        mMessageLock.lock();
                        try {
                            mListener.onReadCode(msg);
                        } finally {
                            mMessageLock.unlock();
                        }
                    }
                }
            } catch (IOException e) {
                if (!mDestroying) Log.e(deviceName, "Bluetooth connection failed.");
            }

            if (countAdded) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBTDAdapter.delete(deviceName);
                        mBTDAdapter.notifyDataSetChanged();
                        if (mBTDAdapter.getItemCount() == 0) {
                            mConnectingView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            // When the loop ended on its own (end of stream, the stop byte or an error), cancel
            // closes the socket and drops this thread from mBTthreads; a cancelled thread has
            // already done this.
            if (!cancelled) cancel();
        }

        public void cancel() {
            cancelled = true;
            Log.d(deviceName, "Cancelling the thread");
            try {
                // Closing the socket makes a blocked connect or read in run throw, which is how a
                // running thread is stopped.
                if (socket != null) socket.close();
            } catch (IOException e) {
                Log.e(deviceName, "Socket close failed");
            }
            // During destruction the list is not changed, while onDestroy cancels each thread.
            if (!mDestroying) mBTthreads.remove(this);
        }
    }

    // 1つのみ実行される、BTServerSocketの作成と接続を待つ処理
    private class AcceptThread extends Thread {
        private BluetoothServerSocket serverSocket;
        private String threadTAG = "BTAcceptThread";

        public AcceptThread() {
            try {
                // If listening fails, serverSocket stays null and run treats it as a failed accept,
                // which leads to a restart.
                serverSocket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_ID);
            } catch (IOException e) {
            }
        }

        @Override
        public void run() {
            Log.d(threadTAG, "Accept thread started");
            BluetoothSocket sck;

            // 近くの端末からの接続を待つのを何度も繰り返すループ
            while(true) {
                try {
                    // 待ち受け
                    if (serverSocket == null) throw new IOException("Not listening");
                    // Blocks until a device connects; cancel closing the server socket makes it
                    // throw.
                    sck = serverSocket.accept();
                } catch (IOException e) {
                    // 今のAcceptThreadをやめて、BTを再起動
                    if (!mDestroying) {
                        Log.e(threadTAG, "Failed to accept.");
                        // The server socket is closed and the loop left, since restartBluetooth's
                        // receiver runs initialize, which starts a new AcceptThread.
                        cancel();
                        restartBluetooth();
                    }
                    break;
                }

                // 接続に成功したらSocketを作成
                Log.d(threadTAG, "Accepted a connection");
                if (sck != null) {
                    BTThread workerThread = new BTThread(sck);
                    // mBTthreads is a thread-safe list, also changed by worker threads in cancel.
                    mBTthreads.add(workerThread);
                    mExecutorService.submit(workerThread);
                }
                // 再度Listenする
                Log.d(threadTAG, "Listening again.");
            }
        }

        // 接続をやめさせる関数
        public void cancel() {
            Log.d(threadTAG, "Cancelling the BT accept thread");
            try {
                if (serverSocket != null) serverSocket.close();
            } catch (IOException e) {
                Log.e(threadTAG, "BT server socket close failed.");
            }
        }
    }

    /**
     * One outgoing BTThread per matching bonded device, listed in mBTthreads before submission so
     * cancel can reach it.
     */
    private void manualConnection() {
        for (BluetoothDevice dev : mBTdevices) {
            BTThread btThread = new BTThread(dev);
            mBTthreads.add(btThread);
            mExecutorService.submit(btThread);
        }
    }

    private void notPairedAlert() {
        new AlertDialog.Builder(getContext())
                .setTitle("まず先に、Bluetooth設定画面でペアリングをしてください")
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system Bluetooth settings and then finishes the activity, so
                        // the app must be opened again after pairing.
                        startActivityForResult(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), 0);
                        getActivity().finish();
                    }
                }).show();
    }

    /**
     * Runs on the accept thread, so view changes go through runOnUiThread; turns the adapter off,
     * and a state receiver turns it back on and reruns initialize.
     */
    private void restartBluetooth() {
        // Bluetoothを再起動して、成功した時は自動で再開
        Log.d(TAG, "Restarting BT");
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView loading_text = mConnectingView.findViewById(R.id.loading_text);
                loading_text.setText(R.string.restarting_bt);
            }
        });

        broadcastReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                int current = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                int prev = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                Log.d(TAG, "BT state changed: " + prev + " => " + current);

                if (current == BluetoothAdapter.STATE_ON) {
                    // Only the TURNING_ON to ON step counts as a finished restart; an ON broadcast
                    // after any other state is ignored.
                    if (prev == BluetoothAdapter.STATE_TURNING_ON) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TextView loading_text = mConnectingView.findViewById(R.id.loading_text);
                                loading_text.setText(R.string.looking_for_bt);
                            }
                        });

                        // 再び開始されたので、Receiverを解除して接続を始める
                        getContext().unregisterReceiver(broadcastReceiver);
                        isRegistered = false;
                        broadcastReceiver = null;
                        Log.d(TAG, "BT successfully restarted");
                        initialize();
                    }
                } else if (current == BluetoothAdapter.STATE_OFF) {
                    // OFFになったら再びONにする
                    mBluetoothAdapter.enable();
                }
            }
        };
        // disable returns before the adapter is off; the receiver registered next reacts to the
        // OFF broadcast that follows.
        mBluetoothAdapter.disable();
        getContext().registerReceiver(broadcastReceiver, filter);
        isRegistered = true;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnReadCodeListener {
        /**
         * Called on a BTThread's worker thread, one call at a time under mMessageLock, with
         * msg.what 1 or -1 and a Runner in msg.obj.
         */
        void onReadCode(Message msg);
    }
}
