package com.valmerix.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valmerix.callback.ItemClickCallback;
import com.valmerix.commerce.R;
import com.valmerix.datamodels.Course;

import java.util.ArrayList;

/**
 * A list of courses: each row shows the title and the author, and "Added" when the course is
 * picked (its flag set). A tap on a row reports its position to the callback.
 */
public class CourseListAdapter extends RecyclerView.Adapter<CourseListAdapter.CourseViewHolder> {
    private final ArrayList<Course> courses;
    private final ItemClickCallback callback;

    /** flag is false at every caller; nothing shown depends on it. */
    public CourseListAdapter(boolean flag, ArrayList<Course> courses, ItemClickCallback callback) {
        this.courses = courses;
        this.callback = callback;
    }

    @Override
    public CourseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CourseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_course, parent, false));
    }

    @Override
    public void onBindViewHolder(final CourseViewHolder holder, int position) {
        Course course = courses.get(position);
        holder.titleView.setText(course.getTitle());
        holder.authorView.setText(course.getName());
        holder.pickedView.setVisibility(course.isFlag() ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(v -> callback.onItemClick(v, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return courses.size();
    }

    public static class CourseViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView, authorView, pickedView;

        CourseViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tvTitle);
            authorView = itemView.findViewById(R.id.tvAuthor);
            pickedView = itemView.findViewById(R.id.tvPicked);
        }
    }
}
