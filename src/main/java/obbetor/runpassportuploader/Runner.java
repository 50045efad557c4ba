/*
 * Holds one zekken read or location-ID change together with its send state; MainActivity's tasks
 * update it and ZekkenAdapter displays it.
 */
package obbetor.runpassportuploader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Runner {
    String zekken, time, status, device, loginID;

    boolean sent;
    int responseCode;
    long timestamp;
    boolean notRunner;
    boolean validID;

    /**
     * Shared by every Runner. The static block sets the formatter to Japan's zone, so time shows
     * Japan clock time whatever the device's zone is.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("HH時mm分ss秒");
    private static Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Japan"), Locale.JAPANESE);

    static {
        sdf.setTimeZone(cal.getTimeZone());
    }

    public Runner(String zekken, String device, String loginID) {
        notRunner = false;
        validID = true;
        // Set time
        long now = new Date().getTime();
        // Milliseconds to seconds, e.g. 1,700,000,000,999 ms becomes 1,700,000,000.
        timestamp = now / 1000;
        cal.setTimeInMillis(now);
        time = sdf.format(cal.getTime());

        // Set others
        status = "未送信";
        sent = false;
        // Stays -1 until a server response is recorded.
        responseCode = -1;

        this.zekken = zekken;
        this.device = device;
        this.loginID = loginID;
    }
}
