/*
 * Drives BluetoothFragment inside MainActivity under Robolectric: paired scanners connect, packets
 * sent through a socket's input feeder become list rows, and a closed stream or a failed listen or
 * accept changes what the fragment shows. RecordingAdapter takes over the adapter's listen call,
 * so tests can reach the server socket the fragment accepts on and can make the next listen or
 * accept fail through static flags. The names helper forces a layout pass on the fragment's
 * RecyclerView before reading it, and the fragment's root view serves as the "connecting"
 * indicator: it is VISIBLE while no scanner is connected and GONE once one is. The flags and the
 * recorded socket are static, so they are shared by every test in the class.
 */
package obbetor.runpassportuploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * Registers the shadow for every test here, so each listenUsingRfcommWithServiceRecord call the
 * fragment makes goes through RecordingAdapter.
 */
@Config(shadows = BluetoothFragmentTest.RecordingAdapter.class)
public class BluetoothFragmentTest extends AppTest {
    /**
     * The tests expect the names list to show this device as "A1", and expect a paired "Keyboard
     * Z9" never to appear.
     */
    final BluetoothDevice scannerA1 = scanner("00:11:22:33:44:A1", "MID-100 A1");
    MainActivity activity;

    /** Keeps the server socket the fragment listens on, and can make its next listen or accept fail. */
    @Implements(BluetoothAdapter.class)
    public static class RecordingAdapter extends ShadowBluetoothAdapter {
        /**
         * The socket from the most recent successful listen; a test compares it with an older one
         * to tell that listening began again.
         */
        static BluetoothServerSocket serverSocket;
        /**
         * failNextListen clears itself when it fires, while failNextAccept is cleared on every
         * listen, so each flag affects only the first listen after it is set.
         */
        static boolean failNextAccept, failNextListen;

        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid)
                throws IOException {
            // Throwing before super is called means no server socket is created or recorded for
            // this attempt.
            if (failNextListen) {
                failNextListen = false;
                throw new IOException("Adapter busy");
            }
            serverSocket = super.listenUsingRfcommWithServiceRecord(name, uuid);
            // Handing the fragment an already closed socket is how
            // failedAcceptRestartsBluetoothAndConnectingBeginsAgain gets the fragment's accept to
            // fail.
            if (failNextAccept) serverSocket.close();
            failNextAccept = false;
            return serverSocket;
        }
    }

    /** The socket that every outgoing connection gets under Robolectric. */
    OutputStream outgoingFeeder() throws IOException {
        // A null UUID is enough here; bytes written to this feeder are what the fragment reads,
        // and closing it ends that stream.
        return shadowOf(scannerA1.createRfcommSocketToServiceRecord(null)).getInputStreamFeeder();
    }

    List<String> names() {
        RecyclerView view = fragment(activity).recyclerView;
        // Without a measure and layout pass the RecyclerView creates no child views, and texts
        // would return an empty list even with scanners connected.
        view.measure(0, 0);
        view.layout(0, 0, 1000, 1000);
        return texts(view);
    }

    View connecting() {
        return fragment(activity).getView();
    }

    /** After the UI thread was idled, waits, without running it, for what a connection's thread hands to it. */
    int namesWhenUiWorkIsPosted() throws InterruptedException {
        // Polls for at most 200 × 25 ms = 5 s and stops as soon as any work is queued on the main
        // looper. Because that work is left unrun, the count returned is the one from before the
        // posted change.
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(25);
        return fragment(activity).recyclerView.getAdapter().getItemCount();
    }

    @Test
    public void scannerConnectsAndItsNameShowsUntilItsStreamEnds() throws Exception {
        activity = startPaired(scannerA1, scanner("00:11:22:33:44:99", "Keyboard Z9"));
        waitFor(() -> names().equals(List.of("A1")) && connecting().getVisibility() == View.GONE);

        // The looper has to be idle first; otherwise work that is already queued would end
        // namesWhenUiWorkIsPosted's wait at once.
        shadowOf(Looper.getMainLooper()).idle();
        // Ending the outgoing stream is what disconnects A1; the assertions that follow expect its
        // name to go and the connecting view to come back.
        outgoingFeeder().close();
        // The list of names changes on the UI thread only, where the RecyclerView reads it.
        assertEquals(1, namesWhenUiWorkIsPosted());
        waitFor(() -> names().isEmpty() && connecting().getVisibility() == View.VISIBLE);
    }

    @Test
    public void withNoScannerPairedTheAlertOpensBluetoothSettings() {
        // The only paired device is not a scanner, so the fragment opens its alert, whose neutral
        // button must open the Bluetooth settings and finish the activity.
        activity = startPaired(scanner("00:11:22:33:44:99", "Keyboard Z9"));
        click(latestDialog(), DialogInterface.BUTTON_NEUTRAL);

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void packetsBecomeRowsAndABraceEndsTheConnection() throws Exception {
        activity = startPaired(scannerA1);
        // The feeder can be taken before connecting is done, because every outgoing socket shares
        // it.
        OutputStream feeder = outgoingFeeder();
        waitFor(() -> names().equals(List.of("A1")));

        // Each send adds the 2-byte length header; a packet carrying one record adds one row.
        send(feeder, "{\"Content\":\"10017\",\"Type\":\"L01\"}}");
        waitFor(() -> rows(activity) == 1);
        // Two records arrive in one packet and become two rows, taking the count from 1 to 3.
        send(feeder, "{\"Content\":\"10025\",\"Type\":\"L01\"}}{\"Content\":\"L02\",\"Type\":\"L02\"}}");
        waitFor(() -> rows(activity) == 3);
        // Text that is not a record still gives a row, which shows "地点ID: not found".
        send(feeder, "BAD READ");
        waitFor(() -> rows(activity) == 4);

        // Rows run newest first: index 0 is BAD READ, index 1 is the L02 location change, index 2
        // is content 10025 (its zekken shown as "1002"), and index 3 is the first read.
        assertEquals("地点ID: not found", string(row(activity, 0), R.id.loginID));
        assertEquals("新地点ID: L02", string(row(activity, 1), R.id.loginID));
        assertEquals("地点ID: L01", string(row(activity, 2), R.id.loginID));
        assertEquals("1002", string(row(activity, 2), R.id.zekken));
        assertEquals("端末: A1", string(row(activity, 3), R.id.device));

        // Written raw, without a length header. The connection must end, emptying the names list,
        // while the row count stays at 4.
        feeder.write("{\"Stop\":1}".getBytes(StandardCharsets.UTF_8));
        waitFor(() -> names().isEmpty());
        assertEquals(4, rows(activity));
    }

    @Test
    public void acceptedConnectionWorksLikeAnOutgoingOne() throws Exception {
        activity = startPaired(scannerA1);
        waitFor(() -> names().equals(List.of("A1")));
        // RecordingAdapter kept the socket the fragment is accepting on; its shadow can hand over
        // an incoming device.
        ShadowBluetoothServerSocket server = Shadow.extract(RecordingAdapter.serverSocket);
        // Idles the looper for the same reason as in the first test, so that the wait below sees
        // only the work posted by the accept.
        shadowOf(Looper.getMainLooper()).idle();
        // deviceConnected returns the socket that the fragment's accept receives, on which B2's
        // packets are then fed.
        BluetoothSocket accepted = server.deviceConnected(scanner("00:11:22:33:44:B2", "MID-100 B2"));
        // When the accept posts its UI work the list still holds one name, then grows to two once
        // that work runs.
        assertEquals(1, namesWhenUiWorkIsPosted());
        waitFor(() -> names().size() == 2 && names().contains("B2"));

        OutputStream feeder = shadowOf(accepted).getInputStreamFeeder();
        send(feeder, "{\"Content\":\"10017\",\"Type\":\"L01\"}}");
        waitFor(() -> rows(activity) == 1);
        assertEquals("端末: B2", string(row(activity, 0), R.id.device));

        // Only B2's stream ends, so A1 stays listed and the connecting view stays hidden.
        feeder.close();
        waitFor(() -> names().equals(List.of("A1")));
        assertEquals(View.GONE, connecting().getVisibility());
    }

    @Test
    public void failedListenRestartsBluetooth() throws Exception {
        // Set before the activity starts, so the fragment's first listen throws.
        RecordingAdapter.failNextListen = true;
        activity = startPaired(scannerA1);
        TextView loading = connecting().findViewById(R.id.loading_text);
        waitFor(() -> loading.getText().equals(app.getString(R.string.restarting_bt)));
        // The fragment must turn Bluetooth off as part of restarting it.
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void failedAcceptRestartsBluetoothAndConnectingBeginsAgain() throws Exception {
        RecordingAdapter.failNextAccept = true;
        activity = startPaired(scannerA1);
        // Kept so the last wait can check that a different server socket was created.
        BluetoothServerSocket failed = RecordingAdapter.serverSocket;
        TextView loading = connecting().findViewById(R.id.loading_text);
        Intent stateChanged = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Also waits for the fragment to register a receiver for adapter state changes;
        // broadcasting before that would reach nobody.
        waitFor(() -> loading.getText().equals(app.getString(R.string.restarting_bt))
                && !shadowOf(app).getReceiversForIntent(stateChanged).isEmpty());
        assertFalse(adapter.isEnabled());

        // The STATE_OFF broadcast must make the fragment turn the adapter back on.
        app.sendBroadcast(new Intent(stateChanged).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        waitFor(adapter::isEnabled);
        // A STATE_ON broadcast coming from STATE_TURNING_ON must start listening afresh, show
        // looking_for_bt and record a new server socket.
        app.sendBroadcast(new Intent(stateChanged).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_TURNING_ON));
        waitFor(() -> loading.getText().equals(app.getString(R.string.looking_for_bt))
                && RecordingAdapter.serverSocket != failed);
        // Once connecting starts again, the state-change receiver must be unregistered.
        assertTrue(shadowOf(app).getReceiversForIntent(stateChanged).isEmpty());
    }
}
