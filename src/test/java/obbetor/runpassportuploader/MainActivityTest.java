/*
 * Checks MainActivity's startup screen, its request to enable Bluetooth and its back-button
 * confirmation under Robolectric. Each test builds the activity directly instead of going through
 * startPaired, so Bluetooth is not enabled and the activity starts by asking for it.
 */
package obbetor.runpassportuploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsVersionCountersAndWarnsWithoutInternet() {
        // The network is cleared before the activity is built, so the connectivity check in its
        // startup finds no active network.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("v2.2.1", text(activity, R.id.version));
        // Both counters start at "0件" and the list is empty when nothing has been read.
        assertEquals("0件", text(activity, R.id.unsentCount));
        assertEquals("0件", text(activity, R.id.sentCount));
        assertEquals(0, rows(activity));
        assertEquals("インターネットに接続されていません", title(latestDialog()));
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndAddsTheFragmentOnOk() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // No fragment is added while the enable request is still waiting for its result.
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());

        // Returning RESULT_OK for the enable request must lead to BluetoothFragment being added in
        // R.id.small_bar.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        // Idling lets the fragment transaction commit before the fragment manager is checked.
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.small_bar)
                instanceof BluetoothFragment);
    }

    @Test
    public void bluetoothRefusedShowsTheAlertWhoseOkCloses() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;

        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        AlertDialog alert = latestDialog();
        assertEquals("このアプリを使うにはBluetoothが必要です", title(alert));
        // The refusal alert alone does not finish the activity; only pressing its neutral button
        // does.
        assertFalse(activity.isFinishing());
        click(alert, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAsksFirstAndOnlyYesCloses() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Back first shows a confirmation warning that Bluetooth will disconnect, instead of
        // closing.
        activity.onBackPressed();
        AlertDialog ask = latestDialog();
        assertEquals("Bluetoothが切断されますがよろしいですか？",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // The negative button keeps the activity open; only the positive button on a second back
        // press finishes it.
        click(ask, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
