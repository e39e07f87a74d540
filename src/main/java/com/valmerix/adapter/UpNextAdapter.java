package com.valmerix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valmerix.commerce.R;
import com.valmerix.databinding.RowUpNextBinding;
import com.valmerix.datamodels.contentPage.ContentPageList;

import java.util.ArrayList;

/**
 * Rows of the test screen's up-next sheet: each following course item with its title and its type
 * (a test when its conId is 0, else a document). Taps are handled by the list's item listener.
 */
public class UpNextAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<ContentPageList> items;
    private OnItemActionListener onItemActionListener;

    /** Declares no action: the sheet opens an item through the list's OnItemClickListener. */
    public interface OnItemActionListener {
    }

    public UpNextAdapter(Context context, ArrayList<ContentPageList> items) {
        this.context = context;
        this.items = items;
    }

    public void setOnItemActionListener(OnItemActionListener onItemActionListener) {
        this.onItemActionListener = onItemActionListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowUpNextBinding b = convertView == null
                ? RowUpNextBinding.inflate(LayoutInflater.from(context)) : RowUpNextBinding.bind(convertView);
        ContentPageList item = items.get(position);
        b.tvTitle.setText(item.getTitle());
        b.tvType.setText(item.getConId() != 0 ? R.string.doc : R.string.test);
        return b.getRoot();
    }
}
