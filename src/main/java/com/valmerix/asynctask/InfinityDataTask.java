/*
 * Runs one background request for the courses of the category saved under the "catId" preference
 * ("0" when none is saved), keeps only the courses flagged as in Infinity, and writes them as a
 * single JSON string through the content resolver. An IO failure or an empty response body ends
 * the task without writing anything. Nothing is reported back to the caller.
 */
package com.valmerix.asynctask;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.valmerix.datamodels.Course;
import com.valmerix.retrofit2.CommonParams;
import com.valmerix.retrofit2.RestClient;
import com.valmerix.sqlite.CoursesContract;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Fetches the courses of the user's category that come with the Infinity subscription and
 * caches them as the list "infinity_data" (CoursesContract), for the upsell screens.
 */
public class InfinityDataTask extends AsyncTask<Void, Void, Void> {
    private final Context context;
    private final String token;

    /**
     * Keeps the application context, so the running task does not hold on to the screen that
     * started it.
     */
    public InfinityDataTask(Context context, String token) {
        this.context = context.getApplicationContext();
        this.token = token;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        CommonParams params = new CommonParams.Builder()
                .add("apiKey", "YOUR_API_KEY")
                .add("token", token)
                .add("CategoryIds", PreferenceManager.getDefaultSharedPreferences(context).getString("catId", "0"))
                .build();
        ArrayList<Course> courses;
        // execute() blocks, which is why the request runs here in doInBackground.
        try {
            courses = RestClient.getNewApiInterface().getCategoriesCoursesList(params.getMap()).execute().body();
        } catch (IOException e) {
            return null;
        }
        // Retrofit gives a null body for a non-success reply, and that case writes nothing.
        if (courses == null)
            return null;
        // When no course is in Infinity, the row is still written, with list_string "[]".
        ArrayList<Course> infinityCourses = new ArrayList<>();
        for (Course course : courses)
            if (course.isCourseInInfinity())
                infinityCourses.add(course);
        // One row keyed by list_name "infinity_data", with the filtered list as Gson JSON in
        // list_string.
        ContentValues values = new ContentValues();
        values.put("list_name", "infinity_data");
        values.put("list_string", new Gson().toJson(infinityCourses));
        context.getContentResolver().insert(CoursesContract.ListEntry.CONTENT_URI, values);
        return null;
    }
}
