package obbetor.runpassportuploader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import raceserver.RaceServer;

/** What the tests share: the race server stand-in, scanners, packets, and reading the screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    RaceServer server;

    /** Starts the stand-in where the server URL strings point, knowing locations L01 and L02. */
    void startServer() throws IOException {
        // Only the port of register_server is used, and the server binds localhost, so the app's
        // requests reach it only if that URL points at localhost on that port.
        server = new RaceServer(Uri.parse(app.getString(R.string.register_server)).getPort(),
                app.getString(R.string.real_api_key), app.getString(R.string.api_key),
                app.getString(R.string.basic_auth), "L01", "L02");
    }

    @After
    public void stopServer() {
        // Null when a test never called startServer. Stopping frees the port for the next test's
        // server.
        if (server != null) server.stop();
    }

    static BluetoothDevice scanner(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** Turns Bluetooth on with these devices paired, then starts MainActivity as the launcher does. */
    MainActivity startPaired(BluetoothDevice... bonded) {
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(bonded)));
        // setup() runs create, start, resume and visible. The adapter is enabled and the devices
        // paired before that, because without Bluetooth on the activity asks to turn it on instead
        // (see MainActivityTest).
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static BluetoothFragment fragment(MainActivity activity) {
        return (BluetoothFragment) activity.getSupportFragmentManager().findFragmentByTag("BTfrag");
    }

    /** Sends one packet as a scanner does: a 2-byte length header, then the text. */
    static void send(OutputStream feeder, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        byte[] packet = new byte[data.length + 2];
        // The header is big-endian and counts UTF-8 bytes, not chars. For example, 300 bytes gives
        // 0x01 0x2C, and "地点" is 6 bytes. Lengths above 65535 lose their high bits.
        packet[0] = (byte) (data.length >> 8);
        packet[1] = (byte) data.length;
        System.arraycopy(data, 0, packet, 2, data.length);
        feeder.write(packet);
        feeder.flush();
    }

    static Message read(int what, Runner runner) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = runner;
        return msg;
    }

    /** Runs the main looper until done holds, while the app's threads and tasks work. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 200 passes of 25 ms give about 5 s before the assert fails. Each pass runs what other
        // threads have posted to the UI thread.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Row i of the list, as ZekkenAdapter draws it. */
    static View row(MainActivity activity, int i) {
        ListView list = activity.findViewById(R.id.zekken_ids);
        // With a null convertView a fresh row is built on every call, so the result doesn't depend
        // on what the ListView has laid out.
        return list.getAdapter().getView(i, null, list);
    }

    static int rows(MainActivity activity) {
        return ((ListView) activity.findViewById(R.id.zekken_ids)).getCount();
    }

    static AlertDialog latestDialog() {
        // Null when no dialog has been shown yet.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    /** Presses a dialog button and lets the click's message run. */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static TextView text(View view, int id) {
        return view.findViewById(id);
    }

    static String string(View row, int id) {
        return text(row, id).getText().toString();
    }

    /** The texts that a row or the scanner list shows, in order. */
    static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Hidden children are skipped. Every visible child must be a TextView, or the cast
            // throws.
            if (child.getVisibility() == View.VISIBLE) texts.add(((TextView) child).getText().toString());
        }
        return texts;
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
