package com.valmerix.viewmodels;

import android.content.Context;
import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.Gson;
import com.valmerix.datamodels.CourseDetailsObject;
import com.valmerix.sqlite.CourseContract;

/**
 * The cached details of one course (CourseContract row of the course id): null when nothing is
 * cached, emitted again each time the row is written.
 */
public class CourseDetailsViewModel extends ViewModel {
    private final LiveData<CourseDetailsObject> courseDetails;

    public CourseDetailsViewModel(Context context, String courseId) {
        courseDetails = new RowLiveData<CourseDetailsObject>(context,
                Uri.withAppendedPath(CourseContract.CourseEntry.CONTENT_URI, courseId), "course_string") {
            @Override
            CourseDetailsObject parse(String json) {
                return new Gson().fromJson(json, CourseDetailsObject.class);
            }
        };
    }

    public LiveData<CourseDetailsObject> getCourseDetails() {
        return courseDetails;
    }
}
