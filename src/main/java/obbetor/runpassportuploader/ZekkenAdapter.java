/*
 * Supplies the zekken ListView with Runner rows, newest first, drawing each one as either a read
 * or a location-ID change. MainActivity inserts rows, and after its tasks change a Runner's fields
 * it calls notifyDataSetChanged or sets the adapter again. getView reads those fields each time to
 * choose text, visibility and colors.
 */
package obbetor.runpassportuploader;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ZekkenAdapter extends BaseAdapter {
    LayoutInflater layoutInflater = null;
    ArrayList<Runner> runners;
    public Context context;

    public ZekkenAdapter(Context context) {
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        runners = new ArrayList<>();
    }

    public void insert(Runner runner) {
        // Index 0 puts the newest Runner at the top, so position 0 is always the latest insert.
        runners.add(0, runner);
    }

    @Override
    public int getCount() {
        return runners.size();
    }

    @Override
    public Object getItem(int position) {
        return runners.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The timestamp is in seconds, so two rows read within the same second share an id.
        return runners.get(position).timestamp;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Runner r = runners.get(position);

        // Always inflate a fresh view instead of reusing convertView
        View view = layoutInflater.inflate(R.layout.list_zekken, parent, false);

        // Change rows clear the background and hide the zekken, status and time fields, leaving
        // only device and location ID.
        if (r.notRunner) {
            view.findViewById(R.id.list_item).setBackgroundResource(0);
            view.findViewById(R.id.zekken).setVisibility(View.GONE);
            view.findViewById(R.id.status).setVisibility(View.GONE);
            view.findViewById(R.id.time).setVisibility(View.GONE);

            // For a valid ID, the text is black once sent and red while pending. An invalid ID
            // gets error text in red.
            if (r.validID) {
                ((TextView) view.findViewById(R.id.device)).setText("地点ID変更　端末: " + r.device);
                ((TextView) view.findViewById(R.id.loginID)).setText("新地点ID: " + r.loginID);
                if (r.sent) {
                    ((TextView) view.findViewById(R.id.device)).setTextColor(Color.BLACK);
                    ((TextView) view.findViewById(R.id.loginID)).setTextColor(Color.BLACK);
                } else { // 地点ID変更中
                    ((TextView) view.findViewById(R.id.device)).setTextColor(Color.rgb(183, 37, 37));
                    ((TextView) view.findViewById(R.id.loginID)).setTextColor(Color.rgb(183, 37, 37));
                }
            } else {
                ((TextView) view.findViewById(R.id.device)).setText("地点IDエラー　端末: " + r.device);
                ((TextView) view.findViewById(R.id.loginID)).setText("地点ID: " + r.loginID);
                ((TextView) view.findViewById(R.id.device)).setTextColor(Color.rgb(183, 37, 37));
                ((TextView) view.findViewById(R.id.loginID)).setTextColor(Color.rgb(183, 37, 37));
            }

        } else {
            // Unsent reads keep the layout's default background and status color. For every read,
            // the zekken shown drops its last character, e.g. "1234X" is displayed as "1234".
            if (r.sent) {
                view.findViewById(R.id.list_item).setBackgroundResource(R.drawable.list_content_sent);
                // 200 and 201 show the status in green; any other recorded code shows it in red.
                if (r.responseCode == 200 || r.responseCode == 201) {
                    ((TextView) view.findViewById(R.id.status)).setTextColor(Color.rgb(89, 255, 170));
                } else {
                    ((TextView) view.findViewById(R.id.status)).setTextColor(Color.rgb(183, 37, 37));
                }
            }
            ((TextView) view.findViewById(R.id.zekken)).setText(r.zekken.substring(0, r.zekken.length() - 1));
            ((TextView) view.findViewById(R.id.status)).setText(r.status);
            ((TextView) view.findViewById(R.id.time)).setText(r.time);
            ((TextView) view.findViewById(R.id.device)).setText("端末: " + r.device);
            ((TextView) view.findViewById(R.id.loginID)).setText("地点ID: " + r.loginID);

        }
        return view;
    }
}
