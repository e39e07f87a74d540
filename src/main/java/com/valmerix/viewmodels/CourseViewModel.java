package com.valmerix.viewmodels;

import android.content.Context;
import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valmerix.datamodels.Course;
import com.valmerix.sqlite.CoursesContract;

import java.util.ArrayList;

/**
 * A cached course list (CoursesContract row of the list name): null when nothing is cached,
 * emitted again each time the list is written.
 */
public class CourseViewModel extends ViewModel {
    private final Context context;
    private LiveData<ArrayList<Course>> courses;

    public CourseViewModel(Context context) {
        this.context = context;
    }

    public void loadCourses(String listName) {
        courses = new RowLiveData<ArrayList<Course>>(context,
                Uri.withAppendedPath(CoursesContract.ListEntry.CONTENT_URI, listName), "list_string") {
            @Override
            ArrayList<Course> parse(String json) {
                return new Gson().fromJson(json, new TypeToken<ArrayList<Course>>() {}.getType());
            }
        };
    }

    public LiveData<ArrayList<Course>> getCourses() {
        return courses;
    }
}
