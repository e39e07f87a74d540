package com.valmerix.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.text.HtmlCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.valmerix.activity.LoginActivity;
import com.valmerix.activity.StreakDetailsActivity;
import com.valmerix.constant.AppConstants;
import com.valmerix.datamodels.UserData;
import com.valmerix.datamodels.contentPage.ContentPageList;
import com.valmerix.retrofit2.APIError;
import com.valmerix.retrofit2.CommonParams;
import com.valmerix.retrofit2.ResponseResolver;
import com.valmerix.retrofit2.RestClient;
import com.valmerix.service.AutoEnrollReceiver;
import com.valmerix.service.MyNotificationPublisher;
import com.valmerix.sqlite.CourseContract;
import com.valmerix.sqlite.StreakContract;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import retrofit2.Call;

/**
 * App-wide helpers of the screens: theme, sign-in, links, keyboard, analytics events, study
 * streak, scheduled reminders and local data.
 */
public class AppUtils {
    /** Request code of the reminder for the minutes missing from today's streak. */
    private static final int STREAK_MINUTES_REMINDER = 475;
    /** Seconds of study that complete a day's streak. */
    private static final int STREAK_GOAL_SECONDS = 600;

    // ---- theme and screen start-up ----

    /** Applies the stored dark-mode choice; called in onCreate before the content view is set. */
    public static void applyTheme(Activity activity) {
        String mode = getDarkMode(activity);
        AppCompatDelegate.setDefaultNightMode(mode.equals("dark_mode_yes") ? AppCompatDelegate.MODE_NIGHT_YES
                : mode.equals("dark_mode_no") ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** "dark_mode_system", "dark_mode_no" or "dark_mode_yes". */
    public static String getDarkMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("dark_mode", "dark_mode_system");
    }

    public static void setDarkMode(Context context, String mode) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("dark_mode", mode).apply();
    }

    /** Counts an app launch (apprater/launch_count), which the home screen's upsells are keyed on. */
    public static void onHomeCreated(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        prefs.edit().putLong("launch_count", prefs.getLong("launch_count", 0) + 1).apply();
    }

    public static void onActivityResume(Activity activity) {
        logScreenView(activity, activity.getClass().getSimpleName());
    }

    /** Shows a first-use hint unless its Done was pressed (show_demo/prefKey). */
    public static void showDemo(Activity activity, View overlay, String prefKey) {
        boolean done = activity.getSharedPreferences("show_demo", Context.MODE_PRIVATE).getBoolean(prefKey, false);
        overlay.setVisibility(done ? View.GONE : View.VISIBLE);
    }

    /** The upsell banner of a course in the user's category: its text layout with the start button. */
    public static void setupInfinityBanner(Activity activity, LinearLayout layout, TextView mainText, TextView subText,
                                           TextView subText2, ImageView logo, ImageView banner, TextView startText, String catName) {
        layout.setVisibility(View.VISIBLE);
        banner.setVisibility(View.GONE);
        subText2.setText("Everything you need for " + catName);
        startText.setText("Start Now");
    }

    // ---- text ----

