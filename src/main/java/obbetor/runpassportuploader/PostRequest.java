package obbetor.runpassportuploader;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PostRequest {

    private static final String TAG = "PostRequest";
    /**
     * Static, so each constructor overwrites it and the most recent PostRequest's flag applies to
     * every instance.
     */
    private static boolean TESTING;
    Context mContext;
    URL url;
    HttpURLConnection connection;
    boolean usable;

    public PostRequest(Context context, String urlString, boolean testing) {
        Log.d(TAG, "PostRequest created");
        TESTING = testing;
        this.mContext = context;
        this.usable = true;

        try {
            this.url = new URL(urlString);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Invalid URL: " + urlString);
            this.usable = false;
        }
    }

    /**
     * Opens a fresh connection for each call and adds the auth headers for the current mode: test
     * mode sends Authorization plus one key header, otherwise a different key is used. It writes
     * the parameters as the body and reads the status before choosing the message.
     */
    public String request(String urlParameters) {

        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            connection.setUseCaches (false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            if (TESTING) {
                connection.setRequestProperty("Authorization", mContext.getResources().getString(R.string.basic_auth));
                connection.setRequestProperty("x-runpassportapi-key", mContext.getResources().getString(R.string.api_key));
            } else {
                connection.setRequestProperty("x-runpassportapi-key", mContext.getResources().getString(R.string.real_api_key));
            }

            Log.d(TAG, "URL params: " + urlParameters);

            //Send request
            DataOutputStream wr = new DataOutputStream (connection.getOutputStream ());
            wr.writeBytes (urlParameters);
            wr.flush ();
            wr.close ();

            //Get Response
            int response = connection.getResponseCode();

            String resMessage;
            if (200 <= response && response <= 299) { // 2XX
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // Only the first line of the body is read.
                String line = br.readLine();
                // A body too short for {"message":"…"}, such as a 204's, shows the reason phrase.
                resMessage = (line == null || line.length() < 14) ? connection.getResponseMessage()
                        : convertToOriginal(line.substring(12, line.length()-2));
            } else {
                resMessage = connection.getResponseMessage();
            }

            connection.disconnect();
            // For example, a 404 gives "404 Not Found" and a failure to connect gives "ERROR".
            return response + " " + resMessage;

        } catch (IOException e) {
            Log.e(TAG, "Error in HTTP connection");
            return "ERROR";
        }
    }

    public boolean isUsable() {
        return usable;
    }

    private static String convertToOriginal(String unicode) {
        String[] codeStrs = unicode.split("\\\\u");
        StringBuilder decoded = new StringBuilder(codeStrs[0]);

        for (int i = 0; i < codeStrs.length - 1; i++) {
            String s = codeStrs[i+1];
            decoded.appendCodePoint(Integer.parseInt(s.substring(0, 4), 16));
            if (s.length() > 4) {
                decoded.append(s.substring(4));
            }
        }

        return decoded.toString();
    }
}
