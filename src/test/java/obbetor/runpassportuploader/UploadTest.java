/*
 * Tests how MainActivity uploads the Runners passed to onReadCode to the RaceServer that
 * startServer runs. A Message with what 1 carries a read and one with what -1 carries a location
 * change, and each produces a row that shows the server's answer in colour. The tests cover the
 * counters, retries made every 5 s until the server answers, and the test-mode endpoints. Whether
 * a test calls startServer before or after its first onReadCode decides whether the first upload
 * succeeds or must be retried.
 */
package obbetor.runpassportuploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;

public class UploadTest extends AppTest {
    /**
     * The text colours rows are expected to use: green for a recorded read, red for an error or a
     * pending location change, black for an accepted location change.
     */
    static final int GREEN = Color.rgb(89, 255, 170), RED = Color.rgb(183, 37, 37), BLACK = Color.BLACK;
    MainActivity activity;

    @Before
    public void start() {
        // The activity is built with no server running; each test starts one when it needs it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Waits for the failed attempt to queue its resend, then brings the server up and lets 5 s pass. */
    void serverComesUpForTheRetry() throws Exception {
        // The resend counts as queued once the main looper's last scheduled task lies 5000 ms or
        // more past the current uptime.
        waitFor(() -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis()
                >= SystemClock.uptimeMillis() + 5000);
        // The server starts only after the first attempt has failed, so the queued resend is what
        // reaches it.
        startServer();
        // Advancing the looper clock 5 s runs the resend without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void readsAreUploadedAndRowsShowTheServersAnswer() throws Exception {
        startServer();
        Runner read = new Runner("10017", "A1", "L01");
        // L99 is not among the locations startServer registers, so this upload gets a 404.
        Runner unknownPlace = new Runner("10025", "A1", "L99");
        activity.onReadCode(read(1, read));
        activity.onReadCode(read(1, unknownPlace));
        waitFor(() -> read.sent && unknownPlace.sent);

        // Row 1 is the older read; the zekken column shows "1001" for 10017.
        View row = row(activity, 1);
        assertEquals("1001", string(row, R.id.zekken));
        assertEquals("記録しました ゼッケン: 10017 地点ID: L01", string(row, R.id.status));
        assertEquals(GREEN, text(row, R.id.status).getCurrentTextColor());
        assertEquals("端末: A1", string(row, R.id.device));
        row = row(activity, 0);
        // A 404 carries no body, so the row shows the reason phrase in red, and it still counts as
        // sent, giving "2件".
        assertEquals("Not Found", string(row, R.id.status));
        assertEquals(RED, text(row, R.id.status).getCurrentTextColor());
        assertEquals("0件", text(activity, R.id.unsentCount));
        assertEquals("2件", text(activity, R.id.sentCount));
    }

    @Test
    public void aSuccessWithoutABodyShowsTheReasonPhrase() throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer noBody = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A length of -1 sends the 204 with no body at all.
        noBody.createContext("/", exchange -> exchange.sendResponseHeaders(204, -1));
        noBody.start();
        String url = "http://localhost:" + noBody.getAddress().getPort() + "/api/register";
        // With nothing in the body, request returns the status code and reason phrase joined by a
        // space.
        assertEquals("204 No Content", new PostRequest(app, url, false).request("id=L01"));
        noBody.stop(0);
    }

    @Test
    public void uploadIsRetriedUntilTheServerAnswersAndCountedOnce() throws Exception {
        Runner read = new Runner("10017", "A1", "L01");
        activity.onReadCode(read(1, read));
        // "1件" unsent means the first attempt failed and the read is waiting to be resent.
        waitFor(() -> "1件".equals(text(activity, R.id.unsentCount)));
        serverComesUpForTheRetry();

        waitFor(() -> read.sent);
        // 201 means this was the first time the server recorded the zekken, so the earlier failed
        // attempt recorded nothing.
        assertEquals(201, read.responseCode);
        // A retry reuses the existing row instead of adding one.
        assertEquals(1, rows(activity));
        assertEquals("0件", text(activity, R.id.unsentCount));
        assertEquals("1件", text(activity, R.id.sentCount));
    }

    @Test
    public void locationChangeTurnsBlackForAKnownIdAndRedForAnUnknownOne() throws Exception {
        startServer();
        Runner known = new Runner("L02", "A1", "L02");
        Runner unknown = new Runner("L99", "A1", "L99");
        // what -1 marks these Runners as location changes instead of reads.
        activity.onReadCode(read(-1, known));
        activity.onReadCode(read(-1, unknown));
        // An unknown location ends with validID false instead of sent, so the wait checks each
        // Runner in its own way.
        waitFor(() -> known.sent && !unknown.validID);

        View row = row(activity, 1);
        assertEquals("地点ID変更　端末: A1", string(row, R.id.device));
        assertEquals("新地点ID: L02", string(row, R.id.loginID));
        assertEquals(BLACK, text(row, R.id.loginID).getCurrentTextColor());
        row = row(activity, 0);
        assertEquals("地点IDエラー　端末: A1", string(row, R.id.device));
        assertEquals(RED, text(row, R.id.loginID).getCurrentTextColor());
        // A row for a rejected location hides its zekken column.
        assertEquals(View.GONE, row.findViewById(R.id.zekken).getVisibility());
        // Location changes never add to the unsent counter, whether or not they succeed.
        assertEquals("0件", text(activity, R.id.unsentCount));
    }

    @Test
    public void locationChangeIsRetriedWithoutANewRow() throws Exception {
        Runner change = new Runner("L02", "A1", "L02");
        activity.onReadCode(read(-1, change));
        waitFor(() -> rows(activity) == 1);
        // While the change has no answer yet, the device text shows red.
        assertEquals(RED, text(row(activity, 0), R.id.device).getCurrentTextColor());
        serverComesUpForTheRetry();

        waitFor(() -> change.sent);
        assertEquals(1, rows(activity));
        assertEquals(BLACK, text(row(activity, 0), R.id.device).getCurrentTextColor());
    }

    @Test
    public void testModeUsesTheTestServerItsKeyAndBasicAuth() throws Exception {
        // Test mode cannot come from resources because R.bool.testing is false, so the static
        // TESTING field is set through reflection, after the activity was already built in
        // start().
        assertFalse(app.getResources().getBoolean(R.bool.testing));
        // As R.bool.testing = true would set it in onCreate.
        Field testing = MainActivity.class.getDeclaredField("TESTING");
        testing.setAccessible(true);
        testing.set(null, true);
        startServer();
        Runner read = new Runner("10017", "A1", "L01");
        Runner change = new Runner("L02", "A1", "L02");
        activity.onReadCode(read(1, read));
        activity.onReadCode(read(-1, change));

        // The stand-in answers 401 on the test paths without the test key and basic auth.
        waitFor(() -> read.sent && (change.sent || !change.validID));
        assertEquals(201, read.responseCode);
        assertEquals(true, change.sent);
    }
}
