package obbetor.runpassportuploader;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LoginFragment extends Fragment {

    private static final String TAG = "LoadingFragment";
    private static boolean TESTING;
    private String mID;
    private OnLoginListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Login fragment created");
        if (getArguments() != null) {
            mID = getArguments().getString("id");
        }
        // Read into a static field, so every instance and the task share the last value loaded.
        TESTING = getResources().getBoolean(R.bool.testing);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnLoginListener) {
            mListener = (OnLoginListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnLoginListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every onStart, so coming back to the fragment sends the login again.
        new UserLoginTask().execute((Void) null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnLoginListener {
        void onLogin(int code);
    }

    public class UserLoginTask extends AsyncTask<Void, Void, Void> {

        private final String urlString;

        UserLoginTask() {
            Log.d(TAG, "LoginTask created");
            if (TESTING) {
                urlString = getString(R.string.test_server);
            } else {
                urlString = getString(R.string.login_server);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, "Trying connection");
            PostRequest http = new PostRequest(getActivity(), urlString, TESTING);
            if (http.isUsable()) {
                String result = http.request("id=" + mID);
                // A result without a three-digit status code, such as "ERROR", gives -1.
                int retcode = -1;
                try {
                    retcode = Integer.valueOf(result.substring(0, 3));
                } catch (Exception ignored) { }
                Log.d(TAG, "HTTP status code: "+ retcode);
                // Called from the background thread, so the listener must move any UI work onto
                // the main thread itself; after detach mListener is null and nobody is told.
                if (mListener != null) mListener.onLogin(retcode);
            } else {
                // 通信できない時、-1を返して登録失敗へ遷移させる
                if (mListener != null) mListener.onLogin(-1);
            }

            return null;
        }
    }
}
