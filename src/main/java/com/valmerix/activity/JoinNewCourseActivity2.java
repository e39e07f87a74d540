/*
 * Confirmation screen for enrolling in one category chosen earlier. The category comes from the
 * intent extras catId, catName and mainCatName. On creation, it sets an icon based on the main
 * category name and schedules an auto-enroll broadcast three minutes ahead. Tapping Proceed calls
 * enrollInCategory. That method shows a series of loading messages on timers while the enroll
 * request runs. On success, the scheduled alarms are cancelled, the timers are stopped, the local
 * enrolled-course data is cleared, and HomeActivity opens as a new task. On failure, the request
 * is retried once automatically and then offered for retry in a dialog.
 */
package com.valmerix.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.preference.PreferenceManager;

import com.valmerix.adapter.CourseSelectionHelper;
import com.valmerix.asynctask.AlarmCancelTask;
import com.valmerix.commondialog.CommonDialog;
import com.valmerix.customViews.LoadingDialog;
import com.valmerix.datamodels.StatusMessage;
import com.valmerix.retrofit2.APIError;
import com.valmerix.retrofit2.CommonParams;
import com.valmerix.retrofit2.ResponseResolver;
import com.valmerix.retrofit2.RestClient;
import com.valmerix.service.AutoEnrollReceiver;
import com.valmerix.service.MyNotificationPublisher;
import com.valmerix.sqlite.DatabaseContract;
import com.valmerix.util.AppUtils;
import com.valmerix.util.SessionManager;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.payu.phonepe.R;

public class JoinNewCourseActivity2 extends BaseActivity {

    private String categoryId, categoryName, mainCategoryName;
    private FirebaseAnalytics analytics;
    /**
     * handler runs the staged loading messages and the step that follows success. slowHandler runs
     * only the late "taking longer" message, so each can be cancelled on its own.
     */
    private Handler handler, slowHandler;
    /**
     * These runnables are created once in onCreate, so the same instances can be passed to
     * removeCallbacks. enrollInCategory therefore depends on onCreate having run first.
     */
    private Runnable setupAccountRunnable, profileRunnable, coursesRunnable, slowRunnable;
    /**
     * attemptCount counts the requests in the current round. It starts at 1, and failure() uses it
     * to allow one automatic retry before asking the user.
     */
    private int attemptCount = 1;
    private SessionManager sessionManager;
    private SharedPreferences preferences;
    /**
     * This is read once from the "clicked_link" preference in onCreate; an empty value means there
     * is no link to open after enrolling.
     */
    private String clickedLink;

    /**
     * Shows loadingMessage, starts the message timers and sends the enroll request with the
     * session token and category id. If no reply arrives, the dialog text changes to "Setting up
     * account..." at 2 s, "Creating Your Profile.." at 4 s, "Adding your Courses." at 6 s, and the
     * slow message at 12 s. A reply removes whatever is still pending.
     */
    private void enrollInCategory(String loadingMessage) {
        LoadingDialog.show(this, loadingMessage);
        CommonParams commonParams = new CommonParams.Builder()
                .add("token", sessionManager.getToken())
                .add("apiKey", "YOUR_API_KEY")
                .add("catId", categoryId).build();

        // On a retry, the same runnables are posted again. failure() has already removed the
        // pending ones, so message chains do not pile up.
        handler.postDelayed(setupAccountRunnable, 2000);
        slowHandler.postDelayed(slowRunnable, 12000);
        RestClient.getNewApiInterface().enrollCategoryCourses(commonParams.getMap()).enqueue(new ResponseResolver<StatusMessage>(this, "Enroll_CategoryCourses", commonParams.toString()) {
            @Override
            public void success(StatusMessage response) {
                // The enrolled category is saved to the default preferences before the alarms are
                // cancelled.
                preferences.edit().putString("catId", categoryId).putString("catName", categoryName).apply();
                Intent intent = new Intent(JoinNewCourseActivity2.this, AutoEnrollReceiver.class);
                // Same receiver class and request code 786 as the alarm set in onCreate.
                // PendingIntent matching ignores extras, so this cancels that three-minute
                // auto-enroll alarm.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(JoinNewCourseActivity2.this, 786, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                if (alarmManager != null) {
                    alarmManager.cancel(pendingIntent);
                }

                Intent notificationScheduledIntent = new Intent(JoinNewCourseActivity2.this, MyNotificationPublisher.class);
                // A PendingIntent for MyNotificationPublisher with request code 687 is cancelled
                // the same way. If no such alarm is pending, the cancel has no effect.
                PendingIntent notificationScheduledPendingIntent = PendingIntent.getBroadcast(JoinNewCourseActivity2.this, 687, notificationScheduledIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                if (alarmManager != null) {
                    alarmManager.cancel(notificationScheduledPendingIntent);
                }

                // The staged and slow messages are stopped once the reply is in, so they cannot
                // overwrite the dialog text afterwards.
                handler.removeCallbacks(setupAccountRunnable);
                handler.removeCallbacks(profileRunnable);
                handler.removeCallbacks(coursesRunnable);
                slowHandler.removeCallbacks(slowRunnable);

                // Runs AlarmCancelTask for this activity, after the two alarm cancels above.
                new AlarmCancelTask(JoinNewCourseActivity2.this).execute();

                // The cleanup and navigation run 1000 ms later on handler. If the screen is
                // destroyed first, onDestroy drops this step.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (LoadingDialog.isShowing())
                            LoadingDialog.dismiss();
                        // Deletes at the provider path CONTENT_URI/enrolled_courses, with a null
                        // selection and null arguments.
                        Uri uri = Uri.withAppendedPath(DatabaseContract.CoursesContract.CONTENT_URI, "enrolled_courses");
                        getContentResolver().delete(uri, null, null);

                        // Resets the shared course-selection count to 0 before leaving.
                        CourseSelectionHelper.setSelectionCount(0);
                        finish();
                        Intent intent = new Intent(JoinNewCourseActivity2.this, HomeActivity.class);
                        intent.putExtra("showInfinityPopup", false);
                        // NEW_TASK together with CLEAR_TASK starts HomeActivity as the root of a
                        // fresh task, so this screen and the earlier ones do not stay on the back
                        // stack.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                        // A saved deep link is handled after HomeActivity has started. It is then
                        // removed from the preferences, so a later run does not open it again.
                        if (!TextUtils.isEmpty(clickedLink)) {
                            AppUtils.handleDeepLink(Uri.parse(clickedLink), JoinNewCourseActivity2.this, "Explore Course");
                            preferences.edit().remove("clicked_link").apply();
                        }
                    }
                }, 1000);
            }

