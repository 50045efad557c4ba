package obbetor.runpassportuploader;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The start command's host and device: runs the real MainActivity under Robolectric with the race
 * server stand-in, Bluetooth on and one paired scanner, MID-100 A1, that sends each line of the
 * file named by -Dscans as one packet. Then prints the screen and writes target/screen.png.
 * Left out of the default test run: mvn test -Dtest=StartApp -Dscans=example/scans.txt
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {

    @Test
    public void run() throws Exception {
        startServer();
        BluetoothDevice scanner = scanner("00:11:22:33:44:A1", "MID-100 A1");
        MainActivity activity = startPaired(scanner);

        // Robolectric hands the app this same socket. Its input stream shows when the app has read
        // a packet.
        BluetoothSocket socket = scanner.createRfcommSocketToServiceRecord(null);
        InputStream in = socket.getInputStream();
        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("scans")))) {
            send(feeder, line);
            // One packet a read, as the scanner sends them.
            waitFor(() -> {
                try {
                    // An IOException counts as drained, so a closed stream ends the wait instead
                    // of failing the assert.
                    return in.available() == 0;
                } catch (IOException e) {
                    return true;
                }
            });
        }

        ListView list = activity.findViewById(R.id.zekken_ids);
        // Lets the last reads reach the list, then waits for every upload, with resends 5 s apart.
        int seconds = 0;
        do {
            Thread.sleep(100);
            // Each pass moves the looper clock 1 s, so a 5 s resend runs after five passes. The
            // 60-pass cap is 60 looper seconds, about 6 s of real time plus the work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        } while (!settled(list) && ++seconds < 60);

        View screen = activity.getWindow().getDecorView();
        // Needs NATIVE graphics to draw real pixels. 360 x 640 dp at xhdpi (2x) gives 720 x 1280
        // px.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream creates no folders, so target/ must exist under the working directory.
        try (OutputStream png = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }

        RecyclerView names = fragment(activity).recyclerView;
        System.out.println(text(activity, R.id.version) + "  未送信 " + text(activity, R.id.unsentCount)
                + "  送信済 " + text(activity, R.id.sentCount) + "  スキャナー: " + texts(names));
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println(texts((ViewGroup) row(activity, i)));
        }
        System.out.println("Screen written to target/screen.png");
    }

    static boolean settled(ListView list) {
        for (int i = 0; i < list.getCount(); i++) {
            Runner r = (Runner) list.getItemAtPosition(i);
            // Rows with an invalid ID never upload, so they don't hold back settling.
            if (!r.sent && r.validID) return false;
        }
        return true;
    }
}
