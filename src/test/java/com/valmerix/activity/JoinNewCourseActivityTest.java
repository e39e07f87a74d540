/*
 * Exercises the course explorer JoinNewCourseActivity and the category confirmation
 * JoinNewCourseActivity2 under Robolectric against an in-process BackendServer: browsing main, sub
 * and child categories, search, picking and joining courses, leaving, Back, account creation on
 * sign-up, reminder alarms and Retry after failed calls. The extras built by fromHome and
 * fromSignUp choose the entry path, which changes what the screen shows and how many courses may
 * be picked. A RecyclerView binds rows only when laid out, so the helpers lay views out at a fixed
 * 1080×4000 before reading or tapping rows. Asynchronous loads are waited on with await or settle,
 * and server effects are checked through direct Retrofit calls.
 */
package com.valmerix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valmerix.AppTest;
import com.valmerix.commerce.R;
import com.valmerix.datamodels.Course;
import com.valmerix.retrofit2.CommonParams;
import com.valmerix.retrofit2.RestClient;
import com.valmerix.util.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class JoinNewCourseActivityTest extends AppTest {

    /**
     * Extras for opening from Home: no default selection, with the all-courses and
     * category-courses lists switched on.
     */
    private Intent fromHome() {
        return intent(JoinNewCourseActivity.class).putExtra("default_selection", false)
                .putExtra("show_all_courses", true).putExtra("show_category_courses", true);
    }

    private Intent fromSignUp(String email) {
        // Sign-up details passed as extras make the explorer create the account on arrival, so the
        // email decides whether registration succeeds or hits an existing account.
        return intent(JoinNewCourseActivity.class).putExtra("first_name", "Neha").putExtra("last_name", "Kapoor")
                .putExtra("email_address", email).putExtra("password", "neha1234").putExtra("gender", "Female");
    }

    private static void lay(View view) {
        // Robolectric does not lay views out by itself, and a RecyclerView creates view holders
        // only during layout; the exact 4000-pixel height leaves room for every row in the test
        // data to bind.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    private static RecyclerView recycler(Activity activity, int id) {
        // rvSubCategories is searched only under mScroll, so the match is the list inside that
        // scroll view; any other id is searched from the whole decor view, which also reaches
        // overlays such as search.
        return (id == R.id.rvSubCategories ? activity.findViewById(R.id.mScroll) : activity.getWindow().getDecorView()).findViewById(id);
    }

    private static String shown(Activity activity, int id) {
        // Uses the same lookup as recycler for the sub-category list and lays the view out before
        // reading its text.
        View view = id == R.id.rvSubCategories ? recycler(activity, id) : activity.findViewById(id);
        lay(view);
        return shownText(view);
    }

    private static void tap(Activity activity, int recyclerId, int position, int viewId) {
        RecyclerView list = recycler(activity, recyclerId);
        lay(list);
        // findViewHolderForAdapterPosition returns null for a row that is not bound, so a position
        // beyond the laid-out rows fails here; viewId 0 taps the row itself, otherwise the child
        // with that id.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        (viewId == 0 ? row : row.findViewById(viewId)).performClick();
    }

    static void tapText(Activity activity, int recyclerId, String text, int viewId) {
        RecyclerView list = recycler(activity, recyclerId);
        lay(list);
        // Scans attached child views rather than adapter items, clicking the first whose text
        // contains the given string, so only rows bound by the layout pass can match; with no
        // match it fails and shows the list's text.
        for (int i = 0; i < list.getChildCount(); i++)
            if (shownText(list.getChildAt(i)).contains(text)) {
                (viewId == 0 ? list.getChildAt(i) : list.getChildAt(i).findViewById(viewId)).performClick();
                return;
            }
        throw new AssertionError(text + " not in " + shownText(list));
    }

    static int rows(Activity activity, int recyclerId) {
        RecyclerView list = recycler(activity, recyclerId);
        // Counts adapter items, including rows off screen; before a list gets its adapter it reads
        // 0, so await can poll it from the start.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private void settle(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Each step advances the main looper by 100 ms of simulated time and sleeps 20 ms of real
        // time, so both delayed main-thread work and network replies progress; after 10 s of real
        // time it stops and the assertion fails.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("timed out waiting", condition.getAsBoolean());
    }

    private Intent started(Activity activity) throws InterruptedException {
        // Peeks first so waiting does not use up the intent, then takes it.
        settle(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static boolean dialogShown() {
        // Only a showing AppCompat AlertDialog counts; any other dialog type leaves this false.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
    }

    private static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog exists and is showing, before casting it.
        assertTrue(dialog != null && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static String message(AlertDialog dialog) {
        // Reads the dialog's message from the framework's android.R.id.message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void search(Activity activity, String query) {
        // Requires the search icon to be visible, then opens search, types the query and taps the
        // prompt to run it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivSearch).getVisibility());
        activity.findViewById(R.id.ivSearch).performClick();
        ((EditText) activity.findViewById(R.id.etSearch)).setText(query);
        activity.findViewById(R.id.tvSearchPrompt).performClick();
    }

    private List<String> enrolledIds(String token, int userId) throws Exception {
        // Asks the server for the user's enrolled courses with progress off and maps them to
        // course ids in the order returned.
        return RestClient.getNewApiInterface().getEnrolledCourses(new CommonParams.Builder().add("apiKey", "YOUR_API_KEY")
                        .add("token", token).add("UserId", userId).add("ShowCourseProgress", 0).build().getMap())
                .execute().body().getPurchasedCourses().stream().map(Course::getCourseId).collect(Collectors.toList());
    }

    private ShadowAlarmManager alarms() {
        // Every lookup asks the shadow AlarmManager afresh, so cancelled alarms are no longer
        // listed.
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(int requestCode) {
        // Matches on the PendingIntent request code and returns null when no alarm with that code
        // is scheduled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
            if (shadowOf(alarm.operation).getRequestCode() == requestCode)
                return alarm;
        return null;
    }

    /** Open the explorer; by default Commerce ("30") courses, from Home the tiles, the entrance-exam list and the category card. */
    @Test
    public void opensCommerceCoursesByDefaultAndTilesFromHome() throws Exception {
        loginAsha();
        JoinNewCourseActivity explorer = start(JoinNewCourseActivity.class, intent(JoinNewCourseActivity.class));
        // The load is asynchronous, so this waits until all three course rows are in the adapter.
        await(() -> rows(explorer, R.id.rvCategoryCourses) == 3);
        assertTrue(shown(explorer, R.id.rvCategoryCourses).contains("Accountancy Class 11 Complete Course"));
        assertEquals(View.VISIBLE, explorer.findViewById(R.id.mScroll).getVisibility());

        // Storing catId and catName makes the Home path show a card for that category.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("catId", "30").putString("catName", "Commerce").apply();
        JoinNewCourseActivity browse = start(JoinNewCourseActivity.class, fromHome());
        // The entrance-exam list turns visible only after its data arrives, so it marks the page
        // as ready.
        await(() -> browse.findViewById(R.id.elvEntranceExams2).getVisibility() == View.VISIBLE);
        String page = shown(browse, R.id.mScroll2);
        assertTrue(page, page.contains("View courses of Commerce") && page.contains("Entrance Exams")
                && page.contains("Class 1 - Class 12") && page.contains("Others"));
        String exams = shown(browse, R.id.elvEntranceExams2);
        assertTrue(exams, exams.contains("Commerce Exams") && exams.contains("Engineering Exams") && exams.contains("JEE Main"));
        assertEquals("Explore courses", ((TextView) browse.findViewById(R.id.tvWelcomeBack)).getText().toString());
    }

    /** A new user's account is created on arrival; the user stays to pick courses. */
    @Test
    public void signUpCreatesTheAccountAndStaysToPick() throws Exception {
        JoinNewCourseActivity explorer = start(JoinNewCourseActivity.class, fromSignUp("neha@example.com"));
        // A positive user id in the session shows account creation has finished.
        await(() -> new SessionManager(context).getUserId() > 0);
        assertEquals("neha@example.com", new SessionManager(context).getUserData().getEmail());
        // The accounts_created counter goes from 0 to 1 after this first sign-up.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("accounts_created", 0));
        // A real login with the sign-up password returning a token shows the server holds the
        // account.
        assertNotNull(login("neha@example.com", "neha1234").getToken());
        assertFalse(explorer.isFinishing());
        assertNull(shadowOf(explorer).getNextStartedActivity());
    }

    /** Browse main categories: Others shows the main-category grid; a pick highlights it in a row and lists its sub-categories. */
    @Test
    public void browsingAMainCategoryShowsItsSubCategories() throws Exception {
        loginAsha();
        JoinNewCourseActivity explorer = start(JoinNewCourseActivity.class, fromHome());
        // Waits for the placeholder to hide before tapping the Others tile.
        await(() -> explorer.findViewById(R.id.rlPlaceholder).getVisibility() == View.GONE);
        explorer.findViewById(R.id.llContainer3).performClick();
        assertTrue(shown(explorer, R.id.rvMainCategories).contains("Finance and Business"));
        // Graduation loads a single sub-category, B.Com.
        tapText(explorer, R.id.rvMainCategories, "Graduation", R.id.llContainer);
        await(() -> rows(explorer, R.id.rvSubCategories) == 1);
        assertTrue(shown(explorer, R.id.rvSubCategories).contains("B.Com"));
        RecyclerView mains = explorer.findViewById(R.id.rvMainCategories);
        lay(mains);
        // After picking Graduation, the row at position 0 of the main-category list must be the
        // selected one.
        assertTrue(mains.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.llContainer).isSelected());

        // llContainer1 switches to the entrance-exam list, whose groups load before it turns
        // visible.
        explorer.findViewById(R.id.llContainer1).performClick();
        await(() -> explorer.findViewById(R.id.elvEntranceExams1).getVisibility() == View.VISIBLE);
        String exams = shown(explorer, R.id.elvEntranceExams1);
        assertTrue(exams, exams.contains("Commerce Exams") && exams.contains("CA Foundation") && exams.contains("Engineering Exams"));
    }

    /** Drill down to child categories and courses; no deeper level opens the category confirmation. */
    @Test
    public void drillingDownReachesCoursesOrTheCategoryConfirmation() throws Exception {
        loginAsha();
        // isFromLeaveActivity with default_selection off gives the drill-down path, where a
        // sub-category with children opens a child level instead of a course list.
        JoinNewCourseActivity explorer = start(JoinNewCourseActivity.class, intent(JoinNewCourseActivity.class)
                .putExtra("default_selection", false).putExtra("isFromLeaveActivity", true));
        explorer.findViewById(R.id.llContainer2).performClick();
        await(() -> rows(explorer, R.id.rvSubCategories) == 2);
        // Sub-category 0 has two child categories, so a third level opens.
        tap(explorer, R.id.rvSubCategories, 0, R.id.tvSubCategoryName);
        await(() -> rows(explorer, R.id.rvChildCategories) == 2);
        assertTrue(shown(explorer, R.id.rvChildCategories).contains("Class 10 Mathematics"));
        tapText(explorer, R.id.rvChildCategories, "Class 10 Mathematics", R.id.tvSubCategoryName);
        await(() -> rows(explorer, R.id.rvCategoryCourses) == 1);
        assertTrue(shown(explorer, R.id.rvCategoryCourses).contains("Class 10 Maths Chapterwise"));

        // Sub-category 1 has no deeper level, so the explorer starts JoinNewCourseActivity2 with
        // its id, name and main-category name.
        tap(explorer, R.id.rvSubCategories, 1, R.id.tvSubCategoryName);
        Intent confirm = started(explorer);
        assertEquals(JoinNewCourseActivity2.class.getName(), confirm.getComponent().getClassName());
        assertEquals("21", confirm.getStringExtra("catId"));
        assertEquals("Class 12", confirm.getStringExtra("catName"));
        assertEquals("Class 1 - Class 12", confirm.getStringExtra("mainCatName"));
    }

    /** With show_all_courses a sub-category lists all its courses, or says none are added yet. */
    @Test
    public void subCategoryListsAllItsCoursesOrNoneYet() throws Exception {
        // On the Home path show_all_courses is set, so the same tap lists every course of the
        // sub-category at once, skipping the child level.
        loginAsha();
        JoinNewCourseActivity explorer = start(JoinNewCourseActivity.class, fromHome());
        explorer.findViewById(R.id.llContainer2).performClick();
        await(() -> rows(explorer, R.id.rvSubCategories) == 2);
        tap(explorer, R.id.rvSubCategories, 0, R.id.tvSubCategoryName);
        await(() -> rows(explorer, R.id.rvCategoryCourses) == 2);
        // The title is rebuilt from the sub-category name.
        assertEquals("All Class 10 Courses", ((TextView) explorer.findViewById(R.id.tvWelcomeBack)).getText().toString());
        String courses = shown(explorer, R.id.rvCategoryCourses);
        assertTrue(courses, courses.contains("Class 10 Maths Chapterwise") && courses.contains("Class 10 Science Complete"));

        JoinNewCourseActivity others = start(JoinNewCourseActivity.class, fromHome());
        await(() -> others.findViewById(R.id.rlPlaceholder).getVisibility() == View.GONE);
        others.findViewById(R.id.llContainer3).performClick();
        tapText(others, R.id.rvMainCategories, "Foreign Languages", R.id.llContainer);
        await(() -> rows(others, R.id.rvSubCategories) == 2);
        tapText(others, R.id.rvSubCategories, "Mandarin", R.id.tvSubCategoryName);
        // Mandarin has no courses, so the empty view shows with a message built from its name.
        await(() -> others.findViewById(R.id.llEmptyView).getVisibility() == View.VISIBLE);
        assertEquals("Courses for Mandarin have not been added yet", ((TextView) others.findViewById(R.id.tvEmptyView)).getText().toString());
        assertEquals(0, rows(others, R.id.rvCategoryCourses));
    }

    /** Search courses and categories (prompt, or a word and a space); picked courses are hidden; a category drills in. */
    @Test
    public void searchFindsCoursesAndCategories() throws Exception {
        loginAsha();
        JoinNewCourseActivity explorer = start(JoinNewCourseActivity.class, fromHome());
        explorer.findViewById(R.id.ivSearch).performClick();
        ((EditText) explorer.findViewById(R.id.etSearch)).setText("Accountancy ");
        await(() -> rows(explorer, R.id.rvSearchCourses) == 2);
        String found = shown(explorer, R.id.trans_overlay);
        assertTrue(found, found.contains("Accountancy Class 11 Complete Course") && found.contains("Class 12 Accountancy"));
        // Tapping the first result picks that course, which keeps it out of later results.
        tap(explorer, R.id.rvSearchCourses, 0, 0);

        ((EditText) explorer.findViewById(R.id.etSearch)).setText("Class");
        // Here the prompt is tapped; "Class" returns five categories, and the course picked above
        // is missing from the results.
        explorer.findViewById(R.id.tvSearchPrompt).performClick();
        await(() -> rows(explorer, R.id.rvSearchCategories) == 5);
        String classes = shown(explorer, R.id.trans_overlay);
        assertFalse(classes, classes.contains("Accountancy Class 11 Complete Course"));
        assertTrue(classes, classes.contains("Class 10 Science Complete"));
        // A category result closes search and drills into that category, loading its child
        // categories.
        tapText(explorer, R.id.rvSearchCategories, "Class 10", R.id.llCourseCategory);
        assertEquals(View.GONE, explorer.findViewById(R.id.rlSearchLayout).getVisibility());
        await(() -> rows(explorer, R.id.rvChildCategories) == 2);
        assertTrue(shown(explorer, R.id.rvChildCategories).contains("Class 10 Science"));
    }

    /** A new user picks courses, removes one, joins them: the stand-in lists them and Home opens clear-task. */
    @Test
    public void pickedCoursesAreJoinedAndHomeOpens() throws Exception {
        JoinNewCourseActivity explorer = start(JoinNewCourseActivity.class, fromSignUp("neha@example.com"));
        await(() -> new SessionManager(context).getUserId() > 0);
        // The sign-up reminder, request code 687, is scheduled once the account exists.
        assertNotNull(alarm(687));
        search(explorer, "Class 1");
        await(() -> rows(explorer, R.id.rvSearchCourses) == 4);
        tapText(explorer, R.id.rvSearchCourses, "Class 10 Maths Chapterwise", 0);
        tapText(explorer, R.id.rvSearchCourses, "Class 12 Accountancy", 0);
        tapText(explorer, R.id.rvSearchCourses, "Class 10 Science Complete", 0);
        TextView join = explorer.findViewById(R.id.tvProceed);
        assertEquals("Join 3 courses", join.getText().toString());
        // Tapping the name in the picked list removes that course, so the button count drops from
        // 3 to 2.
        tapText(explorer, R.id.rvEnrolledCourses, "Class 12 Acco", R.id.tvCategoryName);
        assertEquals("Join 2 courses", join.getText().toString());

        join.performClick();
        Intent home = started(explorer);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // NEW_TASK with CLEAR_TASK makes Home the root of a fresh task, so Back cannot return to
        // the explorer.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        assertTrue(explorer.isFinishing());
        SessionManager session = new SessionManager(context);
        // The server lists just the two remaining picks, 108 and 109, in that order.
        assertEquals(List.of("108", "109"), enrolledIds(session.getToken(), session.getUserId()));
        // Joining cancels the sign-up reminder.
        assertNull(alarm(687));
    }

    /** A tap on a listed course opens the course screen. */
    @Test
    public void tappingACourseOpensIt() throws Exception {
        loginAsha();
        JoinNewCourseActivity explorer = start(JoinNewCourseActivity.class, intent(JoinNewCourseActivity.class));
        await(() -> rows(explorer, R.id.rvCategoryCourses) == 3);
        // The course row is found by text, and its id travels to CourseActivity as the courseId
        // extra.
        tapText(explorer, R.id.rvCategoryCourses, "Economics for Commerce", 0);
        Intent course = started(explorer);
        assertEquals(CourseActivity.class.getName(), course.getComponent().getClassName());
        assertEquals("103", course.getStringExtra("courseId"));
    }

    /** Leave the explorer: change exam, the category card, View courses, Close. */
    @Test
    public void leavingTheExplorerOpensTheChosenScreen() throws Exception {
        loginAsha();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("catId", "30").putString("catName", "Commerce").apply();
        // removed_all_courses true makes Close ask first instead of leaving at once.
        JoinNewCourseActivity explorer = start(JoinNewCourseActivity.class, fromHome().putExtra("removed_all_courses", true));
        // tvJoinLeave opens LeaveCategoryActivity to change exam.
        explorer.findViewById(R.id.tvJoinLeave).performClick();
        assertEquals(LeaveCategoryActivity.class.getName(), started(explorer).getComponent().getClassName());
        // The category card opens CategoryCourseActivity for the stored category.
        explorer.findViewById(R.id.cvExploreAllCourses).performClick();
        Intent category = started(explorer);
        assertEquals(CategoryCourseActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("30", category.getStringExtra("catId"));
        assertEquals("Commerce", category.getStringExtra("catName"));

        explorer.findViewById(R.id.closeButton).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(explorer.isFinishing());

        // The dialog's View courses button opens Home on tab 0 and finishes the explorer.
        explorer.findViewById(R.id.btnViewCourses).performClick();
        Intent home = started(explorer);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(0, home.getIntExtra("tab_index", -1));
        assertTrue(explorer.isFinishing());

        // With removed_all_courses false, Close finishes at once.
        JoinNewCourseActivity plain = start(JoinNewCourseActivity.class, fromHome().putExtra("removed_all_courses", false));
        plain.findViewById(R.id.closeButton).performClick();
        assertTrue(plain.isFinishing());
    }

    /** Back closes search, then the course list, the sub-category level, and then leaves. */
    @Test
    public void backStepsOutOneLevelAtATime() throws Exception {
        loginAsha();
        JoinNewCourseActivity explorer = start(JoinNewCourseActivity.class, fromHome());
        explorer.findViewById(R.id.llContainer2).performClick();
        await(() -> rows(explorer, R.id.rvSubCategories) == 2);
        tap(explorer, R.id.rvSubCategories, 0, R.id.tvSubCategoryName);
        await(() -> rows(explorer, R.id.rvCategoryCourses) == 2);
        explorer.findViewById(R.id.ivSearch).performClick();

        // The first Back only closes the open search.
        explorer.onBackPressed();
        assertEquals(View.GONE, explorer.findViewById(R.id.rlSearchLayout).getVisibility());
        // Layout is redone between presses so the views changed by the previous step are measured
        // before the next Back.
        lay(explorer.getWindow().getDecorView());
        explorer.onBackPressed();
        // The second Back clears the course list and restores the sub-category prompt; the third
        // hides the sub-category level; the fourth leaves.
        assertEquals(0, rows(explorer, R.id.rvCategoryCourses));
        assertEquals("Select a sub category", ((TextView) explorer.findViewById(R.id.tvWelcomeBack)).getText().toString());
        lay(explorer.getWindow().getDecorView());
        explorer.onBackPressed();
        assertEquals(View.GONE, explorer.findViewById(R.id.mScroll).getVisibility());
        assertEquals("Explore courses", ((TextView) explorer.findViewById(R.id.tvWelcomeBack)).getText().toString());
        lay(explorer.getWindow().getDecorView());
        explorer.onBackPressed();
        assertTrue(explorer.isFinishing());

        JoinNewCourseActivity others = start(JoinNewCourseActivity.class, fromHome());
        await(() -> others.findViewById(R.id.rlPlaceholder).getVisibility() == View.GONE);
        others.findViewById(R.id.llContainer3).performClick();
        tapText(others, R.id.rvMainCategories, "Graduation", R.id.llContainer);
        await(() -> rows(others, R.id.rvSubCategories) == 1);
        // On the Others path, three Back presses from the sub-category list are enough to leave.
        for (int i = 0; i < 3; i++) {
            lay(others.getWindow().getDecorView());
            others.onBackPressed();
        }
        assertTrue(others.isFinishing());
    }

    /** Arriving from sign-up schedules the 30-minute "Don't miss out on learning" reminder (687) without the sign-up details. */
    @Test
    public void signUpArrivalSchedulesTheCategoryReminder() throws Exception {
        // The times before and after start bound the trigger: it must fall 1,800,000 ms, 30
        // minutes, after some moment within the start call.
        long before = System.currentTimeMillis();
        start(JoinNewCourseActivity.class, fromSignUp("neha@example.com"));
        ShadowAlarmManager.ScheduledAlarm reminder = alarm(687);
        assertNotNull(reminder);
        assertTrue(reminder.getTriggerAtMs() >= before + 1800000L && reminder.getTriggerAtMs() <= System.currentTimeMillis() + 1800000L);
        Intent broadcast = shadowOf(reminder.operation).getSavedIntent();
        assertEquals("com.valmerix.service.MyNotificationPublisher", broadcast.getComponent().getClassName());
        assertEquals("Don't miss out on learning", broadcast.getStringExtra("title"));
        // The reminder's intent must not carry the sign-up password.
        assertNull(broadcast.getStringExtra("password"));
        // The nested intent extra targets JoinNewCourseActivity.
        Intent opens = broadcast.getParcelableExtra("intent");
        assertEquals(JoinNewCourseActivity.class.getName(), opens.getComponent().getClassName());

        // Opening from Home adds no alarm, so exactly one stays scheduled.
        start(JoinNewCourseActivity.class, fromHome());
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    /** Confirming one category enrols its courses and opens Home; the auto-enrol alarm (786) is set, then cancelled. */
    @Test
    public void confirmingACategoryEnrolsItAndOpensHome() throws Exception {
        loginAsha();
        JoinNewCourseActivity2 confirm = start(JoinNewCourseActivity2.class, intent(JoinNewCourseActivity2.class)
                .putExtra("catId", "21").putExtra("catName", "Class 12").putExtra("mainCatName", "Class 1 - Class 12"));
        assertTrue(((TextView) confirm.findViewById(R.id.tvEnrollStatement)).getText().toString().startsWith("You have selected Class 12"));
        // Opening the confirmation schedules the auto-enrol alarm, request code 786, carrying the
        // category id.
        ShadowAlarmManager.ScheduledAlarm autoEnrol = alarm(786);
        assertNotNull(autoEnrol);
        assertEquals("21", shadowOf(autoEnrol.operation).getSavedIntent().getStringExtra("catId"));

        // Proceed enrols the category's courses, among them 110, and stores the category in the
        // default prefs.
        confirm.findViewById(R.id.cvProceed).performClick();
        Intent home = started(confirm);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // showInfinityPopup defaults to true here, so false must be set explicitly on the Home
        // intent.
        assertFalse(home.getBooleanExtra("showInfinityPopup", true));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        assertTrue(enrolledIds("tok-asha", 2).contains("110"));
        assertEquals("21", PreferenceManager.getDefaultSharedPreferences(context).getString("catId", null));
        assertEquals("Class 12", PreferenceManager.getDefaultSharedPreferences(context).getString("catName", null));
        // The alarm is cancelled once the join completes, which may lag the Home start, so this
        // polls for it.
        settle(() -> alarm(786) == null);

        // Left before the server answers, the screen shows no later stage message.
        try (ServerSocket slow = new ServerSocket(0)) {
            // The server socket accepts but never answers on its own, so the join hangs; the
            // system property points the app's API base URL at it.
            System.setProperty("valmerix.api.url", "http://127.0.0.1:" + slow.getLocalPort() + "/");
            ActivityController<JoinNewCourseActivity2> left = Robolectric.buildActivity(JoinNewCourseActivity2.class,
                    intent(JoinNewCourseActivity2.class).putExtra("catId", "21").putExtra("catName", "Class 12")).setup();
            left.get().findViewById(R.id.cvProceed).performClick();
            // The activity is destroyed while the request is still pending.
            left.pause().stop().destroy();
            // Even after 13 s of simulated time, the progress dialog text must still include
            // Setting up your courses....
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
            assertTrue(shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Setting up your courses..."));
            try (Socket call = slow.accept()) {
                // A minimal 200 reply with a 2-byte empty JSON body completes the call, and
                // started then waits until the destroyed activity still starts an activity.
                call.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n{}".getBytes());
                started(left.get());
            }
        }
    }

    /** Sign-up with a registered email (402) offers Login with the email; Cancel just closes. */
    @Test
    public void signUpWithARegisteredEmailOffersLogin() throws Exception {
        JoinNewCourseActivity explorer = start(JoinNewCourseActivity.class, fromSignUp("asha@example.com"));
        // This email is already registered, so account creation fails and the login offer appears.
        await(JoinNewCourseActivityTest::dialogShown);
        AlertDialog offer = dialog();
        assertEquals("An account with this email already exists. Please log in.", message(offer));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the looper runs the button's posted work, which starts LoginActivity with the
        // email.
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(explorer).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("asha@example.com", login.getStringExtra("email"));
        assertTrue(explorer.isFinishing());
        // The failed sign-up leaves no user stored in the session.
        assertNull(new SessionManager(context).getUserData());
    }

    /** Picks stop at 10 on the default path and at 8 when browsing. */
    @Test
    public void picksAreCappedAtTenByDefaultAndEightWhenBrowsing() throws Exception {
        loginAsha();
        JoinNewCourseActivity byDefault = start(JoinNewCourseActivity.class, intent(JoinNewCourseActivity.class));
        // "a" matches 13 courses.
        search(byDefault, "a");
        await(() -> rows(byDefault, R.id.rvSearchCourses) == 13);
        // Each tap picks the top result, which then leaves the results, so after 10 picks 13 − 10
        // = 3 remain and the eleventh tap is refused.
        for (int i = 0; i < 11; i++)
            tap(byDefault, R.id.rvSearchCourses, 0, 0);
        assertEquals("Join 10 courses", ((TextView) byDefault.findViewById(R.id.tvProceed)).getText().toString());
        assertEquals(3, rows(byDefault, R.id.rvSearchCourses));

        JoinNewCourseActivity browsing = start(JoinNewCourseActivity.class, fromHome());
        search(browsing, "a");
        await(() -> rows(browsing, R.id.rvSearchCourses) == 13);
        // From Home the cap is 8, so the ninth tap is refused and the picked list holds 8.
        for (int i = 0; i < 9; i++)
            tap(browsing, R.id.rvSearchCourses, 0, 0);
        assertEquals("Join 8 courses", ((TextView) browsing.findViewById(R.id.tvProceed)).getText().toString());
        assertEquals(8, rows(browsing, R.id.rvEnrolledCourses));
    }

    /** A failed load offers Retry, which loads again; a failed join retries once silently, then offers Retry. */
    @Test
    public void failedCallsOfferRetry() throws Exception {
        loginAsha();
        int port = backend.port();
        // With the server stopped, the first load fails and the error dialog appears.
        backend.stop();
        JoinNewCourseActivity explorer = start(JoinNewCourseActivity.class, intent(JoinNewCourseActivity.class));
        await(JoinNewCourseActivityTest::dialogShown);
        AlertDialog retry = dialog();
        assertEquals("Retry", retry.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Restarted on the same port so the app's configured address reaches it again.
        backend = BackendServer.start(port);
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> rows(explorer, R.id.rvCategoryCourses) == 3);

        search(explorer, "Spanish");
        await(() -> rows(explorer, R.id.rvSearchCourses) == 1);
        tap(explorer, R.id.rvSearchCourses, 0, 0);
        // Stopping the server after the pick makes the join fail.
        backend.stop();
        explorer.findViewById(R.id.tvProceed).performClick();
        // settle, not await, is used because it advances simulated time, which lets any delayed
        // retry run before the dialog is expected.
        settle(JoinNewCourseActivityTest::dialogShown);
        assertEquals("Retry", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // No screen is started while the join has failed.
        assertNull(shadowOf(explorer).getNextStartedActivity());
        backend = BackendServer.start(port);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(HomeActivity.class.getName(), started(explorer).getComponent().getClassName());
        // 113 is the course found by the search and picked before the failure.
        assertTrue(enrolledIds("tok-asha", 2).contains("113"));
    }

    /** Does the action with the stand-in stopped, then starts it again and taps Retry on the error dialog. */
    private void retryAfterFailing(Runnable action) throws Exception {
        // Keeps the port so the restarted server answers at the same address.
        int port = backend.port();
        backend.stop();
        action.run();
        // Waits for the error dialog before restarting, so the action has certainly failed first.
        await(JoinNewCourseActivityTest::dialogShown);
        backend = BackendServer.start(port);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Retry after a failed level loads that same level again: a main category, a sub-category, a course list. */
    @Test
    public void retryRepeatsTheLevelThatFailed() throws Exception {
        loginAsha();
        JoinNewCourseActivity explorer = start(JoinNewCourseActivity.class, intent(JoinNewCourseActivity.class)
                .putExtra("default_selection", false).putExtra("isFromLeaveActivity", true));
        await(() -> explorer.findViewById(R.id.rlPlaceholder).getVisibility() == View.GONE);
        // A failed main-category load, once retried, yields its two sub-categories.
        retryAfterFailing(() -> explorer.findViewById(R.id.llContainer2).performClick());
        await(() -> rows(explorer, R.id.rvSubCategories) == 2);
        // A retried sub-category tap opens the child level; no screen is started instead.
        retryAfterFailing(() -> tap(explorer, R.id.rvSubCategories, 0, R.id.tvSubCategoryName));
        await(() -> rows(explorer, R.id.rvChildCategories) == 2);
        assertNull(shadowOf(explorer).getNextStartedActivity());

        JoinNewCourseActivity all = start(JoinNewCourseActivity.class, fromHome());
        all.findViewById(R.id.llContainer2).performClick();
        await(() -> rows(all, R.id.rvSubCategories) == 2);
        // On the Home path the retried level is the sub-category's course list.
        retryAfterFailing(() -> tap(all, R.id.rvSubCategories, 0, R.id.tvSubCategoryName));
        await(() -> rows(all, R.id.rvCategoryCourses) == 2);
    }
}
