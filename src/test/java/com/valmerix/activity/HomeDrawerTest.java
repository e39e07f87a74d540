/*
 * Drives HomeActivity under Robolectric against an in-process BackendServer, checking the
 * side-drawer rows (help, password, sharing, language, dark mode, logout, app switching), Back
 * handling, the offline dialog, scheduled reminders and the Discuss demo overlay. Each test logs
 * in first, then openHome starts SplashActivity and follows the intent it starts to HomeActivity,
 * so home is reached by the same route as at launch. Results are read from Robolectric shadows
 * (started intents, toasts, dialogs, alarms), and server-side effects are read from the backend's
 * tables through stored or from direct Retrofit calls. Night mode is a process-wide static
 * setting, so resetNightMode restores it after every test.
 */
package com.valmerix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valmerix.AppTest;
import com.valmerix.commerce.R;
import com.valmerix.datamodels.UserData;
import com.valmerix.retrofit2.CommonParams;
import com.valmerix.retrofit2.RestClient;
import com.valmerix.service.EditProfileReminder;
import com.valmerix.sqlite.StreakContract;
import com.valmerix.util.AppUtils;
import com.valmerix.util.LocaleHelper;
import com.valmerix.util.SessionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import backend.BackendServer;

/**
 * Members such as context, backend, start, intent, login, await and shownText are not declared
 * here, so they come from AppTest.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeDrawerTest extends AppTest {
    /**
     * The switch-app rows are expected to open this store page; one test registers a resolver for
     * a VIEW intent on it so the start can succeed.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=com.valmerix";

    @After
    public void resetNightMode() {
        // AppCompatDelegate's default night mode is static, so a mode chosen in the dark-mode test
        // would otherwise carry over into later tests in the same JVM.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** Need help opens FAQs and create a course; a report is sent only when not blank. */
    @Test
    public void needHelpOpensScreensAndSendsOnlyNonBlankReports() throws Exception {
        loginAsha();
        HomeActivity home = openHome();
        Dialog help = openHelp(home);
        help.findViewById(R.id.tvFaqs).performClick();
        // Choosing FAQs dismisses the help dialog, so every further row needs a fresh openHelp
        // call.
        assertFalse(help.isShowing());
        assertStarted(home, FAQActivity.class);
        openHelp(home).findViewById(R.id.tvCreateCourse).performClick();
        assertStarted(home, CreateCourseActivity.class);
        // A whitespace-only report is submitted first; the final count of one shows it was dropped
        // and never reached the server.
        report(home, "   ");
        report(home, "The video does not play");
        // Reports are sent off the main thread, so this waits for the first row to appear and then
        // idles again, giving a late second request time to land before counting.
        await(() -> stored("feedback").size() > 0);
        idle();
        assertEquals(1, stored("feedback").size());
        JsonObject feedback = stored("feedback").get(0).getAsJsonObject();
        assertEquals("The video does not play", feedback.get("message").getAsString());
        assertEquals("309", feedback.get("appVersion").getAsString());
    }

    /** A user without a password sets one (request 4432); the row then reads "Change password". */
    @Test
    public void settingThePasswordTurnsTheRowIntoChangePassword() throws Exception {
        login("rahul@example.com", "rahul1234");
        HomeActivity home = openHome();
        TextView row = home.findViewById(R.id.tvChangePassword);
        assertEquals("Set password", row.getText().toString());
        row.performClick();
        // The row starts SetPasswordActivity for a result, and 4432 is the request code the reply
        // must carry back.
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(4432, request.requestCode);
        SetPasswordActivity screen = start(SetPasswordActivity.class, request.intent);
        // The form's children are reached by position: index 1 is the password field and index 2
        // the submit control.
        ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // Submitting with an empty field only shows a toast and leaves the screen open.
        form.getChildAt(2).performClick();
        assertEquals("Please enter a password", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        ((EditText) form.getChildAt(1)).setText("rahul5678");
        form.getChildAt(2).performClick();
        // The screen finishes once the server call returns, so finishing is polled rather than
        // checked at once.
        await(screen::isFinishing);
        // Robolectric does not route the result by itself; feeding the screen's result code back
        // to home with the original request is what lets the row relabel.
        shadowOf(home).receiveResult(request.intent, shadowOf(screen).getResultCode(), null);
        assertEquals("Change password", row.getText().toString());
        row.performClick();
        assertStarted(home, ChangePasswordActivity.class);
        // HTTP 200 from a direct login with the new password shows the server stored it.
        assertEquals(200, loginCode("rahul@example.com", "rahul5678"));
    }

    /** A non-subscriber's "Refer app and earn" row opens the share chooser with the app link. */
    @Test
    public void referAndEarnOpensTheShareChooser() throws Exception {
        loginAsha();
        HomeActivity home = openHome();
        TextView row = home.findViewById(R.id.tvShareApp);
        assertEquals("Refer app and earn", row.getText().toString());
        row.performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The SEND intent is wrapped in a chooser, so it is read from the chooser's EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text must contain this app's store listing id.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.valmerix.commerce"));
    }

    /** Picking हिंदी stores the language and restarts the app at the splash screen in Hindi. */
    @Test
    public void choosingHindiRestartsAtTheSplashInHindi() throws Exception {
        loginAsha();
        HomeActivity home = openHome();
        home.findViewById(R.id.llChooseLanguage).performClick();
        // Index 1 of the language list picks हिंदी.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("hi", LocaleHelper.getLanguage(context));
        // Changing language finishes home and starts SplashActivity, so every screen is rebuilt
        // under the new locale.
        Intent restart = shadowOf(home).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(home.isFinishing());
        // Following splash to a fresh HomeActivity shows the stored language is applied on a cold
        // start, not only to the activity that was open.
        SplashActivity splash = start(SplashActivity.class, restart);
        HomeActivity again = start(HomeActivity.class, shadowOf(splash).getNextStartedActivity());
        assertEquals("hi", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The tab labels are expected in order, each followed by a newline in shownText's output.
        assertTrue(shownText(again.findViewById(R.id.tabs)).startsWith("सीखें\nचर्चा\nप्रोफ़ाइल\n"));
    }

    /** The dark-mode dialog shows the stored choice and stores and applies a new one. */
    @Test
    public void darkModeChoiceIsStoredAndApplied() throws Exception {
        loginAsha();
        HomeActivity home = openHome();
        home.findViewById(R.id.tvDarkMode).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Nothing is stored yet, so follow-system is preselected.
        assertTrue(((android.widget.RadioButton) dialog.findViewById(R.id.rbFollowSystem)).isChecked());
        // A radio tap alone stores the mode, applies it and closes the dialog; there is no confirm
        // button.
        dialog.findViewById(R.id.rbYes).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("dark_mode_yes", AppUtils.getDarkMode(context));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The open home would only be recreated later, so a newly created HomeActivity is
        // inspected; 0xFF121212 is expected under Yes and 0xFFFFFFFF after choosing No.
        assertEquals(0xFF121212, newHomeBackground());
        home.findViewById(R.id.tvDarkMode).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rbNo).performClick();
        assertEquals(0xFFFFFFFF, newHomeBackground());
    }

    /** Log out signs out at the server, wipes prefs and local tables and restarts the splash. */
    @Test
    public void logoutSignsOutAndWipesLocalData() throws Exception {
        UserData asha = loginAsha();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Category prefs and a streak row are seeded so the test can see both wiped by logout.
        prefs.edit().putString("catId", "30").putString("catName", "Commerce").apply();
        ContentValues day = new ContentValues();
        day.put("date", "01012026");
        day.put("streak_count", 2);
        day.put("duration", 700);
        context.getContentResolver().insert(StreakContract.StreakEntry.CONTENT_URI, day);
        HomeActivity home = openHome();
        home.findViewById(R.id.tvLogout).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the main looper runs the posted work that clears local data and starts the
        // splash.
        shadowOf(Looper.getMainLooper()).idle();
        Intent splash = shadowOf(home).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(splash.getBooleanExtra("logout", false));
        assertTrue(home.isFinishing());
        assertNull(new SessionManager(context).getUserData());
        // catName stands in for the default prefs; its absence shows they were cleared.
        assertFalse(prefs.contains("catName"));
        try (Cursor rows = context.getContentResolver().query(StreakContract.StreakEntry.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
        // The server sign-out runs asynchronously; once it lands, the old token gets 401 from the
        // notification-count endpoint.
        await(() -> notificationCountCode(asha.getToken()) == 401);
    }

    /** With the main app installed, the start-up prompt's Switch opens it. */
    @Test
    public void startUpPromptOpensTheInstalledMainApp() throws Exception {
        loginAsha();
        // Registering a launcher activity for the main package makes it look installed, which
        // brings up the start-up prompt when home opens.
        ComponentName mainApp = new ComponentName("com.valmerix", "com.valmerix.activity.SplashActivity");
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        packages.addActivityIfNotPresent(mainApp);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(mainApp, launcher);
        HomeActivity home = openHome();
        // The prompt is expected to be the latest dialog right after openHome.
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.tvSwitchApp).performClick();
        assertEquals(mainApp, shadowOf(home).getNextStartedActivity().getComponent());
        assertFalse(prompt.isShowing());
    }

    /** In this build the drawer rows lead to the store page, else a toast; no coupon dialog opens. */
    @Test
    public void drawerSwitchRowsOpenTheStorePageElseAToast() throws Exception {
        loginAsha();
        HomeActivity home = openHome();
        // Nothing resolves the store intent yet, so the row falls back to the something-went-wrong
        // toast and starts no activity.
        home.findViewById(R.id.tvSwitchToValmerix).performClick();
        assertEquals(home.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        // A ResolveInfo for the store VIEW intent lets the package manager resolve it, so the next
        // attempt starts an activity.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE)), store);
        // The coupon row shows the switch-app dialog, not a coupon dialog.
        home.findViewById(R.id.tvApplyCoupon).performClick();
        androidx.appcompat.app.AlertDialog switchApp = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        switchApp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse(STORE_PAGE), shadowOf(home).getNextStartedActivity().getData());
        // The first coupon's appliedBy list on the server stays empty, so no coupon was applied.
        assertEquals(0, stored("coupons").get(0).getAsJsonObject().getAsJsonArray("appliedBy").size());
    }

    /** Back closes the open drawer, then shows the exit sheet with today's streak minutes left. */
    @Test
    public void backClosesTheDrawerThenShowsTheStreakExitSheet() throws Exception {
        loginAsha();
        // launch_count 1 and a cached 240 seconds of streak enable the exit sheet; 240 s is 4
        // minutes, and the sheet is expected to report 6 minutes to go.
        context.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit().putLong("launch_count", 1).apply();
        context.getSharedPreferences("pref_streak_cache", Context.MODE_PRIVATE).edit().putLong("streak_duration", 240).apply();
        HomeActivity home = openHome();
        DrawerLayout drawer = home.findViewById(R.id.mDrawerLayout);
        // Opened without animation so the first Back has an open drawer to close.
        drawer.openDrawer(GravityCompat.START, false);
        home.onBackPressed();
        // The close is an animated slide that is never drawn here, so settle advances the looper
        // and calls computeScroll until it finishes.
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(home.isFinishing());
        // With the drawer shut, the second Back shows the exit sheet instead of finishing.
        home.onBackPressed();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals("6 MINUTES TO GO", ((TextView) sheet.findViewById(R.id.tvTimeRemaining)).getText().toString());
        sheet.findViewById(R.id.tvQuit).performClick();
        assertTrue(home.isFinishing());
    }

    /** Without an exit sheet, Back asks to press once again and the second press leaves. */
    @Test
    public void backTwiceLeavesTheApp() throws Exception {
        loginAsha();
        HomeActivity home = openHome();
        // Advancing the main looper by an hour runs any delayed start-up work before Back is
        // pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        home.onBackPressed();
        assertEquals("Press once again to exit!", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    /** Losing the connection shows "You're offline!"; getting it back closes it with "Back Online". */
    @Test
    public void offlineDialogAndBackOnline() throws Exception {
        loginAsha();
        HomeActivity home = openHome();
        connectivity(false);
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You're offline!", shadowOf(offline).getTitle().toString());
        connectivity(true);
        assertFalse(offline.isShowing());
        assertEquals("Back Online", ShadowToast.getTextOfLatestToast());
        connectivity(false);
        // The offline dialog's positive action opens OfflineContentActivity.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvPositive).performClick();
        assertStarted(home, OfflineContentActivity.class);
    }

    /** Streak reminders at 13:00 on the next two days and the edit-profile reminder 4 days on. */
    @Test
    public void remindersAreScheduled() throws Exception {
        login("rahul@example.com", "rahul1234");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("catId", "30").putString("catName", "Commerce").apply();
        HomeActivity home = openHome();
        Map<Integer, ShadowAlarmManager.ScheduledAlarm> alarms = new HashMap<>();
        ShadowAlarmManager.ScheduledAlarm profileAlarm = null;
        // The alarm aimed at EditProfileReminder is kept apart; the others are keyed by
        // PendingIntent request code, where 473 and 474 are the two streak reminders checked
        // below.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(home.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent sent = shadowOf(alarm.operation).getSavedIntent();
            if (sent.getComponent().getClassName().equals(EditProfileReminder.class.getName()))
                profileAlarm = alarm;
            else
                alarms.put(shadowOf(alarm.operation).getRequestCode(), alarm);
        }
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(alarms.get(473).getTriggerAtMs());
        assertEquals(13, first.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, first.get(Calendar.MINUTE));
        // The two streak reminders are exactly one day apart: 24 × 3600 × 1000 = 86,400,000 ms.
        assertEquals(24 * 3600 * 1000L, alarms.get(474).getTriggerAtMs() - alarms.get(473).getTriggerAtMs());
        assertTrue(shadowOf(alarms.get(473).operation).getSavedIntent().getStringExtra("text").contains("Commerce"));
        // The app stores when it first checked the profile as text in this US 12-hour pattern; the
        // profile alarm must fire 4 days (345,600,000 ms) after that moment.
        String firstCheck = context.getSharedPreferences("profile_alarm", Context.MODE_PRIVATE).getString("alarm_date", "");
        long checked = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US).parse(firstCheck).getTime();
        assertEquals(checked + 4 * 24 * 3600 * 1000L, profileAlarm.getTriggerAtMs());
    }

    /** The Discuss demo shows on first visit; Done hides it and it stays hidden. */
    @Test
    public void demoOverlayDoneHidesAndRemembers() throws Exception {
        loginAsha();
        HomeActivity home = openHome();
        ViewPager pager = home.findViewById(R.id.pager);
        View demo = home.findViewById(R.id.rlDemoDiscuss);
        // Page 1 is the Discuss tab, whose demo shows on a first visit.
        pager.setCurrentItem(1);
        assertEquals(View.VISIBLE, demo.getVisibility());
        home.findViewById(R.id.tvDone3).performClick();
        assertEquals(View.GONE, demo.getVisibility());
        // Done sets demo_discuss_tab in the show_demo prefs; paging away and back checks that the
        // flag keeps the demo hidden.
        assertTrue(context.getSharedPreferences("show_demo", Context.MODE_PRIVATE).getBoolean("demo_discuss_tab", false));
        pager.setCurrentItem(0);
        pager.setCurrentItem(1);
        assertEquals(View.GONE, demo.getVisibility());
    }

    /**
     * Starts at SplashActivity, asserts that its next started intent targets HomeActivity, starts
     * that, then idles so network loads and start-up dialogs settle.
     */
    private HomeActivity openHome() {
        SplashActivity splash = start(SplashActivity.class, intent(SplashActivity.class));
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        HomeActivity activity = start(HomeActivity.class, home);
        idle();
        return activity;
    }

    /** A new home's theme, content and side menu colour, when they agree; only created, so no queued recreation runs. */
    private int newHomeBackground() {
        // create() without start or resume inflates the layout and applies the theme under the
        // current default night mode, which is what is measured.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent(HomeActivity.class)).create().get();
        android.util.TypedValue window = new android.util.TypedValue();
        home.getTheme().resolveAttribute(android.R.attr.colorBackground, window, true);
        int content = ((ColorDrawable) home.findViewById(R.id.content).getBackground()).getColor();
        assertEquals(content, ((ColorDrawable) home.findViewById(R.id.sideMenu).getBackground()).getColor());
        // window.data holds the resolved colour of the theme's colorBackground, so theme, content
        // and side menu must all match.
        assertEquals(content, window.data);
        return content;
    }

    private Dialog openHelp(HomeActivity home) {
        home.findViewById(R.id.tvNeedHelp).performClick();
        // The help dialog is expected to be the latest dialog after the row click.
        return ShadowDialog.getLatestDialog();
    }

    private void report(HomeActivity home, String text) {
        // Help is reopened for each report, and the report dialog is expected to be the latest
        // AlertDialog.
        openHelp(home).findViewById(R.id.tvReportProblem).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etUserInput)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void connectivity(boolean online) {
        // Sends the app's connectivity broadcast, then drains the main looper so the receiver's
        // dialog or toast is in place before any assertion.
        context.sendBroadcast(new Intent("com.valmerix.CONNECTIVITY_CHANGE").putExtra("noConnectivity", online));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertStarted(HomeActivity home, Class<?> screen) {
        // Consumes the next started intent, so each call checks one start in order.
        assertEquals(screen.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    private void idle() {
        try {
            // 25 drains with 20 ms sleeps between them give about half a second of real time, so
            // replies from background network threads get posted and then run.
            for (int i = 0; i < 25; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the drawer's slide as drawing frames would. */
    private static void settle(DrawerLayout drawer) {
        // 20 steps of 50 ms advance one simulated second.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
    }

    /** A table of the stand-in's data as it now stands. */
    private JsonArray stored(String table) {
        try {
            // BackendServer keeps its tables in a private db field, reached by reflection and read
            // fresh on every call.
            Field db = BackendServer.class.getDeclaredField("db");
            db.setAccessible(true);
            return ((JsonObject) db.get(backend)).getAsJsonArray(table);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private int notificationCountCode(String token) {
        try {
            // Returns only the HTTP status; Retrofit's execute does not throw on a 401, so a
            // rejected token shows as a code.
            return RestClient.getNewApiInterface().getNotificationCount(new CommonParams.Builder()
                    .add("apiKey", "YOUR_API_KEY").add("token", token).build().getMap()).execute().code();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private int loginCode(String email, String password) throws Exception {
        // Logs in directly through Retrofit, bypassing the UI, and returns the HTTP status.
        return RestClient.getNewApiInterface().login(new CommonParams.Builder()
                .add("apiKey", "YOUR_API_KEY").add("Email", email).add("Password", password)
                .build().getMap()).execute().code();
    }
}
