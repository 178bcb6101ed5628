/*
 * Binds each row map to Android's built-in two-line list item, putting the "formula" value into
 * text1 and the "result" value into text2.
 */
package adapter;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;

/**
 * Rows of the history list: each row map from HistoryDatabase shows its formula above its result.
 */
public class HistoryAdapter extends SimpleAdapter {

    public HistoryAdapter(Context context, List data) {
        super(context, data, android.R.layout.simple_list_item_2, new String[]{"formula", "result"},
                new int[]{android.R.id.text1, android.R.id.text2});
    }
}
