/*
 * Loads the courses of one category into the course list of JoinNewCourseActivity. When the
 * request fails, it shows a retry dialog, and Retry sends the same load again. When it succeeds,
 * the activity's shared categoryCourses list is either refilled or emptied, and the empty-state
 * view is updated to match. The course adapter is notified at the end in both cases.
 */
package com.valmerix.activity;

import android.app.Activity;
import android.view.View;

import com.valmerix.commondialog.CommonDialog;
import com.valmerix.datamodels.Course;
import com.valmerix.retrofit2.APIError;
import com.valmerix.retrofit2.ResponseResolver;
import com.payu.phonepe.R;

import java.util.ArrayList;

/**
 * Keeps the category id and name so that Retry can rebuild the same request and the heading and
 * empty text can name the category.
 */
class CourseCallback extends ResponseResolver<ArrayList<Course>> {
    final JoinNewCourseActivity activity;
    final String categoryName;
    final String categoryId;

    CourseCallback(JoinNewCourseActivity joinNewCourseActivity, Activity context, boolean showProgress, String apiName, String params, String categoryName, String categoryId) {
        super(context, showProgress, apiName, params);
        this.activity = joinNewCourseActivity;
        this.categoryName = categoryName;
        this.categoryId = categoryId;
    }

    @Override
    public void failure(APIError error) {
        CommonDialog dialog = CommonDialog.getInstance(activity);
        String retryText = activity.getString(R.string.retry);
        String cancelText = activity.getString(R.string.cancel);
        // Cancel does nothing, so the screen keeps whatever list it showed before the failed load.
        dialog.showDialog("Error", error.getMessage(), retryText, cancelText, false, new CommonDialog.CommonDialogListener() {
            @Override
            public void onNegativeClick() {
            }

            @Override
            public void onPositiveClick() {
                activity.loadCategoryCourses(categoryId, categoryName);
            }
        });
    }

    @Override
    public void success(ArrayList<Course> list) {
        // A non-empty result gives a heading such as "All Physics Courses" for the name "Physics".
        // The list is cleared before addAll, so a repeated load replaces the courses instead of
        // appending duplicates.
        if (list.size() != 0) {
            activity.headingText.setText(String.format("All %s Courses", categoryName));
            activity.emptyLayout.setVisibility(View.GONE);
            activity.separatorView.setVisibility(View.GONE);
            activity.categoryCourses.clear();
            activity.categoryCourses.addAll(list);
        } else {
            activity.emptyLayout.setVisibility(View.VISIBLE);
            activity.emptyView.setText(activity.getString(com.valmerix.commerce.R.string.courses_not_added_yet, categoryName));
            // The list is cleared so that courses from the previously shown category do not stay
            // under the empty message.
            activity.categoryCourses.clear();
        }
        // One notify after either branch makes the adapter redraw the list, whether it was
        // refilled or cleared.
        activity.exploreCourseAdapter.notifyDataSetChanged();
    }
}
