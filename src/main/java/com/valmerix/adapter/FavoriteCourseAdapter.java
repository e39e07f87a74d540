package com.valmerix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valmerix.callback.ItemClickCallback;
import com.valmerix.commerce.R;
import com.valmerix.datamodels.Course;

import java.util.ArrayList;

/**
 * Rows of the home screen's "All set" list of enrolled courses: the title and the author of each
 * course. A tap on a row reports its position to the listener.
 */
public class FavoriteCourseAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<Course> courses;
    private final ItemClickCallback listener;

    /** flag is true at both callers; nothing shown depends on it. */
    public FavoriteCourseAdapter(Context context, ArrayList<Course> courses, boolean flag, ItemClickCallback listener) {
        this.context = context;
        this.courses = courses;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return courses.size();
    }

    @Override
    public Object getItem(int position) {
        return courses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.row_course, parent, false);
        Course course = courses.get(position);
        ((TextView) view.findViewById(R.id.tvTitle)).setText(course.getTitle());
        ((TextView) view.findViewById(R.id.tvAuthor)).setText(course.getName());
        view.setOnClickListener(v -> listener.onItemClick(v, position));
        return view;
    }
}
