/*
 * Runs when a broadcast arrives: it posts enrollCategoryCourses with the token and category taken
 * from the intent. Only a 2xx answer clears the cached enrolled-course rows and cancels the
 * reminder alarm; refusals and failures are only logged.
 */
package com.valmerix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.valmerix.datamodels.StatusMessage;
import com.valmerix.retrofit2.CommonParams;
import com.valmerix.retrofit2.RestClient;
import com.valmerix.sqlite.DatabaseContract;
import com.valmerix.util.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Enrols the user in the courses of the chosen category (extras "catId", "catName", "token")
 * when the category screen was left without pressing Proceed; on success the cached enrolled
 * list is dropped and the pick-a-category reminder (687) is cancelled, as Proceed does.
 */
public class AutoEnrollReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The callback runs after onReceive has returned, so it holds the application context
        // rather than the receiver's.
        final Context appContext = context.getApplicationContext();
        final String catName = intent.getStringExtra("catName");
        CommonParams params = new CommonParams.Builder()
                .add("token", intent.getStringExtra("token"))
                .add("apiKey", "YOUR_API_KEY")
                .add("catId", intent.getStringExtra("catId"))
                .build();
        RestClient.getNewApiInterface().enrollCategoryCourses(params.getMap()).enqueue(new Callback<StatusMessage>() {
            @Override
            public void onResponse(Call<StatusMessage> call, Response<StatusMessage> response) {
                // Success is judged by the HTTP code alone; the StatusMessage body is not
                // inspected.
                if (response.isSuccessful()) {
                    // A null selection and null arguments ask the provider to delete every row it
                    // serves under this path.
                    appContext.getContentResolver().delete(Uri.withAppendedPath(DatabaseContract.CoursesContract.CONTENT_URI, "enrolled_courses"), null, null);
                    // The alarm is cancelled only after a successful enrolment, so a refused or
                    // failed call leaves the reminder scheduled.
                    AppUtils.cancelAlarms(appContext, MyNotificationPublisher.class, 687);
                    Log.i("AutoEnrollReceiver", "Enrolled in " + catName);
                } else {
                    Log.w("AutoEnrollReceiver", "Enrolment in " + catName + " refused: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<StatusMessage> call, Throwable t) {
                // Reached on no connection or an unreadable answer; nothing retries the call.
                Log.w("AutoEnrollReceiver", "Enrolment in " + catName + " failed", t);
            }
        });
    }
}
