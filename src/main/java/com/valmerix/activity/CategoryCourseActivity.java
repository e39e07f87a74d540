/*
 * Fetches the courses of the category passed in the intent and lists them below a title naming
 * that category. After ScreenActivity builds the layout, onCreate sends the key, the session token
 * and the category id as one map, and the reply becomes either a tappable list through showCourses
 * or an error line.
 */
package com.valmerix.activity;

import android.os.Bundle;

import com.valmerix.datamodels.Course;
import com.valmerix.retrofit2.APIError;
import com.valmerix.retrofit2.CommonParams;
import com.valmerix.retrofit2.ResponseResolver;
import com.valmerix.retrofit2.RestClient;
import com.valmerix.util.SessionManager;

import java.util.ArrayList;

/**
 * The courses of one category (extras catId, catName); a tap opens the course.
 */
public class CategoryCourseActivity extends ScreenActivity {
    @Override
    protected CharSequence screenTitle() {
        // A missing catName extra is formatted as the text null, so catName Physics gives All
        // Physics Courses and no extra gives All null Courses.
        return String.format("All %s Courses", getIntent().getStringExtra("catName"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonParams params = new CommonParams.Builder()
                .add("apiKey", "YOUR_API_KEY")
                .add("token", new SessionManager(this).getToken())
                .add("CategoryIds", getIntent().getStringExtra("catId"))
                .build();
        RestClient.getNewApiInterface().getCategoriesCoursesList(params.getMap())
                .enqueue(new ResponseResolver<ArrayList<Course>>(this, true, "Get_Categories_Courses_List", params.toString()) {
                    @Override
                    public void success(ArrayList<Course> courses) {
                        // An empty reply shows No courses found instead of a list, as showCourses
                        // decides.
                        showCourses(courses);
                    }

                    @Override
                    public void failure(APIError error) {
                        addText(error.getMessage());
                    }
                });
    }
}
