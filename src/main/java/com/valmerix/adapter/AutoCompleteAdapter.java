/*
 * Binds a list of plain strings to RecyclerView rows inflated from row_text and passes taps back
 * through ItemClickCallback. The constructor stores the caller's list itself rather than a copy,
 * so a caller that changes it must notify the adapter for the rows to follow.
 */
package com.valmerix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valmerix.callback.ItemClickCallback;
import com.valmerix.commerce.R;

import java.util.ArrayList;

/**
 * A list of texts (search suggestions, study groups), one per row. A tap on a row reports its
 * position to the callback.
 */
public class AutoCompleteAdapter extends RecyclerView.Adapter<AutoCompleteAdapter.TextViewHolder> {
    private final Context context;
    private final ArrayList<String> titles;
    private final ItemClickCallback callback;

    public AutoCompleteAdapter(Context context, ArrayList<String> titles, ItemClickCallback callback) {
        this.context = context;
        this.titles = titles;
        this.callback = callback;
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TextViewHolder(LayoutInflater.from(context).inflate(R.layout.row_text, parent, false));
    }

    @Override
    public void onBindViewHolder(final TextViewHolder holder, int position) {
        holder.textView.setText(titles.get(position));
        // The position is read from the holder at tap time rather than captured at bind time, so
        // it stays right after rows move. It can be NO_POSITION (-1) while the row is being
        // removed.
        holder.itemView.setOnClickListener(v -> callback.onItemClick(v, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }

    public static class TextViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        TextViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.tvText);
        }
    }
}
