package com.valmerix.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.valmerix.callback.ItemClickCallback;
import com.valmerix.commerce.R;
import com.valmerix.datamodels.Course;

import java.util.ArrayList;

/**
 * Courses related to the open course, in a horizontal row of fixed-width cards. A tap on a card
 * reports its position to the callback.
 */
public class RelatedCoursesAdapter extends CourseListAdapter {

    public RelatedCoursesAdapter(ArrayList<Course> courses, ItemClickCallback callback) {
        super(false, courses, callback);
    }

    @Override
    public CourseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CourseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_related_course, parent, false));
    }
}
