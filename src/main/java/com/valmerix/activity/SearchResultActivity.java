/*
 * Runs the search for the query extra and lists the matching courses from the reply's course list.
 * Once a listed course has been opened, onCourseOpened sets RESULT_OK and closes this screen. A
 * plain back press leaves the default canceled result, so the caller can tell whether a course was
 * chosen.
 */
package com.valmerix.activity;

import android.os.Bundle;

import com.valmerix.datamodels.CourseWithCategories;
import com.valmerix.retrofit2.APIError;
import com.valmerix.retrofit2.CommonParams;
import com.valmerix.retrofit2.ResponseResolver;
import com.valmerix.retrofit2.RestClient;
import com.valmerix.util.SessionManager;

/**
 * The courses matching the extra query (isTrending marks a trending search). Opening one answers
 * RESULT_OK, which closes the search screen as well (its request 9000).
 */
public class SearchResultActivity extends ScreenActivity {
    @Override
    protected CharSequence screenTitle() {
        // The query is shown in quotes: a query of maths gives Results for "maths", and a missing
        // extra gives the text null inside the quotes.
        return "Results for \"" + getIntent().getStringExtra("query") + "\"";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonParams params = new CommonParams.Builder()
                .add("apiKey", "YOUR_API_KEY")
                .add("token", new SessionManager(this).getToken())
                .add("query", getIntent().getStringExtra("query"))
                .build();
        RestClient.getNewApiInterface().searchCourseWithCategories(params.getMap())
                .enqueue(new ResponseResolver<CourseWithCategories>(this, true, "Search_Course_With_Categories", params.toString()) {
                    @Override
                    public void success(CourseWithCategories result) {
                        // Only the course part of the combined result is shown, and an empty list
                        // shows No courses found.
                        showCourses(result.getCourses());
                    }

                    @Override
                    public void failure(APIError error) {
                        addText(error.getMessage());
                    }
                });
    }

    @Override
    protected void onCourseOpened() {
        setResult(RESULT_OK);
        finish();
    }
}
