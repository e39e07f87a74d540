/*
 * Exercises CourseActivity under Robolectric against the test backend that AppTest sets up. Each
 * test opens a course by id and waits on the main looper until the scroll view and title show. It
 * then clicks views by id and checks shown state, dialogs, toasts, started intents and what the
 * server or the course provider now holds. serverCourse reads the server's copy with the stored
 * token and cachedCourse reads the provider row, so screen, cache and server can be compared.
 * cache writes a back-dated row to drive the freshness rule, and closeLoader dismisses the shared
 * loader after each test.
 */
package com.valmerix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.valmerix.AppTest;
import com.valmerix.commerce.R;
import com.valmerix.customViews.LoadingDialog;
import com.valmerix.datamodels.Course;
import com.valmerix.datamodels.CourseDetailsObject;
import com.valmerix.retrofit2.CommonParams;
import com.valmerix.retrofit2.RestClient;
import com.valmerix.sqlite.CourseContract;
import com.valmerix.util.SessionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CourseActivityTest extends AppTest {

    /**
     * Uses the same extra and flag as CourseNavigator.openCourse, so the screen is built the way
     * the app opens it.
     */
    private Intent courseIntent(String courseId) {
        return new Intent(context, CourseActivity.class).putExtra("courseId", courseId)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    private CourseActivity open(String courseId) throws InterruptedException {
        CourseActivity a = start(CourseActivity.class, courseIntent(courseId));
        awaitPage(a);
        return a;
    }

    /**
     * The page counts as loaded only once the scroll view is visible and the title has text; await
     * fails the test after 10 s.
     */
    private void awaitPage(CourseActivity a) throws InterruptedException {
        await(() -> shown(a, R.id.mScroll) && text(a, R.id.tvCourseTitle).length() > 0);
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns empty text when no dialog was shown or the latest one was dismissed, so callers can
     * poll it with contains.
     */
    private static String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : shownText(dialog.getWindow().getDecorView());
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * A RecyclerView has child views only after a layout pass, so tests call this before
     * getChildAt; width is fixed at 1080 and height capped at 1920.
     */
    private static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
    }

    /**
     * Sends the stored token, so the answer carries this user's enrolment and rating, which the
     * enrol, leave and rating tests check.
     */
    private Course serverCourse(String courseId) throws Exception {
        return RestClient.getNewApiInterface().getAllCourseDetails(new CommonParams.Builder()
                .add("apiKey", "YOUR_API_KEY").add("token", new SessionManager(context).getToken())
                .add("courseId", courseId).add("lastUpdateDateTime", "").build().getMap())
                .execute().body().getCourseDetails();
    }

    /**
     * Returns the course_string column of the provider row for the id, or null when no row exists.
     */
    private String cachedCourse(String courseId) {
        Cursor c = context.getContentResolver().query(Uri.withAppendedPath(CourseContract.CourseEntry.CONTENT_URI, courseId),
                new String[]{"course_string"}, null, null, null);
        String json = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return json;
    }

    /**
     * LoadingDialog.dismiss is called statically, so the loader is shared state that would
     * otherwise carry into the next test.
     */
    @After
    public void closeLoader() {
        LoadingDialog.dismiss();
    }

    /** Open a course; the loader shows, then the course page. */
    @Test
    public void openCourseShowsLoaderThenPage() throws Exception {
        // Checked right after setup, before the looper is idled, while the server answer is still
        // pending.
        CourseActivity a = start(CourseActivity.class, courseIntent("101"));
        assertEquals("Loading, please wait...", text(a, R.id.tvPlaceholder));
        awaitPage(a);
        assertEquals("Accountancy Class 11 Complete Course", text(a, R.id.tvCourseTitle));
        assertFalse(shown(a, R.id.rlPlaceholder));
    }

    /** Read the course page: title, author, includes, students, rating card. */
    @Test
    public void coursePageShowsDetails() throws Exception {
        // The counts and rating come from course 101 as the backend seeds it; the 3 content rows
        // match its 1 document, 1 test and 1 video.
        CourseActivity a = open("101");
        String page = shownText(a.getWindow().getDecorView());
        assertTrue(page, page.contains("By Valmerix Team"));
        assertTrue(page, page.contains("Includes 1 Documents, 1 Tests, 1 Videos"));
        assertTrue(page, page.contains("1,234 students learning this week"));
        assertTrue(shown(a, R.id.cvRating));
        assertEquals("Rated 4.4 Stars (64 users)", text(a, R.id.tvRating));
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.rvCourseContents)).getAdapter().getItemCount());
    }

    /** Related courses leave out the current course; a tap opens the course in the same screen. */
    @Test
    public void relatedCoursesTapOpensCourse() throws Exception {
        loginAsha();
        // The controller is kept so newIntent can deliver the next intent to this same activity,
        // as SINGLE_TOP does in the app.
        ActivityController<CourseActivity> controller = Robolectric.buildActivity(CourseActivity.class, courseIntent("101")).setup();
        CourseActivity a = controller.get();
        RecyclerView related = a.findViewById(R.id.rvRelatedCourses);
        await(() -> related.getAdapter().getItemCount() > 0);
        assertEquals(6, related.getAdapter().getItemCount());
        // Lays the window out so the related list has row views to read and click.
        layout(a.getWindow().getDecorView());
        String first = ((TextView) related.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString();
        // A course is left out of its own related list.
        assertFalse(first.equals("Accountancy Class 11 Complete Course"));
        related.getChildAt(0).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(CourseActivity.class.getName(), started.getComponent().getClassName());
        // newIntent hands the recorded intent to the running activity instead of building another
        // one.
        controller.newIntent(started);
        await(() -> text(a, R.id.tvCourseTitle).equals(first));
        // After the switch, the previous course appears among the new course's related courses and
        // the new course does not.
        await(() -> a.relatedCourseList.stream().anyMatch(c -> c.getTitle().equals("Accountancy Class 11 Complete Course")));
        assertFalse(a.relatedCourseList.stream().anyMatch(c -> c.getTitle().equals(first)));
        // Writing an older row for course 101 notifies its observers; the title stays put, which
        // shows the screen no longer follows 101's row.
        cache("101", 1, "Old Accountancy");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(first, text(a, R.id.tvCourseTitle));
    }

    /** Enrol; the enrolled view shows, the cache and the stand-in hold the enrolment. */
    @Test
    public void enrolShowsEnrolledViewAndServerListsIt() throws Exception {
        loginAsha();
        // The seeded user has not joined course 103, so Enroll now is visible.
        CourseActivity a = open("103");
        assertTrue(shown(a, R.id.tvEnrollNow));
        click(a, R.id.tvEnrollNow);
        await(() -> !shown(a, R.id.tvEnrollNow));
        assertTrue(shown(a, R.id.cvViewMoreOthers));
        // The enrolment is checked in three places: the screen, the cached JSON of the provider
        // row and the server's copy.
        assertTrue(cachedCourse("103").contains("\"isEnrolled\":true"));
        assertTrue(serverCourse("103").getIsEnrolled());
    }

    /** Leave the course, then rate it in the dialog. */
    @Test
    public void leaveCourseThenRate() throws Exception {
        loginAsha();
        CourseActivity a = open("101");
        click(a, R.id.cvViewMoreOthers);
        assertTrue(shown(a, R.id.cvLeaveCourse));
        click(a, R.id.cvLeaveCourse);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the confirm click, so the rating dialog is shown before
        // it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog rating = ShadowDialog.getLatestDialog();
        ((RadioGroup) rating.findViewById(R.id.rgRating)).check(R.id.rbExcellent);
        // Checking Excellent submits at once without Submit and closes the dialog.
        assertEquals("Thank you for your feedback!", ShadowToast.getTextOfLatestToast());
        assertFalse(rating.isShowing());
        await(() -> shown(a, R.id.tvEnrollNow));
        Course course = serverCourse("101");
        assertFalse(course.getIsEnrolled());
        // Excellent is stored as 5 on the server.
        assertEquals(5f, course.getRated(), 0);
    }

    /** The leave dialog's 3 or 1 star rating stays open until a comment comes with it. */
    @Test
    public void leaveRatingWaitsForAComment() throws Exception {
        loginAsha();
        CourseActivity a = open("101");
        click(a, R.id.cvViewMoreOthers);
        click(a, R.id.cvLeaveCourse);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Average needs a comment, so the first Submit, with an empty comment, only toasts and
        // leaves the dialog open.
        Dialog rating = ShadowDialog.getLatestDialog();
        ((RadioGroup) rating.findViewById(R.id.rgRating)).check(R.id.rbAverage);
        rating.findViewById(R.id.tvSubmit).performClick();
        assertEquals("Please enter a comment", ShadowToast.getTextOfLatestToast());
        assertTrue(rating.isShowing());
        ((EditText) rating.findViewById(R.id.etComment)).setText("Needs more tests");
        rating.findViewById(R.id.tvSubmit).performClick();
        assertFalse(rating.isShowing());
    }

    /** Rate from the feedback card; 5 stars shows the store prompt, Okay opens the store. */
    @Test
    public void feedbackCardRatingShowsStorePrompt() throws Exception {
        // A view count of 5 is stored before opening so the feedback card shows on this visit.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("course_view_count", 5).commit();
        loginAsha();
        CourseActivity a = open("101");
        assertTrue(shown(a, R.id.cvFeedback));
        ((RadioGroup) a.findViewById(R.id.rgRating)).check(R.id.rbExcellent);
        assertEquals("Thank you for your feedback!", ShadowToast.getTextOfLatestToast());
        assertFalse(shown(a, R.id.cvFeedback));
        assertTrue(shown(a, R.id.rating));
        // Okay hides the prompt and starts a market: URI for this app's own package.
        click(a, R.id.tvOkay);
        assertFalse(shown(a, R.id.rating));
        assertEquals("market://details?id=" + context.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());
        // The rating is sent in the background, so the server is polled, and a failed call counts
        // as not yet.
        await(() -> {
            try {
                return serverCourse("101").getRated() == 5f;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Request missing content: suggestions open the content page, a new topic is received. */
    @Test
    public void raiseDemandSuggestsAndIsReceived() throws Exception {
        loginAsha();
        CourseActivity a = open("101");
        click(a, R.id.cvRaiseDemand);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioGroup) dialog.findViewById(R.id.rgType)).check(R.id.rbVideo);
        EditText topic = dialog.findViewById(R.id.etTopicName);
        // Picking the Video type and typing a topic makes the dialog fetch suggestions.
        topic.setText("Ledger ");
        RecyclerView suggestions = dialog.findViewById(R.id.rvSuggestions);
        // Suggestions arrive from the server; exactly one matches this topic and type.
        await(() -> suggestions.getAdapter().getItemCount() == 1);
        // The dialog's window is laid out so the suggestion row exists to click.
        layout(dialog.getWindow().getDecorView());
        suggestions.getChildAt(0).performClick();
        Intent content = shadowOf(a).getNextStartedActivity();
        assertEquals(ContentPageActivity.class.getName(), content.getComponent().getClassName());
        // conId is sent as a long extra, so it is read with getLongExtra and a long default.
        assertEquals(5002L, content.getLongExtra("conId", 0));
        topic.setText("Cash flow statementss");
        topic.requestFocus();
        topic.setSelection(topic.length());
        // A DEL key dispatched through the dialog reaches the focused field and removes the one
        // character before the cursor, at the end of the text.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("Cash flow statements", topic.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Submitting the new topic ends in a dialog saying Request Received; it is polled because
        // the request is asynchronous.
        await(() -> latestDialogText().contains("Request Received"));
    }

    /** Share the course: the chooser carries the createWebUrl link text. */
    @Test
    public void shareCourseOpensChooserWithLink() throws Exception {
        loginAsha();
        CourseActivity a = open("101");
        click(a, R.id.cvShareCourse);
        // The share option starts the chooser only after building the link, so the test waits with
        // peekNextStartedActivity, which does not consume the intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.llShare).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent in EXTRA_INTENT; its text carries the course title and
        // a link with course id 101.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Check this course I joined on ValmeRix - \"Accountancy Class 11 Complete Course\"\non ValmeRix "
                + "https://www.valmerix.com/course/101?ref=2&cat=0&src=16", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Course tools: analysis, dynamic test and study group cards start their screens. */
    @Test
    public void courseToolCardsStartTheirScreens() throws Exception {
        loginAsha();
        CourseActivity a = open("101");
        // Each card click records one started intent, which is read and consumed in turn.
        click(a, R.id.cvAnalysis);
        Intent analysis = shadowOf(a).getNextStartedActivity();
        assertEquals(CourseAnalysisActivity.class.getName(), analysis.getComponent().getClassName());
        assertEquals("101", analysis.getStringExtra("courseId"));
        assertEquals("Accountancy Class 11 Complete Course", analysis.getStringExtra("courseName"));
        click(a, R.id.cvDynamicTest);
        assertEquals(DynamicPopularTestActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The forum card shows the group name from the course data and passes the group id and
        // short name as extras.
        assertEquals("Commerce Study Group", text(a, R.id.tvRelatedForum));
        click(a, R.id.cvRelatedForum);
        Intent group = shadowOf(a).getNextStartedActivity();
        assertEquals(GroupChatActivity.class.getName(), group.getComponent().getClassName());
        assertEquals("30", group.getStringExtra("chat_group_id"));
        assertEquals("Commerce", group.getStringExtra("chat_group_name"));
    }

    /** Upgrade from the infinity banner. */
    @Test
    public void infinityBannerOpensSubscriptionPayment() throws Exception {
        loginAsha();
        CourseActivity a = open("101");
        assertTrue(shown(a, R.id.cvInfinityBanner));
        click(a, R.id.cvInfinityBanner);
        Intent pay = shadowOf(a).getNextStartedActivity();
        assertEquals(SubscriptionPaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("Course Ad", pay.getStringExtra("source"));
        assertEquals("Unlock all Courses", pay.getStringExtra("ad_text"));
        // The id extra is the course id prefixed with cid=.
        assertEquals("cid=101", pay.getStringExtra("id"));
    }

    /** A subscriber within 30 days of the end date the server sent sees the renew reminder. */
    @Test
    public void subscriberSeesRenewReminder() throws Exception {
        login("team@valmerix.com", "team1234");
        ActivityController<CourseActivity> controller = Robolectric.buildActivity(CourseActivity.class, courseIntent("101")).setup();
        CourseActivity a = controller.get();
        awaitPage(a);
        // The renew card is shown for this seeded subscriber.
        assertTrue(shown(a, R.id.renew));
        // Overwriting the seconds text and then broadcasting test_attempted shows that the
        // countdown is written again after the broadcast.
        TextView seconds = a.findViewById(R.id.tvSeconds);
        seconds.setText("x");
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("test_attempted"));
        await(() -> !seconds.getText().toString().equals("x"));
        // After destroy, 3 s of looper time leave the text untouched, so whatever updates the
        // countdown stops with the activity.
        controller.pause().stop().destroy();
        seconds.setText("x");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals("x", seconds.getText().toString());
    }

    /** A purchase result and a test attempt reload the course from the server; after a purchase the banner stays hidden. */
    @Test
    public void purchaseAndTestAttemptReloadCourse() throws Exception {
        loginAsha();
        ActivityController<CourseActivity> controller = Robolectric.buildActivity(CourseActivity.class, courseIntent("101")).setup();
        CourseActivity a = controller.get();
        awaitPage(a);
        // Counts the receivers before a pause and resume; equal counts afterwards show that
        // resuming does not register them twice.
        int registered = receivers("content_purchased") + receivers("test_attempted");
        controller.pause().resume();
        assertEquals(registered, receivers("content_purchased") + receivers("test_attempted"));
        assertTrue(shown(a, R.id.cvInfinityBanner));
        // The enrolment is removed on the server directly, so only a reload from the server can
        // make Enroll now appear.
        RestClient.getNewApiInterface().removeEnrolledCourse(new CommonParams.Builder().add("apiKey", "YOUR_API_KEY")
                .add("token", "tok-asha").add("CourseId", "101").build().getMap()).execute();
        // Delivers request code 200 with RESULT_OK as the purchase result; the page must reload
        // and keep the banner hidden.
        a.onActivityResult(200, Activity.RESULT_OK, null);
        await(() -> shown(a, R.id.tvEnrollNow) && shown(a, R.id.mScroll));
        assertFalse(shown(a, R.id.cvInfinityBanner));
        // The course is joined again on the server, so Enroll now can hide only if the
        // test_attempted broadcast causes a reload.
        RestClient.getNewApiInterface().enrollCourse(new CommonParams.Builder().add("apiKey", "YOUR_API_KEY")
                .add("token", "tok-asha").add("CourseId", "101").build().getMap()).execute();
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("test_attempted"));
        await(() -> !shown(a, R.id.tvEnrollNow));
    }

    /** Sign in from the course: a saved password signs in; a cancelled Google sign-in says so. */
    @Test
    public void signInResultsLogInOrReportCancel() throws Exception {
        ActivityController<CourseActivity> controller = Robolectric.buildActivity(CourseActivity.class, courseIntent("101")).setup();
        CourseActivity a = controller.get();
        awaitPage(a);
        // A cancelled status under googleSignInStatus must give the cancel toast.
        a.onActivityResult(810, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        assertEquals("Google login cancelled", ShadowToast.getTextOfLatestToast());
        // A cancelled result for request code 3338 shows the sign-in dialog and counts one cancel
        // in the default prefs.
        a.onActivityResult(3338, Activity.RESULT_CANCELED, new Intent());
        assertTrue(latestDialogText().contains("Sign in to continue"));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("one_tap_cancel_count", 0));
        // Builds a SignInCredential by hand from a SafeParcel, with string field 1 as the account
        // email and field 6 as the password, then puts it under sign_in_credential with a success
        // status.
        Parcel parcel = Parcel.obtain();
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, "asha@example.com", false);
        SafeParcelWriter.writeString(parcel, 6, "asha1234", false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        parcel.setDataPosition(0);
        Intent data = new Intent();
        SafeParcelableSerializer.serializeToIntentExtra(Status.RESULT_SUCCESS, data, "status");
        SafeParcelableSerializer.serializeToIntentExtra(SignInCredential.CREATOR.createFromParcel(parcel), data, "sign_in_credential");
        a.onActivityResult(3338, Activity.RESULT_OK, data);
        await(() -> "tok-asha".equals(new SessionManager(context).getToken()));
        // A new controller.get() shows the activity was recreated after sign-in; the recreated
        // page shows the course as joined.
        await(() -> controller.get() != a && shown(controller.get(), R.id.mScroll) && !shown(controller.get(), R.id.tvEnrollNow));
    }

    /** First-use hints: Done hides the hint and it stays hidden. */
    @Test
    public void demoHintDoneIsRemembered() throws Exception {
        // Stores an enrolled-course count of 15 before opening, so the first-use hints show.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("enrolled_courses_size", 15).commit();
        CourseActivity a = open("101");
        assertTrue(shown(a, R.id.cvDemoCourseContent));
        assertTrue(shown(a, R.id.cvDemoLeaveCourse));
        click(a, R.id.btnDone1);
        click(a, R.id.btnDone6);
        assertFalse(shown(a, R.id.cvDemoCourseContent));
        // A second screen on the same course still hides both hints, so each Done is stored and
        // not only applied to the view.
        CourseActivity again = open("101");
        assertFalse(shown(again, R.id.cvDemoCourseContent));
        assertFalse(shown(again, R.id.cvDemoLeaveCourse));
    }

    /** A cached copy older than 8 hours refreshes from the server; a newer one is kept. */
    @Test
    public void staleCacheRefreshesFreshCacheKept() throws Exception {
        // Course 103 is cached 9 hours old and 105 one hour old, on either side of the 8 hour
        // limit.
        cache("103", 9, "Old Economics");
        cache("105", 1, "Old Business Law");
        CourseActivity fresh = open("105");
        CourseActivity stale = open("103");
        await(() -> text(stale, R.id.tvCourseTitle).equals("Economics for Commerce"));
        // The sleep and idle give any refresh of course 105 time to arrive before the test checks
        // that the cached title was kept.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Old Business Law", text(fresh, R.id.tvCourseTitle));
    }

    /**
     * Takes the logged-out details from the server, back-dates lastUpdateTime and course_date by
     * hoursOld hours, and swaps in a marker title so a refresh is visible. It then inserts the
     * row.
     */
    private void cache(String courseId, int hoursOld, String title) throws Exception {
        CourseDetailsObject details = RestClient.getNewApiInterface().getCourseDetailsLogout(new CommonParams.Builder()
                .add("apiKey", "YOUR_API_KEY").add("token", "").add("courseId", courseId).add("lastUpdateDateTime", "")
                .build().getMap()).execute().body();
        // Uses a 12-hour pattern with AM/PM in the US locale; for example, 9 hours before 15:00
        // formats the time as 06:00:00 AM.
        String date = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US)
                .format(new Date(System.currentTimeMillis() - hoursOld * 3600_000L));
        details.setLastUpdateTime(date);
        JsonObject json = new Gson().toJsonTree(details).getAsJsonObject();
        json.getAsJsonObject("courseDetails").addProperty("title", title);
        ContentValues values = new ContentValues();
        values.put("course_id", courseId);
        values.put("course_string", json.toString());
        values.put("course_date", date);
        context.getContentResolver().insert(CourseContract.CourseEntry.CONTENT_URI, values);
    }

    /** An enrol the server refuses shows the server's message and keeps Enroll now. */
    @Test
    public void enrolRefusalShowsServerMessage() throws Exception {
        loginAsha();
        CourseActivity a = open("103");
        // Signing out on the server voids the stored token, so the enrol call is refused while the
        // screen still treats the user as logged in.
        RestClient.getNewApiInterface().signOut(new CommonParams.Builder().add("apiKey", "YOUR_API_KEY")
                .add("token", "tok-asha").build().getMap()).execute();
        click(a, R.id.tvEnrollNow);
        await(() -> "Your session has expired. Please log in again.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(a, R.id.tvEnrollNow));
    }

    /** A logged-out user is asked to log in by Enroll now, raise demand and share. */
    @Test
    public void loggedOutActionsAskToLogIn() throws Exception {
        CourseActivity a = open("103");
        // Each action opens the sign-in dialog, which is dismissed so the next action's dialog is
        // the latest.
        for (int id : new int[]{R.id.tvEnrollNow, R.id.cvRaiseDemand, R.id.cvShareCourse}) {
            click(a, id);
            await(() -> latestDialogText().contains("Sign in to continue"));
            ShadowDialog.getLatestDialog().dismiss();
        }
        // None of the three actions started a screen.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    /** A 3 or 1 star rating with an empty comment is refused; with a comment it is sent. */
    @Test
    public void emptyRatingCommentRefused() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("course_view_count", 5).commit();
        loginAsha();
        CourseActivity a = open("101");
        ((RadioGroup) a.findViewById(R.id.rgRating)).check(R.id.rbPoor);
        // Poor shows the comment field.
        assertTrue(shown(a, R.id.llComment));
        // Submit with an empty comment is refused and the card stays.
        click(a, R.id.tvSubmit);
        assertEquals("Please enter a comment", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(a, R.id.cvFeedback));
        ((EditText) a.findViewById(R.id.etComment)).setText("Too few videos");
        click(a, R.id.tvSubmit);
        assertFalse(shown(a, R.id.cvFeedback));
        // Poor is stored as 1 on the server, which the poll waits for.
        await(() -> {
            try {
                return serverCourse("101").getRated() == 1f;
            } catch (Exception e) {
                return false;
            }
        });
    }
}