    public static Spanned fromHtml(String html) {
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    public static String getLoadingMessage(Context context) {
        String name = getDefaultFirstName(context);
        return TextUtils.isEmpty(name) ? "Loading, please wait..." : "Hold on " + name + ", loading...";
    }

    /** "Includes: 3 Documents, 2 Tests, 5 Videos", leaving out kinds with none. */
    public static String getIncludesText(String docCount, String quizCount, String vidCount) {
        ArrayList<String> parts = new ArrayList<>();
        if (!docCount.equals("0"))
            parts.add(docCount + " Documents");
        if (!quizCount.equals("0"))
            parts.add(quizCount + " Tests");
        if (!vidCount.equals("0"))
            parts.add(vidCount + " Videos");
        return "Includes: " + TextUtils.join(", ", parts);
    }

    /** The first word of the signed-in user's name, or "" when logged out. */
    public static String getDefaultFirstName(Context context) {
        String name = SessionManager.getInstance(context).getUserName();
        return TextUtils.isEmpty(name) ? "" : name.trim().split(" ")[0];
    }

    // ---- device ----

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The kind of the active connection ("WIFI", "MOBILE", ...), or "NONE". */
    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info == null ? "NONE" : info.getTypeName();
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity, View view) {
        view.requestFocus();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    // ---- links and sharing ----

    /** Opens a link: a course link (query parameter courseId) in the course screen, anything else in its viewer. */
    public static void handleDeepLink(Uri uri, Activity activity, String source) {
        logEvent(activity, "Deep_Link_Open", "Source", source, "Link", uri.toString());
        String courseId = uri.isHierarchical() ? uri.getQueryParameter("courseId") : null;
        if (!TextUtils.isEmpty(courseId))
            CourseNavigator.openCourse(activity, courseId);
        else
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Learn with me on Valmerix: https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, "Share app via"));
    }

    public static void openPlayStore(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    // ---- sign-in ----

    /**
     * The sign-in prompt shown when a logged-out user uses an action that needs an account: One-Tap
     * (saved passwords and Google ID tokens, result to the caller as request 3338), or the login
     * options when One-Tap cannot begin.
     */
    public static void showLoginDialog(final Activity activity, final String source) {
        logEvent(activity, "Login_Prompt_Shown", "Source", source);
        BeginSignInRequest request = BeginSignInRequest.builder()
                .setPasswordRequestOptions(BeginSignInRequest.PasswordRequestOptions.builder().setSupported(true).build())
                .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder().setSupported(true)
                        .setServerClientId("YOUR_WEB_CLIENT_ID_1.apps.googleusercontent.com").setFilterByAuthorizedAccounts(false).build())
                .build();
        Identity.getSignInClient(activity).beginSignIn(request)
                .addOnSuccessListener(activity, result -> {
                    try {
                        activity.startIntentSenderForResult(result.getPendingIntent().getIntentSender(), 3338, null, 0, 0, 0);
                    } catch (IntentSender.SendIntentException e) {
                        showLoginOptions(activity, source);
                    }
                })
                .addOnFailureListener(activity, e -> showLoginOptions(activity, source));
    }

    /** Google sign-in (result to the caller as request 810) or the e-mail login screen. */
    public static void showLoginOptions(final Activity activity, final String source) {
        new AlertDialog.Builder(activity)
                .setTitle("Sign in to continue")
                .setItems(new String[]{"Continue with Google", "Sign in with e-mail"}, (dialog, which) -> {
                    logEvent(activity, "Login_Option_Click", "Source", source, "Option", which == 0 ? "Google" : "Email");
                    if (which == 0) {
                        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestEmail()
                                .requestIdToken("YOUR_WEB_CLIENT_ID_1.apps.googleusercontent.com")
                                .build();
                        activity.startActivityForResult(GoogleSignIn.getClient(activity, options).getSignInIntent(), 810);
                    } else {
                        activity.startActivity(new Intent(activity, LoginActivity.class));
                    }
                })
                .show();
    }

    /**
     * Signs in with a Google account; on success the user is saved and the screen is restarted
     * (or closed when finishAfterLogin) so it shows the logged-in state.
     */
    public static void loginWithGoogle(Activity activity, String name, String email, String googleId, String idToken,
                                       String photoUrl, boolean finishAfterLogin) {
        CommonParams params = new CommonParams.Builder()
                .add("apiKey", "YOUR_API_KEY")
                .add("IdToken", idToken)
                .add("Name", name)
                .add("Email", email)
                .add("GoogleId", googleId)
                .add("PhotoUrl", photoUrl)
                .build();
        login(activity, RestClient.getNewApiInterface().loginWithGoogle(params.getMap()), "Login_Google", params, finishAfterLogin);
    }

    public static void loginWithPassword(Activity activity, String id, String password) {
        CommonParams params = new CommonParams.Builder()
                .add("apiKey", "YOUR_API_KEY")
                .add("Email", id)
                .add("Password", password)
                .build();
        login(activity, RestClient.getNewApiInterface().login(params.getMap()), "Login", params, false);
    }

    private static void login(final Activity activity, Call<UserData> call, String apiName, CommonParams params, final boolean finishAfterLogin) {
        call.enqueue(new ResponseResolver<UserData>(activity, true, true, apiName, params.toString()) {
            @Override
            public void success(UserData user) {
                completeLogin(activity, user, finishAfterLogin);
            }

            @Override
            public void failure(APIError error) {
                // the resolver has shown the error
            }
        });
    }

    /** Saves a signed-in user and restarts (or closes) the screen; a user without a token is refused. */
    public static void completeLogin(Activity activity, UserData user, boolean finishAfterLogin) {
        if (user == null || TextUtils.isEmpty(user.getToken())) {
            Toast.makeText(activity, "Sign-in failed. Please try again.", Toast.LENGTH_SHORT).show();
            return;
        }
        SessionManager.getInstance(activity).saveUserData(user);
        // cached course pages were made for the logged-out user, so courses load again from the server
        activity.getContentResolver().delete(CourseContract.CourseEntry.CONTENT_URI, null, null);
        logEvent(activity, "Login_Success", "User_Id", String.valueOf(user.getUserId()));
        if (finishAfterLogin)
            activity.finish();
        else
            activity.recreate();
    }

    public static void onAccountCreated(Activity activity) {
        logEvent(activity, "Account_Created", "Screen_Name", activity.getClass().getSimpleName());
    }

    // ---- analytics ----

    private static void logEvent(Context context, String event, String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2)
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
    }

    public static void logScreenView(Activity activity, String screen) {
        logEvent(activity, "Screen_View", "Screen_Name", screen);
    }

    public static void logSubscriptionClick(Context context, String source) {
        logEvent(context, "Infinity_Click", "Source", source);
    }

    public static void logShareClick(Context context, String source) {
        logEvent(context, "Share_Click", "Source", source);
    }

    public static void logLearnTabOpened(Context context, String from) {
        logEvent(context, "Learn_Tab_Opened", "From", from);
    }

    public static void logDiscussTabOpened(Context context, String from) {
        logEvent(context, "Discuss_Tab_Opened", "From", from);
    }

    public static void logProfileTabOpened(Context context, String from) {
        logEvent(context, "Profile_Tab_Opened", "From", from);
    }

    public static void logContentClick(Context context, String source, String contentType) {
        logEvent(context, "Content_Click", "Source", source, "Content_Type", contentType);
    }

    public static void logContentOpen(Context context, String screen, String contentType) {
        logContentClick(context, screen, contentType);
    }

    public static void trackTestStart(Context context, String name) {
        logEvent(context, "Test_Start", "Test_Name", name);
    }

    // ---- course list position ----

    /** Keeps the next item of the course list, for continuing the course later. */
    public static void saveNextContent(Context context, ContentPageList next) {
        context.getSharedPreferences("next_content", Context.MODE_PRIVATE).edit().putString("next_content", new Gson().toJson(next)).apply();
    }

    public static void clearNextContent(Context context) {
        context.getSharedPreferences("next_content", Context.MODE_PRIVATE).edit().clear().apply();
    }

    // ---- study streak (a day counts once STREAK_GOAL_SECONDS are studied) ----

    /** Writes the StreakContract row of a day: its seconds and, once the goal is met, the days in a row. */
    public static void updateStreak(Context context, String date, long seconds) {
        int count = 0;
        if (seconds >= STREAK_GOAL_SECONDS) {
            count = 1;
            try {
                Calendar day = Calendar.getInstance();
                day.setTime(AppConstants.DATE_FORMAT.parse(date));
                day.add(Calendar.DAY_OF_MONTH, -1);
                Uri previous = Uri.withAppendedPath(StreakContract.StreakEntry.CONTENT_URI, AppConstants.DATE_FORMAT.format(day.getTime()));
                Cursor cursor = context.getContentResolver().query(previous, new String[]{"streak_count"}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst())
                        count += cursor.getInt(0);
                    cursor.close();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("streak_count", count);
        values.put("duration", seconds);
        context.getContentResolver().insert(StreakContract.StreakEntry.CONTENT_URI, values);
    }

    /** Writes the row of the day kept in pref_streak_cache. */
    public static void syncStreak(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pref_streak_cache", Context.MODE_PRIVATE);
        String date = prefs.getString("streak_date", "");
        if (!TextUtils.isEmpty(date))
            updateStreak(context, date, prefs.getLong("streak_duration", 0));
    }

    /** Reminds the user in an hour of the minutes still missing from today's streak. */
    public static void scheduleStreakReminder(Context context, int minutesLeft) {
        Intent intent = new Intent(context, MyNotificationPublisher.class)
                .putExtra("intent", new Intent(context, StreakDetailsActivity.class))
                .putExtra("title", "Only " + minutesLeft + " minutes to go!")
                .putExtra("text", "Study " + minutesLeft + " more minutes today to keep your streak going.");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, STREAK_MINUTES_REMINDER, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 60 * 1000, pendingIntent);
    }

    public static void onStreakCompleted(Context context) {
        cancelAlarms(context, MyNotificationPublisher.class, STREAK_MINUTES_REMINDER);
        logEvent(context, "Streak_Completed");
    }

    /** Reports the first study of a day (once a day: sets streak_complete_first_open_call). */
    public static void sendStreakFirstOpen(Context context, Date date) {
        context.getSharedPreferences("pref_streak_cache", Context.MODE_PRIVATE).edit().putBoolean("streak_complete_first_open_call", true).apply();
        logEvent(context, "Streak_First_Open", "Date", AppConstants.DATE_FORMAT.format(date));
    }

    /** Reports a completed day (once a day: sets streak_complete_api_call). */
    public static void sendStreakComplete(Context context, Date date) {
        context.getSharedPreferences("pref_streak_cache", Context.MODE_PRIVATE).edit().putBoolean("streak_complete_api_call", true).apply();
        logEvent(context, "Streak_Complete", "Date", AppConstants.DATE_FORMAT.format(date));
    }

    /** A new day begins: the earlier day's reminder is dropped and its total reported. */
    public static void resetStreak(Context context, Date previousDate) {
        cancelAlarms(context, MyNotificationPublisher.class, STREAK_MINUTES_REMINDER);
        long seconds = context.getSharedPreferences("pref_streak_cache", Context.MODE_PRIVATE).getLong("streak_duration", 0);
        logEvent(context, "Streak_Day_End", "Date", AppConstants.DATE_FORMAT.format(previousDate), "Seconds", String.valueOf(seconds));
    }

    /** Reports the streak of the user logging out (the local copy is wiped at logout). */
    public static void saveStreakOnLogout(Context context, Date date) {
        long seconds = context.getSharedPreferences("pref_streak_cache", Context.MODE_PRIVATE).getLong("streak_duration", 0);
        logEvent(context, "Streak_Logout", "Date", AppConstants.DATE_FORMAT.format(date), "Seconds", String.valueOf(seconds));
    }

    // ---- scheduled alarms ----

    /** Cancels the alarms of a receiver under the given request codes. */
    public static void cancelAlarms(Context context, Class<?> receiver, int... requestCodes) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int requestCode : requestCodes)
            alarmManager.cancel(PendingIntent.getBroadcast(context, requestCode, new Intent(context, receiver),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /** The streak reminders (home screen's 473 and 474, and the minutes reminder). */
    public static void cancelScheduledReminders(Context context) {
        cancelAlarms(context, MyNotificationPublisher.class, 473, 474, STREAK_MINUTES_REMINDER);
    }

    /** The group-feature notifications, the pick-a-category reminder and the auto-enrolment. */
    public static void cancelScheduledNotifications(Context context) {
        cancelAlarms(context, MyNotificationPublisher.class, 66546, 33131, 66548, 66549, 687);
        cancelAlarms(context, AutoEnrollReceiver.class, 786);
    }

    // ---- local data ----

    /** Cached files (such as the shared screenshot) and the kept next content. */
    public static void clearCachedData(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
        clearNextContent(context);
    }

    /** Downloaded content kept for offline use. */
    public static void clearOfflineData(Context context) {
        deleteContents(context.getExternalFilesDir(null));
    }

    private static void deleteContents(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            deleteContents(file);
            file.delete();
        }
    }
}