            @Override
            public void failure(APIError error) {
                handler.removeCallbacks(setupAccountRunnable);
                handler.removeCallbacks(profileRunnable);
                handler.removeCallbacks(coursesRunnable);
                slowHandler.removeCallbacks(slowRunnable);

                // Trace: the first failure finds attemptCount at 1, raises it to 2 and resends
                // with a longer message. The second failure finds 2 and shows the dialog. Retry in
                // the dialog resets the count to 1, which gives another round of two attempts.
                if (attemptCount < 2) {
                    // runOnUiThread runs the block at once if already on the main thread, or posts
                    // it there otherwise, so the dialog and the new request start on the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            attemptCount++;
                            enrollInCategory("This is taking a bit longer, please wait...");
                        }
                    });
                } else if (attemptCount == 2) {
                    // The loading dialog is dismissed before the error dialog is shown. Cancel
                    // then leaves the confirmation screen open for another Proceed tap.
                    LoadingDialog.dismiss();
                    CommonDialog.getInstance(JoinNewCourseActivity2.this).showDialog("Error", error.getMessage(), getString(R.string.retry),
                            getString(R.string.cancel), false, new CommonDialog.CommonDialogListener() {
                                @Override
                                public void onNegativeClick() {
                                }

                                @Override
                                public void onPositiveClick() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            attemptCount = 1;
                                            enrollInCategory("Setting up your courses...");
                                        }
                                    });
                                }
                            });
                }
            }
        });
    }

    /** Pending stage messages and the delayed step after success are dropped with the screen. */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        slowHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The system back button logs its own exit event. The on-screen back arrow logs a
        // different event and calls finish().
        analytics.logEvent("ChooseCatLast_exit", null);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(this);
        analytics = FirebaseAnalytics.getInstance(this);
        AppUtils.applyTheme(this);
        setContentView(com.valmerix.commerce.R.layout.activity_join_new_course2);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        clickedLink = preferences.getString("clicked_link", "");

        // A Handler created without a Looper is bound to the thread running onCreate, the main
        // thread here, so every posted runnable updates the dialog on the UI thread.
        handler = new Handler();
        slowHandler = new Handler();
        // Each stage shows its message and posts the next stage 2000 ms later. coursesRunnable
        // posts nothing, which ends the chain.
        setupAccountRunnable = new Runnable() {
            @Override
            public void run() {
                LoadingDialog.show(JoinNewCourseActivity2.this, "Setting up account...");
                handler.postDelayed(profileRunnable, 2000);
            }
        };
        profileRunnable = new Runnable() {
            @Override
            public void run() {
                LoadingDialog.show(JoinNewCourseActivity2.this, "Creating Your Profile..");
                handler.postDelayed(coursesRunnable, 2000);
            }
        };
        coursesRunnable = new Runnable() {
            @Override
            public void run() {
                LoadingDialog.show(JoinNewCourseActivity2.this, "Adding your Courses.");
            }
        };
        // Posted once, 12000 ms after each request starts, on slowHandler.
        slowRunnable = new Runnable() {
            @Override
            public void run() {
                LoadingDialog.show(JoinNewCourseActivity2.this, "Sorry, this is taking longer than usual. We'll keep trying to fetch your data.");
            }
        };
        ImageView ivBackButton = findViewById(com.valmerix.commerce.R.id.ivBackButton);
        ivBackButton.setVisibility(View.VISIBLE);
        ivBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analytics.logEvent("ChooseCatLast_back_btn", null);
                finish();
            }
        });

        TextView titleView = findViewById(com.valmerix.commerce.R.id.tvTitle);
        titleView.setVisibility(View.GONE);

        // getExtras() is used without a null check. A missing key falls back to an empty string.
        categoryId = getIntent().getExtras().getString("catId", "");
        categoryName = getIntent().getExtras().getString("catName", "");
        mainCategoryName = getIntent().getExtras().getString("mainCatName", "");

        TextView categoryView = findViewById(com.valmerix.commerce.R.id.tvCategory);
        categoryView.setText(categoryName);

        ImageView ivIcon = findViewById(com.valmerix.commerce.R.id.ivCategoryImage);
        // The main category name is compared ignoring case. A non-empty name that matches none of
        // the listed names hides the icon. An empty name shows the class icon.
        if (!TextUtils.isEmpty(mainCategoryName)) {
            if (mainCategoryName.equalsIgnoreCase("Entrance Exams"))
                ivIcon.setImageResource(com.valmerix.commerce.R.drawable.ic_all_exams);
            else if (mainCategoryName.equalsIgnoreCase("Class 5 - Class 12") || mainCategoryName.equalsIgnoreCase("Class 1 - Class 12"))
                ivIcon.setImageResource(com.valmerix.commerce.R.drawable.ic_1to12_without_text);
            else if (mainCategoryName.equalsIgnoreCase("Graduation"))
                ivIcon.setImageResource(com.valmerix.commerce.R.drawable.ic_graduation_48dp);
            else if (mainCategoryName.equalsIgnoreCase("Finance and Business"))
                ivIcon.setImageResource(com.valmerix.commerce.R.drawable.ic_finance_48dp);
            else if (mainCategoryName.equalsIgnoreCase("Foreign Languages"))
                ivIcon.setImageResource(com.valmerix.commerce.R.drawable.ic_foreign_languages_48dp);
            else if (mainCategoryName.equalsIgnoreCase("Programming"))
                ivIcon.setImageResource(com.valmerix.commerce.R.drawable.ic_programming_48dp);
            else if (mainCategoryName.equalsIgnoreCase("Skill Development"))
                ivIcon.setImageResource(com.valmerix.commerce.R.drawable.ic_skill_development_48dp);
            else if (mainCategoryName.equalsIgnoreCase("Learn Other Topics"))
                ivIcon.setImageResource(com.valmerix.commerce.R.drawable.ic_miscellaneous_48dp);
            else
                ivIcon.setVisibility(View.GONE);
        } else {
            ivIcon.setVisibility(View.VISIBLE);
            ivIcon.setImageResource(com.valmerix.commerce.R.drawable.ic_1to12_without_text);
        }

        TextView textView = findViewById(com.valmerix.commerce.R.id.tvEnrollStatement);
        // For the name "Physics", the text reads "You have selected Physics", then a blank line,
        // then the Proceed instruction.
        String statement = String.format("You have selected %s\n\nClick on the 'Proceed' button below to confirm", categoryName);
        textView.setText(statement);

        CardView cvProceed = findViewById(com.valmerix.commerce.R.id.cvProceed);
        cvProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same bundle, with key "CatName", is sent to both Firebase Analytics and the
                // Facebook AppEventsLogger.
                Bundle bundle = new Bundle();
                bundle.putString("CatName", categoryName);
                analytics.logEvent("ChooseCatLast_proceed_btn", bundle);

                AppEventsLogger logger = AppEventsLogger.newLogger(JoinNewCourseActivity2.this);
                logger.logEvent("Category Selected", bundle);

                // attemptCount is not reset here. If an earlier round ended at the error dialog
                // and the user cancelled, the next failure goes straight to the dialog.
                enrollInCategory("Setting up your courses...");
            }
        });

        // The extras carry the category name, id and session token for AutoEnrollReceiver. Each
        // time the screen is created, the alarm is scheduled again.
        Intent intent = new Intent(this, AutoEnrollReceiver.class);
        intent.putExtra("catName", categoryName);
        intent.putExtra("catId", categoryId);
        intent.putExtra("token", sessionManager.getToken());

        try {
            // FLAG_UPDATE_CURRENT puts these extras into any existing matching PendingIntent.
            // Calling cancel before setExact replaces an earlier alarm with one due 3 * 60 * 1000
            // = 180000 ms from now.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 786, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (3 * 60 * 1000), pendingIntent);
            }
        } catch (Exception ignored) {
        }
    }
}
