/*
 * Keeps an in-memory list of device name strings and shows it in a RecyclerView, each row inflated
 * from list_bluetooth with its dev_name text taken from the list. Callers change the list with
 * insert and delete and must then call notifyDataSetChanged themselves, as BluetoothFragment does
 * on the UI thread. getItemCount and onBindViewHolder read the same list by position.
 */
package obbetor.runpassportuploader;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Holds the short names of connected devices, shown by a RecyclerView; the list is changed on the
 * UI thread only.
 */
public class BTDeviceAdapter extends RecyclerView.Adapter<BTDeviceAdapter.ViewHolder> {

    // コンテキスト
    Context context;
    // レイアウトインフレータ
    LayoutInflater layoutInflater;
    /**
     * Backing list in display order: row n shows element n, and the same name may appear more than
     * once.
     */
    ArrayList<String> bts;

    // コンストラクタ
    public BTDeviceAdapter(Context context) {
        this.context = context;
        // レイアウトインプレータを取得する
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bts = new ArrayList<>();
    }

    // ★★★★★★★★★★
    // ViewHolderを生成する
    // ★★★★★★★★★★
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        String btName = bts.get(viewType);

        // XMLのレイアウトファイルを一行分inflate（生成）する。
        View itemView = layoutInflater.inflate(R.layout.list_bluetooth, parent, false);

        // アイテムのデータをセットする。
        TextView tv = itemView.findViewById(R.id.dev_name);
        tv.setText(btName);

        // 上記で生成したViewをViewHolderで包んで、新しいViewHolderを生成して返す。
        return new ViewHolder(itemView);
    }

    // ★★★★★★★★★★
    // ViewHolderの中身をバインドする
    // ★★★★★★★★★★
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // viewHolderのTextViewを更新する。
        holder.updateText(bts.get(position));
    }

    // ★★★★★★★★★★
    // リストのサイズを返す
    // ★★★★★★★★★★
    @Override
    public int getItemCount() {
        return bts.size();
    }

    // ビューホルダの実装クラス
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView textView;

        public ViewHolder(View itemView) {
            super(itemView);

            // ★★★★★★★★★★
            // itemViewからは、list_bluetooth.xmlに書いた要素が取得できるので、それをメンバに代入する。
            // ★★★★★★★★★★

            textView = itemView.findViewById(R.id.dev_name);

        }

        // この関数はholderからtextviewの中身をセットする時に呼び出すために作りました。
        public void updateText(String text){
            textView.setText(text);
        }
    }

    // 要素追加
    public void insert(String btName) {
        // Appends at the end, so a newly connected device shows as the last row; nothing stops the
        // same name being added twice.
        bts.add(btName);
    }

    // 要素削除
    public void delete(String btName) {
        // Removes only the first entry equal to the name and does nothing if it is absent, so two
        // connections with the same name need two deletes.
        bts.remove(btName);
    }
}
