/*
 * Robolectric tests that launch HomeActivity under different stored users, preferences, intents
 * and broadcasts, then check its views, dialogs and the screens it starts. Each test seeds
 * preferences, the apprater launch count or content-provider rows before opening the activity, and
 * then checks the resulting state. The helpers read side effects: next pops started intents in
 * order, dialogText reads the newest dialog, settle runs the drawer animation to its end, and
 * broadcast delivers a local broadcast and drains the main looper. A fresh LocalBroadcastManager
 * before each test keeps receivers registered by earlier activities from seeing later broadcasts.
 */
package com.valmerix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.valmerix.AppTest;
import com.valmerix.adapter.HomePagerAdapter;
import com.valmerix.commerce.R;
import com.valmerix.constant.AppConstants;
import com.valmerix.sqlite.StreakContract;
import com.valmerix.fragment.ProfileFragment;
import com.valmerix.leaderboardgroupchat.LeaderBoardGroupActivity;
import com.valmerix.util.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Date;

/**
 * The Robolectric runner supplies a simulated Android framework, so activities, dialogs, loopers
 * and shared preferences all run in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends AppTest {

    /**
     * LocalBroadcastManager keeps one process-wide instance holding every registered receiver.
     * Clearing it makes the next getInstance call build an empty one, so broadcasts and the
     * receivers counts start from zero in each test.
     */
    @Before
    public void forgetEarlierReceivers() throws Exception {
        // The singleton field is private, so it is reached by reflection. If the library lacks a
        // field by this name, getDeclaredField throws and every test fails in setup.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The field is static, so the target object passed to set is null.
        instance.set(null, null);
    }

    /**
     * The default preferences file the tests seed with keys such as catName and install_referrer,
     * and later read back with keys such as enrolled_courses_size.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Starts HomeActivity with an intent that carries no extras, the plain launch most tests need.
     */
    private HomeActivity openHome() {
        return start(HomeActivity.class, intent(HomeActivity.class));
    }

    /**
     * Each call consumes one entry from the shadow's queue of started intents, so a series of
     * calls checks clicks in the order they were made. The intent is returned so callers can check
     * its extras.
     */
    private static Intent next(Activity activity, Class<?> expected) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", started);
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return started;
    }

    /**
     * Only the newest dialog is inspected, so after several dialogs this reads the last one. Its
     * decor view text is gathered so a check can match any label or message in it.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return shownText(dialog.getWindow().getDecorView());
    }

    /**
     * 60 steps of 20 ms advance 1.2 s of main-looper time. After each step computeScroll lets
     * DrawerLayout continue its settle, so the open or close finishes before drawer state is
     * asserted.
     */
    private static void settle(View drawer) {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    /**
     * setAction changes the passed intent and returns it, so extras and action travel together.
     */
    private static void broadcast(String action, Intent extras) {
        LocalBroadcastManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
                .sendBroadcast(extras.setAction(action));
        // LocalBroadcastManager delivers asynchronously through a main-looper handler. Without
        // this idle, receivers would not yet have run when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Home opens with Learn/Discuss/Profile pages, the Infinity tab, category title and first name. */
    @Test
    public void homeShowsPagesTabsTitleAndFirstName() throws Exception {
        loginAsha();
        prefs().edit().putString("catName", "Commerce").putString("catId", "30").apply();
        HomeActivity home = openHome();
        ViewPager pager = home.findViewById(R.id.pager);
        // Three pages exist although four tab labels show: the Infinity tab has no page of its
        // own.
        assertEquals(3, pager.getAdapter().getCount());
        // The expected string implies shownText ends every text it finds with a newline.
        assertEquals("Learn\nDiscuss\nProfile\nInfinity\n", shownText(home.findViewById(R.id.tabs)));
        assertEquals("Commerce", ((TextView) home.findViewById(R.id.tvTitle)).getText().toString());
        assertTrue(((TextView) home.findViewById(R.id.tvAdMainText31)).getText().toString().startsWith("Asha, why wait"));
        // The enrolled-course count is written after launch, so the test waits for it rather than
        // reading it at once.
        await(() -> prefs().getInt("enrolled_courses_size", 0) == 2);
    }

    /** Without a stored user only the error dialog shows; its button logs out to the splash. */
    @Test
    public void missingUserShowsErrorDialogWhoseButtonLogsOut() {
        // No login happens first, so the activity finds no stored user.
        HomeActivity home = openHome();
        assertTrue(dialogText().contains("Error"));
        // A null adapter shows the pages were never built on this path.
        assertEquals(null, ((ViewPager) home.findViewById(R.id.pager)).getAdapter());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Drains work queued by the button click before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The logout extra sent with the splash start is what the check requires, and the activity
        // also finishes.
        assertTrue(next(home, SplashActivity.class).getBooleanExtra("logout", false));
        assertTrue(home.isFinishing());
    }

    /** Home registers its receivers without export flags, as its target SDK (29) allows. */
    @Test
    public void homeRegistersReceiversWithoutExportFlagsAtItsTargetSdk() throws Exception {
        loginAsha();
        // Turns on Robolectric's check of export flags at receiver registration. A registration
        // the check rejects would stop the activity from opening normally.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            assertFalse(openHome().isFinishing());
        } finally {
            // Cleared in finally so later tests in the same JVM do not inherit the check.
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
    }

    /** tab_index moves the pager with its toolbar; the Infinity tab opens the subscription screen. */
    @Test
    public void tabIndexSwitchesPageAndInfinityTabOpensSubscription() throws Exception {
        loginAsha();
        // The controller is kept so newIntent can deliver extra intents to this same activity
        // instance.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent(HomeActivity.class)).setup();
        HomeActivity home = controller.get();
        ViewPager pager = home.findViewById(R.id.pager);
        // Index 2 is the Profile page, and the toolbar title and search icon hide for it.
        controller.newIntent(intent(HomeActivity.class).putExtra("tab_index", 2));
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.GONE, home.findViewById(R.id.tvTitle).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.ivSearch).getVisibility());
        controller.newIntent(intent(HomeActivity.class).putExtra("tab_index", 1));
        assertEquals(1, pager.getCurrentItem());
        // On page 1 the streak block is visible.
        assertEquals(View.VISIBLE, home.findViewById(R.id.rlStreak).getVisibility());
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(3).select();
        // The source extra identifies the tab as the entry point.
        assertEquals("home screen", next(home, SubscriptionPaymentActivity.class).getStringExtra("source"));
    }

    /** Drawer rows and toolbar icons start their screens with their extras; the drawer closes after a row. */
    @Test
    public void drawerRowsAndToolbarIconsOpenTheirScreens() throws Exception {
        loginAsha();
        HomeActivity home = openHome();
        androidx.drawerlayout.widget.DrawerLayout drawer = home.findViewById(R.id.mDrawerLayout);
        // The drawer animates open, so settle must run before isDrawerOpen is true.
        home.findViewById(R.id.ivNavButton).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(android.view.Gravity.START));
        // tvMore is checked only for leaving the drawer open.
        home.findViewById(R.id.tvMore).performClick();
        assertTrue(drawer.isDrawerOpen(android.view.Gravity.START));
        home.findViewById(R.id.tvSavedList).performClick();
        next(home, SavedListActivity.class);
        // After a row starts its screen the drawer animates shut, which settle lets finish.
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(android.view.Gravity.START));
        // performClick fires listeners whether or not the drawer is showing, so the remaining rows
        // can be clicked with it closed.
        home.findViewById(R.id.tvUnAttemptedTest).performClick();
        next(home, UnAttemptedTestActivity.class);
        home.findViewById(R.id.tvMarkedForReview).performClick();
        next(home, MarkedForReviewActivity.class);
        home.findViewById(R.id.tvReportProblem).performClick();
        Intent feedback = next(home, FeedbackActivity.class);
        assertTrue(feedback.getBooleanExtra("hide", false));
        assertEquals("Please describe the problem", feedback.getStringExtra("title"));
        home.findViewById(R.id.tvJoinLeave).performClick();
        next(home, LeaveCategoryActivity.class);
        home.findViewById(R.id.ivSearch).performClick();
        Intent search = next(home, SearchActivity.class);
        assertFalse(search.getBooleanExtra("default_selection", true));
        assertTrue(search.getBooleanExtra("show_all_courses", false));
        assertTrue(search.getBooleanExtra("show_category_courses", false));
        // Masking keeps only the no-animation bit, since the intent may carry other flags.
        assertEquals(Intent.FLAG_ACTIVITY_NO_ANIMATION, search.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION);
        home.findViewById(R.id.tvJoinNewCourses).performClick();
        assertFalse(next(home, JoinNewCourseActivity.class).getBooleanExtra("default_selection", true));
        home.findViewById(R.id.ivDiscuss).performClick();
        next(home, DiscussActivity.class);
        home.findViewById(R.id.ivStreak).performClick();
        next(home, StreakDetailsActivity.class);
        home.findViewById(R.id.fab).performClick();
        next(home, TimeTrackingActivity.class);
    }

    /** The bell shows the unread count; a tap opens the notifications and hides the badge. */
    @Test
    public void bellShowsCountAndTapOpensNotifications() throws Exception {
        loginAsha();
        HomeActivity home = openHome();
        TextView badge = home.findViewById(R.id.tvNotificationCount);
        // The unread count arrives after launch, so the badge text is awaited before it is
        // checked.
        await(() -> badge.getText().length() > 0);
        assertEquals("3", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        home.findViewById(R.id.rlNotification).performClick();
        next(home, NotificationActivity.class);
        // Opening the notifications hides the badge within the same click.
        assertEquals(View.GONE, badge.getVisibility());
    }

    /** More than nine unread shows "9+"; none unread shows the "1" teaser after the first launch. */
    @Test
    public void badgeCapsAtNinePlusAndTeasesOneUntilViewed() throws Exception {
        // This account's unread count exceeds nine, so the badge is capped at 9+.
        login("rahul@example.com", "rahul1234");
        TextView badge = openHome().findViewById(R.id.tvNotificationCount);
        await(() -> badge.getText().length() > 0);
        assertEquals("9+", badge.getText().toString());
        // This account has nothing unread. A launch count of 2 marks a later launch, which the
        // test expects to show the 1 teaser.
        login("team@valmerix.com", "team1234");
        context.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit().putLong("launch_count", 2).apply();
        TextView teaser = openHome().findViewById(R.id.tvNotificationCount);
        await(() -> teaser.getText().length() > 0);
        assertEquals("1", teaser.getText().toString());
        assertEquals(View.VISIBLE, teaser.getVisibility());
    }

    /** The flame is red when today's streak row has a count, black without one. */
    @Test
    public void streakFlameIsRedOnlyWithTodaysStreak() throws Exception {
        loginAsha();
        ImageView flame = openHome().findViewById(R.id.ivStreak);
        // With no streak row for today the flame uses the black drawable.
        assertEquals(R.drawable.ic_fire_black_24dp, shadowOf(flame.getDrawable()).getCreatedFromResId());
        ContentValues row = new ContentValues();
        // The date is formatted with the app's own DATE_FORMAT so it matches the key the activity
        // looks up for today.
        row.put("date", AppConstants.DATE_FORMAT.format(new Date()));
        row.put("streak_count", 2);
        row.put("duration", 700L);
        context.getContentResolver().insert(StreakContract.StreakEntry.CONTENT_URI, row);
        // A new activity is opened so the inserted row is read on that launch.
        flame = openHome().findViewById(R.id.ivStreak);
        assertEquals(R.drawable.ic_flame_red_24dp, shadowOf(flame.getDrawable()).getCreatedFromResId());
    }

    /** The "All set" screen lists the enrolled courses; a tap opens one and hides the screen. */
    @Test
    public void allSetScreenListsEnrolledCoursesAndOpensOne() throws Exception {
        loginAsha();
        HomeActivity home = openHome();
        View allSet = home.findViewById(R.id.middle_screen);
        // The All set screen appears after launch, so its visibility is awaited.
        await(() -> allSet.getVisibility() == View.VISIBLE);
        assertEquals("All set Asha!", ((TextView) home.findViewById(R.id.tvFirstName)).getText().toString());
        ListView courses = home.findViewById(R.id.lvFavoriteCourses);
        assertEquals(2, courses.getAdapter().getCount());
        // Building row 1 gives the second enrolled course, whose click starts CourseActivity with
        // courseId 102.
        courses.getAdapter().getView(1, null, courses).performClick();
        assertEquals("102", next(home, CourseActivity.class).getStringExtra("courseId"));
        // The screen hides after a delay, so 600 ms of looper time is run before checking it is
        // gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, allSet.getVisibility());
        // The flag records that the screen was shown, stored as 1.
        assertEquals(1, prefs().getInt("show_favorite_screen1", 0));
    }

    /** The pricing row and the launch-count bottom banner open the subscription screen with their source. */
    @Test
    public void pricingRowAndBottomBannerOpenSubscription() throws Exception {
        loginAsha();
        // Launch count 6 is the case where the bottom banner infinity3 is expected visible.
        context.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit().putLong("launch_count", 6).apply();
        HomeActivity home = openHome();
        home.findViewById(R.id.rlCheckPricing).performClick();
        Intent pricing = next(home, SubscriptionPaymentActivity.class);
        assertEquals("SideBar Check Pricing", pricing.getStringExtra("source"));
        // The sidebar row sends courseId 0 with its source.
        assertEquals("0", pricing.getStringExtra("courseId"));
        View banner = home.findViewById(R.id.infinity3);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        assertEquals("Home Screen Bottom Ad", next(home, SubscriptionPaymentActivity.class).getStringExtra("source"));
    }

    /** On launch 7 the top banner slides up after 1.5 s with its offer countdown. */
    @Test
    public void topBannerShowsWithItsOfferTimer() throws Exception {
        loginAsha();
        // infinity_time_long is seeded so the banner's timer has a value to show.
        prefs().edit().putString("catName", "Commerce").putLong("infinity_time_long", 7200).apply();
        context.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit().putLong("launch_count", 7).apply();
        HomeActivity home = openHome();
        // 1600 ms passes the 1.5 s delay before the top banner shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(View.VISIBLE, home.findViewById(R.id.infinity2).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvTimer2).getVisibility());
    }

    /** A purchase saves the user as subscribed and hides upsells; an expiry relabels "Upgrade". */
    @Test
    public void purchaseHidesUpsellsAndExpiryRelabels() throws Exception {
        loginAsha();
        HomeActivity home = openHome();
        // An empty intent is enough, since only the action is used here.
        broadcast("content_purchased", new Intent());
        // The stored user is reread through SessionManager to confirm the purchase was saved, not
        // just shown.
        assertTrue(new SessionManager(context).getUserData().isSubscribed());
        assertEquals(View.GONE, home.findViewById(R.id.rlCheckPricing).getVisibility());
        // Four tabs drop to three: the Infinity tab is removed once subscribed.
        assertEquals(3, ((TabLayout) home.findViewById(R.id.tabs)).getTabCount());
        broadcast("subscription_expired", new Intent());
        assertEquals("Upgrade", ((TextView) home.findViewById(R.id.tvEditProfile)).getText().toString());
    }

    /** Back on home, a level_updated rise shows one level-up dialog, at most twice a day; Profile shows the level. */
    @Test
    public void levelUpDialogShowsAtMostTwiceADay() throws Exception {
        loginAsha();
        SharedPreferences levels = context.getSharedPreferences("user_level", Context.MODE_PRIVATE);
        // commit writes at once, so 1000 acts as a marker the activity's own write can replace.
        levels.edit().putInt("user_level", 1000).commit();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent(HomeActivity.class)).setup();
        HomeActivity home = controller.get();
        // Waiting until the value leaves 1000 shows the activity has stored a level.
        await(() -> levels.getInt("user_level", 1000) != 1000);
        // Pausing and resuming stands in for returning to home, the point after which level
        // dialogs are expected.
        controller.pause().resume();
        int level = levels.getInt("user_level", 0);
        // Page 2 holds the Profile fragment, whose level view should match the stored level.
        ProfileFragment profile = (ProfileFragment) ((HomePagerAdapter) ((ViewPager) home.findViewById(R.id.pager)).getAdapter()).getFragment(2);
        assertEquals(String.valueOf(level), profile.levelView.getText().toString());
        broadcast("level_updated", new Intent().putExtra("level", level + 1));
        assertTrue(dialogText().contains("You've jumped up by 1 level."));
        // The second dialog reports 3 levels, the gap from the level read before the broadcasts,
        // not from level + 1.
        broadcast("level_updated", new Intent().putExtra("level", level + 3));
        assertTrue(dialogText().contains("Level " + (level + 3)));
        assertTrue(dialogText().contains("You've jumped up by 3 levels."));
        broadcast("level_updated", new Intent().putExtra("level", level + 4));
        // A third rise shows no new dialog: the newest dialog still names level + 3, keeping the
        // two-per-day limit.
        assertTrue(dialogText().contains("Level " + (level + 3)));
        // Receivers for both actions are counted before teardown.
        int registered = receivers("level_updated") + receivers("password_set");
        controller.pause().stop().destroy();
        // Destroying the activity must leave two fewer receivers for these actions in total.
        assertEquals(registered - 2, receivers("level_updated") + receivers("password_set"));
    }

    /** In this non-main build the coupon row offers the switch-app dialog; a stored referrer is applied. */
    @Test
    public void couponRowOffersSwitchAppAndStoredReferrerIsApplied() throws Exception {
        loginAsha();
        // The referrer code is stored before launch so it is found and applied on start.
        prefs().edit().putString("install_referrer", "WELCOME50").apply();
        HomeActivity home = openHome();
        View couponRow = home.findViewById(R.id.tvApplyCoupon);
        // The applied flag is written after launch, so the test waits for it before checking the
        // dialog.
        await(() -> prefs().getBoolean("referral_applied", false));
        assertTrue(dialogText().contains("Coupon applied: 50% off"));
        // The row is hidden once the coupon applies.
        assertEquals(View.GONE, couponRow.getVisibility());
        // performClick still fires the hidden row's listener, which shows the switch-app dialog.
        couponRow.performClick();
        assertTrue(dialogText().contains("only on the main StudyHub app"));
    }

    /** An invite token opens Discuss with the join dialog; joining offers to open the group (request 55). */
    @Test
    public void inviteTokenJoinsGroupAndOpensIt() throws Exception {
        loginAsha();
        // The token extra starts the invite flow.
        HomeActivity home = start(HomeActivity.class, intent(HomeActivity.class).putExtra("token", "inv-acc-11"));
        // The invite dialog appears after launch, so its showing is awaited.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The pager moves to page 1, Discuss, for the invite.
        assertEquals(1, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(dialogText().contains("Join group"));
        assertTrue(dialogText().contains("Accountancy 11 - Batch A"));
        Dialog invite = ShadowDialog.getLatestDialog();
        // tvPositive is the join button in the invite dialog.
        invite.findViewById(R.id.tvPositive).performClick();
        // Joining replaces the invite with a confirmation dialog, detected by the newest dialog
        // being a different object.
        await(() -> ShadowDialog.getLatestDialog() != invite);
        assertTrue(dialogText().contains("You are now a member of Accountancy 11 - Batch A."));
        ShadowDialog.getLatestDialog().findViewById(R.id.tvOpenGroup).performClick();
        // The group screen is started for a result, so it is read from the for-result queue, not
        // through next.
        ShadowActivity.IntentForResult group = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LeaderBoardGroupActivity.class.getName(), group.intent.getComponent().getClassName());
        assertEquals(55, group.requestCode);
        // String.valueOf lets the check pass whether classId is stored as a number or a string.
        assertEquals("701", String.valueOf(group.intent.getExtras().get("classId")));
        assertTrue(group.intent.getBooleanExtra("is_from_home_to_leaderboard", false));
    }
}
