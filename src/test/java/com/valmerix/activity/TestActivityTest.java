/*
 * Robolectric tests that open TestActivity with intents for course quizzes, topic practice and
 * dynamic tests, and check its screens, dialogs, preferences and server state. Helpers build each
 * intent, open the activity through the shared controller field, and wait for the main layout
 * before asserting. After every click, settle advances the main looper so posted UI work runs.
 * Server state is seeded and read back through the same RestClient calls the app makes, so an
 * assertion can compare what the screen shows with what the backend holds. Preference files seed
 * the test limits, practice progress and streak data the activity reads when created.
 */
package com.valmerix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.valmerix.AppTest;
import com.valmerix.commerce.R;
import com.valmerix.constant.AppConstants;
import com.valmerix.datamodels.AttemptQuiz;
import com.valmerix.retrofit2.RestClient;
import com.valmerix.sqlite.StreakContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest extends AppTest {
    /**
     * Latest activity controller; every open replaces it, so lifecycle calls such as
     * pause/stop/destroy always act on the most recently opened activity.
     */
    private ActivityController<TestActivity> controller;

    @Before
    public void logIn() throws Exception {
        loginAsha();
    }

    /**
     * Starts from the fixed apiKey and token, then adds the arguments two at a time as key, value;
     * a later pair overrides a default, as params("token", "tok-rahul", …) does. An odd count
     * makes pairs[i + 1] throw.
     */
    private Map<String, String> params(String... pairs) {
        Map<String, String> map = new HashMap<>();
        map.put("apiKey", "YOUR_API_KEY");
        map.put("token", "tok-asha");
        // Steps by two so i is always a key index and i + 1 its value.
        for (int i = 0; i < pairs.length; i += 2)
            map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    /** The Intent of CourseNavigator.openTest for the course's test at that position of its content list. */
    private Intent quiz(String guid, String courseId, int position) throws Exception {
        // Synchronous call with an empty lastUpdateDateTime; the course's content list is sent as
        // JSON in the docsVideosList extra. A non-success response leaves body() null, so the
        // chain throws and the test fails before any activity opens.
        String contents = new Gson().toJson(RestClient.getNewApiInterface().getAllCourseDetails(params("courseId", courseId,
                "lastUpdateDateTime", "")).execute().body().getCourseContentList());
        return new Intent(context, TestActivity.class).putExtra("quizGuid", guid).putExtra("subCourseId", "")
                .putExtra("courseId", courseId).putExtra("docsVideosList", contents).putExtra("position", position);
    }

    /**
     * The fixed name "Journal basics" is what the topic tests expect as the title.
     */
    private Intent topic(String topicId) {
        return new Intent(context, TestActivity.class).putExtra("topicId", topicId).putExtra("name", "Journal basics");
    }

    private TestActivity open(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible in one step.
        controller = Robolectric.buildActivity(TestActivity.class, intent).setup();
        return controller.get();
    }

    private TestActivity openLoaded(Intent intent) throws Exception {
        TestActivity a = open(intent);
        // The main layout turning visible marks the questions as shown; settle then lets queued
        // layout and adapter work finish before callers assert.
        await(() -> a.findViewById(R.id.rlMainLayout).getVisibility() == View.VISIBLE);
        settle();
        return a;
    }

    private void settle() {
        // Runs every main-looper task due within the next 100 ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private String text(TestActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void click(TestActivity a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    /**
     * The pager keeps neighbouring pages as children in no fixed order, so the shown page is the
     * child whose question starts with the current number. For example, current item 2 must start
     * with "3. ".
     */
    private View page(TestActivity a) {
        ViewPager pager = a.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (((TextView) child.findViewById(R.id.tvQuestion)).getText().toString().startsWith((pager.getCurrentItem() + 1) + ". "))
                return child;
        }
        // Reached when no child carries the current number, e.g. before the pager has laid out its
        // pages.
        throw new AssertionError("no page shown");
    }

    private void choose(TestActivity a, int option) {
        ((RadioGroup) page(a).findViewById(R.id.rgOptions)).getChildAt(option).performClick();
    }

    /**
     * Zero-based, so 2 is the third question.
     */
    private int currentItem(TestActivity a) {
        return ((ViewPager) a.findViewById(R.id.viewPager)).getCurrentItem();
    }

    /** The number strip's cell of a question, as its adapter draws it. */
    private TextView cell(TestActivity a, int position) {
        RecyclerView strip = a.findViewById(R.id.rvNumbers);
        RecyclerView.ViewHolder holder = strip.getAdapter().createViewHolder(strip, 0);
        strip.getAdapter().bindViewHolder(holder, position);
        return holder.itemView.findViewById(R.id.tvNumber);
    }

    private int background(TextView cell) {
        // Resource id the background drawable was inflated from; plain colour backgrounds have
        // none and are checked as ColorDrawable instead.
        return shadowOf(cell.getBackground()).getCreatedFromResId();
    }

    private Dialog dialog() {
        // May be null, or a dialog already dismissed.
        return ShadowDialog.getLatestDialog();
    }

    private String dialogText() {
        return shownText(dialog().getWindow().getDecorView());
    }

    private Button button(Dialog dialog, int which) {
        // Handles both AlertDialog classes; which is a DialogInterface.BUTTON_* constant.
        return dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
    }

    private AttemptQuiz attempt(String guid) throws Exception {
        // Starts or fetches the attempt of the given quiz in course 101 for the logged-in token.
        return RestClient.getNewApiInterface().attemptTest(params("CourseID", "101", "quizguid", guid)).execute().body();
    }

    private void saveAnswer(String questionId, String value) throws Exception {
        // Quiz id 201 and guid q-acc-1 are fixed; every answer is saved with timeTaken 1000.
        RestClient.getNewApiInterface().saveQuestionsAnswerOneTime(params("quizid", "201", "quizGuid", "q-acc-1",
                "QuestionId", questionId, "selectedValue", value, "timeTaken", "1000")).execute();
    }

    private String serverAnswer(int index) throws Exception {
        // Index is the zero-based question position in the attempt's list.
        return attempt("q-acc-1").getQuestions().get(index).getUserAnswer();
    }

    /** Attempts of quiz 201 the stand-in holds, plus one. */
    private int attemptsOfQuiz() throws Exception {
        // Tests only compare a value before and after an action, so the fixed offset cancels out
        // and they check a rise of exactly one.
        return RestClient.getNewApiInterface().getQuizResultPracticeStats(params("QuizId", "201", "CurrentScore", "0"))
                .execute().body().getTotalAttempt();
    }

    /**
     * Lifetime count goes to user_level, today's count to test_attempt_pref, stamped with today's
     * date (MM/dd/yyyy, US locale) so it is read as today's. commit() writes synchronously, so the
     * activity sees both values at create.
     */
    private void limitPrefs(int lifetime, int today) {
        context.getSharedPreferences("user_level", Context.MODE_PRIVATE).edit().putInt("test", lifetime).commit();
        context.getSharedPreferences("test_attempt_pref", Context.MODE_PRIVATE).edit().putInt("test_attempted", today)
                .putString("test_attempt_date", new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date())).commit();
    }

    /** Open a test: loader with staged messages, then the questions; no usable extras -> "something went wrong". */
    @Test
    public void openTestShowsLoaderThenQuestions() throws Exception {
        // Only create() runs here, so the loader state can be checked before the activity starts.
        controller = Robolectric.buildActivity(TestActivity.class, quiz("q-acc-1", "101", 2)).create();
        TestActivity a = controller.get();
        assertEquals("Setting up your test…", text(a, R.id.tvPlaceholder));
        assertEquals(View.VISIBLE, a.findViewById(R.id.progress_wheel).getVisibility());
        // Finishes the lifecycle that setup() would have run.
        controller.start().postCreate(null).resume().visible();
        await(() -> a.findViewById(R.id.rlMainLayout).getVisibility() == View.VISIBLE);
        settle();
        assertTrue(dialog() == null || !dialog().isShowing());
        assertEquals("Accountancy Mock Test 1", text(a, R.id.tvTitle));
        assertTrue(((TextView) page(a).findViewById(R.id.tvQuestion)).getText().toString().startsWith("1. Which account is debited"));

        // Only courseId is given, with no quizGuid, topicId or count.
        TestActivity empty = open(new Intent(context, TestActivity.class).putExtra("courseId", "101"));
        assertEquals(context.getString(R.string.something_went_wrong), text(empty, R.id.tvPlaceholder));
    }

    /** An unsubscribed user over the free tests gets the limit card; Learn more and Learn tab lead on. */
    @Test
    public void freeTestLimitShowsCard() throws Exception {
        // Five lifetime tests and five today.
        limitPrefs(5, 5);
        TestActivity a = open(quiz("q-acc-1", "101", 2));
        assertEquals(View.VISIBLE, a.findViewById(R.id.llLimit).getVisibility());
        assertEquals("Maximum test limit reached", text(a, R.id.tvLimit));
        click(a, R.id.cvLearnMore);
        // getNextStartedActivity removes the intent it returns, so the next call sees the Home
        // intent.
        Intent subscription = shadowOf(a).getNextStartedActivity();
        assertEquals(SubscriptionPaymentActivity.class.getName(), subscription.getComponent().getClassName());
        assertEquals("Test limit popup", subscription.getStringExtra("source"));
        click(a, R.id.ivGoToLearnTab);
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(0, home.getIntExtra("tab_index", -1));
    }

    /** A timed test counts down, restores earlier answers and ends at time up. */
    @Test
    public void timedTestRestoresAnswersAndEndsAtTimeUp() throws Exception {
        // Answer B for 9001 and N for 9002; the attempted count of 1/5 below shows N is not
        // counted as an answer.
        attempt("q-acc-1");
        saveAnswer("9001", "B");
        saveAnswer("9002", "N");
        int before = attemptsOfQuiz();
        openLoaded(quiz("q-acc-1", "101", 2));
        // Destroys the first activity, then runs 31 simulated minutes; the unchanged attempt count
        // shows a destroyed activity does not submit at time up.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        // Real time for background threads to deliver, then the main looper runs what they posted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, attemptsOfQuiz());
        // Reopens the same attempt so the saved answers can be restored.
        TestActivity a = openLoaded(quiz("q-acc-1", "101", 2));
        // Accepts mm:ss anywhere in the 29 or 30 minute range.
        assertTrue(text(a, R.id.tvTimer).matches("(29|30):\\d\\d"));
        assertEquals("1/5", text(a, R.id.tvAttemptedCount));
        assertEquals(1, a.countAttempted());
        // Child 1 is option B, the answer saved for the first question.
        assertTrue(((android.widget.RadioButton) ((RadioGroup) page(a).findViewById(R.id.rgOptions)).getChildAt(1)).isChecked());
        // Runs past the whole countdown, so the timer reaches time up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        assertEquals("Time up!", text(a, R.id.tvTimer));
        await(() -> {
            try {
                return attemptsOfQuiz() == before + 1;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Practise a quiz again: earlier answers graded, time taken shown, offer to resume. */
    @Test
    public void secondAttemptPractisesWithResumeOffer() throws Exception {
        // The two A answers yield one correct, hence 1/5; endOneTimeQuiz on 9003 then closes the
        // attempt.
        attempt("q-acc-1");
        saveAnswer("9001", "A");
        saveAnswer("9002", "A");
        RestClient.getNewApiInterface().endOneTimeQuiz(params("quizid", "201", "quizGuid", "q-acc-1", "QuestionId", "9003",
                "selectedValue", "N", "timeTaken", "1000")).execute();
        // Saved practice progress for q-acc-1 at question 2, which drives the resume offer.
        context.getSharedPreferences("pref_practise_test", Context.MODE_PRIVATE).edit().putString("practise_quiz_guid", "q-acc-1")
                .putInt("practise_question_no", 2).commit();
        TestActivity a = openLoaded(quiz("q-acc-1", "101", 2).putExtra("secondAttempt", true));
        assertEquals("1/5", text(a, R.id.tvCorrectCount));
        assertEquals(View.VISIBLE, a.findViewById(R.id.llTimeTaken).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.llTimeLeft).getVisibility());
        assertTrue(dialogText().contains("Do you want to pick up where you left off?"));
        button(dialog(), DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Accepting the offer jumps to saved question 2, the third page.
        assertEquals(2, currentItem(a));
    }

    /** Practise a topic: its questions under the given name, graded at once. */
    @Test
    public void topicPracticeGradesAnswers() throws Exception {
        TestActivity a = openLoaded(topic("t-journal"));
        assertEquals("Journal basics", text(a, R.id.tvTitle));
        choose(a, 1);
        assertEquals("Correct", ((TextView) page(a).findViewById(R.id.tvResult)).getText().toString());
        assertEquals("1/3", text(a, R.id.tvCorrectCount));
    }

    /** A dynamic test loads practice questions with the available count; past the free ones, the limit card. */
    @Test
    public void dynamicTestLoadsThenHitsLimit() throws Exception {
        // Asks for 10 questions; the toast below shows only 5 are available.
        Intent dynamic = new Intent(context, TestActivity.class).putExtra("count", 10).putExtra("quesLevel", 0)
                .putExtra("courseId", "101").putExtra("name", "Quick revision");
        TestActivity a = openLoaded(dynamic);
        assertEquals("Maximum questions available: 5", ShadowToast.getTextOfLatestToast());
        assertEquals("Quick revision", text(a, R.id.tvTitle));
        // Each dynamic load raises this local count; here it is 1.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("dynamic_test_count", 0));
        // Two more direct fetches raise the server's dynamic count, so the next open is refused.
        for (int i = 0; i < 2; i++)
            RestClient.getNewApiInterface().getDynamicTestQuestions(params("count", "1", "quesLevel", "0", "couId", "101")).execute();
        TestActivity limited = open(dynamic);
        await(() -> limited.findViewById(R.id.llLimit).getVisibility() == View.VISIBLE);
        assertEquals("Maximum dynamic test limit reached", text(limited, R.id.tvLimit));
    }

    /** Next and the number strip keep the answer: a timed test sends it to the server. */
    @Test
    public void answerIsSentWhenMoving() throws Exception {
        // Choosing option 1 (B) and pressing Next must save B for question index 0 on the server.
        TestActivity a = openLoaded(quiz("q-acc-1", "101", 2));
        choose(a, 1);
        click(a, R.id.ivNext);
        assertEquals(1, currentItem(a));
        await(() -> {
            try {
                return "B".equals(serverAnswer(0));
            } catch (Exception e) {
                return false;
            }
        });
        ((View) cell(a, 3).getParent()).performClick();
        settle();
        assertEquals(3, currentItem(a));
        // Jumping does not change the attempted count: still only the first question.
        assertEquals("1/5", text(a, R.id.tvAttemptedCount));
    }

    /** The number strip colours answered, marked, unanswered, current, unopened, correct and wrong. */
    @Test
    public void numberStripColoursByState() throws Exception {
        // Sequence: answer question 0, mark question 1 for review, pass question 2 unanswered,
        // stop on question 3; question 4 is never opened.
        TestActivity a = openLoaded(quiz("q-acc-1", "101", 2));
        choose(a, 1);
        click(a, R.id.ivNext);
        ((android.widget.CheckBox) page(a).findViewById(R.id.cbMarkReview)).setChecked(true);
        click(a, R.id.ivNext);
        click(a, R.id.ivNext);
        assertEquals(R.drawable.button_rounded_corner_blue_5dp, background(cell(a, 0)));
        assertEquals(R.drawable.ic_grey_marked, background(cell(a, 1)));
        assertEquals(context.getColor(R.color.grey_very_light), ((android.graphics.drawable.ColorDrawable) cell(a, 2).getBackground()).getColor());
        assertEquals(R.drawable.button_rounded_corner_blue_border_1dp, background(cell(a, 3)));
        assertEquals(R.drawable.border_light_grey, background(cell(a, 4)));

        // Practice sequence: option 1 is right for the first question and wrong for the second,
        // giving the green and red cells.
        TestActivity practice = openLoaded(topic("t-journal"));
        choose(practice, 1);
        click(practice, R.id.ivNext);
        choose(practice, 1);
        click(practice, R.id.ivNext);
        assertEquals(R.drawable.green_border, background(cell(practice, 0)));
        assertEquals(R.drawable.button_rounded_corner_red, background(cell(practice, 1)));
    }

    /** Submitting a timed test shows the counts; SUBMIT ends it on the server, tells the course and closes. */
    @Test
    public void submitTimedTestEndsIt() throws Exception {
        List<Intent> told = new ArrayList<>();
        // Records each test_attempted broadcast; exactly one is expected after submitting.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                told.add(intent);
            }
        }, new IntentFilter("test_attempted"));
        int before = attemptsOfQuiz();
        TestActivity a = openLoaded(quiz("q-acc-1", "101", 2));
        choose(a, 1);
        click(a, R.id.ivNext);
        click(a, R.id.ivSubmit);
        Dialog confirm = dialog();
        // Counts are zero-padded to two digits: 1 attempted and 4 unattempted of 5.
        assertEquals("01", ((TextView) confirm.findViewById(R.id.tvAttemptedCount)).getText().toString());
        assertEquals("04", ((TextView) confirm.findViewById(R.id.tvUnAttemptedCount)).getText().toString());
        assertEquals("00", ((TextView) confirm.findViewById(R.id.tvMarkedCount)).getText().toString());
        // Confirming ends the attempt on the server, which is then checked through the attempt
        // count and the saved answer.
        button(confirm, DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> {
            try {
                return attemptsOfQuiz() == before + 1;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("B", serverAnswer(0));
        await(a::isFinishing);
        assertEquals(1, told.size());
    }

    /** The practice summary shows counts, accuracy and the rank the stand-in computes. */
    @Test
    public void practiceSummaryShowsRank() throws Exception {
        // Second attempt is practice mode: choosing B grades at once, so 1/5 correct.
        TestActivity a = openLoaded(quiz("q-acc-1", "101", 2).putExtra("secondAttempt", true));
        choose(a, 1);
        assertEquals("1/5", text(a, R.id.tvCorrectCount));
        click(a, R.id.ivSubmit);
        await(() -> dialog() != null && dialog().findViewById(R.id.tvRank) != null);
        Dialog summary = dialog();
        // Accuracy is correct over attempted, 1 of 1 gives 100%, while the rank and percentile
        // come from the server.
        assertEquals("4/4", ((TextView) summary.findViewById(R.id.tvRank)).getText().toString());
        assertEquals("25.00", ((TextView) summary.findViewById(R.id.tvPercentile)).getText().toString());
        assertEquals("01", ((TextView) summary.findViewById(R.id.tvCorrectCount)).getText().toString());
        assertEquals("04", ((TextView) summary.findViewById(R.id.tvUnattemptedCount)).getText().toString());
        assertEquals("100%", ((TextView) summary.findViewById(R.id.tvAccuracy)).getText().toString());
        summary.findViewById(R.id.btnFinish).performClick();
        assertTrue(a.isFinishing());

        // A wrong answer's -0.5 ranks below another user's 0.
        RestClient.getNewApiInterface().attemptTest(params("token", "tok-rahul", "CourseID", "101", "quizguid", "q-acc-1")).execute();
        RestClient.getNewApiInterface().endOneTimeQuiz(params("token", "tok-rahul", "quizid", "201", "quizGuid", "q-acc-1",
                "QuestionId", "9003", "selectedValue", "N", "timeTaken", "1000")).execute();
        TestActivity b = openLoaded(quiz("q-acc-1", "101", 2).putExtra("secondAttempt", true));
        choose(b, 0);
        click(b, R.id.ivSubmit);
        // Waits for a summary other than the first one, which is still the object in summary.
        await(() -> dialog() != summary && dialog().findViewById(R.id.tvRank) != null);
        assertEquals("5/5", ((TextView) dialog().findViewById(R.id.tvRank)).getText().toString());
    }

    /** Reset reloads a practice test from the first question. */
    @Test
    public void resetReloadsFromFirstQuestion() throws Exception {
        // Answers and moves on before resetting, so the reset has progress to clear.
        TestActivity a = openLoaded(topic("t-journal"));
        choose(a, 1);
        click(a, R.id.ivNext);
        click(a, R.id.tvResetTest);
        await(() -> a.findViewById(R.id.rlMainLayout).getVisibility() == View.VISIBLE && text(a, R.id.tvCorrectCount).equals("0/3"));
        settle();
        assertEquals(0, currentItem(a));
        // -1 means no option is checked, and the correct count is back to 0/3.
        assertEquals(-1, ((RadioGroup) page(a).findViewById(R.id.rgOptions)).getCheckedRadioButtonId());
    }

    /** Reset keeps one section tab a section, each still jumping to its section's first question. */
    @Test
    public void resetKeepsOneTabPerSection() throws Exception {
        // Course 106's quiz has two sections; after a reset, selecting the second tab must jump to
        // its first question, item 2.
        TestActivity a = openLoaded(quiz("q-jee-1", "106", 1).putExtra("secondAttempt", true));
        click(a, R.id.tvResetTest);
        await(() -> a.findViewById(R.id.rlMainLayout).getVisibility() == View.VISIBLE);
        settle();
        TabLayout tabs = a.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        tabs.getTabAt(1).select();
        settle();
        assertEquals(2, currentItem(a));
    }

    /** Share sends the challenge text with the test's link. */
    @Test
    public void shareSendsTestLink() throws Exception {
        // The share intent is a chooser whose EXTRA_INTENT holds the send intent with the text.
        TestActivity a = openLoaded(quiz("q-acc-1", "101", 2));
        click(a, R.id.ivShare);
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Hey, how much can you score in this test: \"Accountancy Mock Test 1\"? http"));
        assertTrue(body, body.contains("test/201"));
    }

    /**
     * The settings popup's content is either the list itself or a group with the list first; entry
     * 2 opens the report form, which becomes the latest dialog.
     */
    private Dialog openReport(TestActivity a) {
        click(a, R.id.ivSettings);
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView list = menu instanceof ListView ? (ListView) menu : (ListView) menu.getChildAt(0);
        list.performItemClick(null, 2, 2);
        settle();
        return dialog();
    }

    /** Report a question from the menu: the stand-in accepts it and thanks. */
    @Test
    public void reportQuestionThanks() throws Exception {
        TestActivity a = openLoaded(quiz("q-acc-1", "101", 2));
        Dialog report = openReport(a);
        ((EditText) report.findViewById(R.id.etExplanation)).setText("The key should be B");
        report.findViewById(R.id.btnSubmit).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Thank you for reporting."));
    }

    /** The up-next sheet shows the previous and next items and opens the next one. */
    @Test
    public void upNextSheetOpensNextItem() throws Exception {
        // Content item at position 1 of course 104; the sheet's next list holds one item, which
        // opens position 2 and closes this activity.
        TestActivity a = openLoaded(quiz("q-ca-1", "104", 1));
        click(a, R.id.rlBottomBar);
        Dialog sheet = dialog();
        assertTrue(dialogText().contains("Bank Reconciliation Statement"));
        ListView next = sheet.findViewById(R.id.bottomListView);
        assertEquals(1, next.getAdapter().getCount());
        next.performItemClick(null, 0, 0);
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(ContentPageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(5016, opened.getLongExtra("conId", 0));
        assertEquals(2, opened.getIntExtra("position", -1));
        assertTrue(a.isFinishing());

        // A topic practice has no previous item, so that row is hidden.
        TestActivity topic = openLoaded(topic("t-journal"));
        click(topic, R.id.rlBottomBar);
        assertEquals(View.GONE, dialog().findViewById(R.id.llPrevious).getVisibility());
    }

    /** Study time of a finished practice test adds to today's streak and completes it at 10 minutes. */
    @Test
    public void studyTimeAddsToStreak() throws Exception {
        // Seeds today's cached streak with 500 of study time.
        String today = AppConstants.DATE_FORMAT.format(new Date());
        SharedPreferences streak = context.getSharedPreferences("pref_streak_cache", Context.MODE_PRIVATE);
        streak.edit().putString("streak_date", today).putLong("streak_duration", 500).commit();
        TestActivity a = openLoaded(topic("t-journal"));
        // Moving the start back by 180000 ms adds 180 s, so 500 + 180 = 680, past 600 s (10
        // minutes), which completes today's streak.
        a.testStartTime -= 180000;
        click(a, R.id.ivSubmit);
        dialog().findViewById(R.id.btnFinish).performClick();
        // Stopping the activity is what records the time in the preferences and the streak row.
        controller.pause().stop();
        assertTrue(streak.getLong("streak_duration", 0) >= 680);
        ContentResolver resolver = context.getContentResolver();
        // Reads today's streak row by appending the date to the content URI; streak_count 1 means
        // completed.
        try (Cursor row = resolver.query(Uri.withAppendedPath(StreakContract.StreakEntry.CONTENT_URI, today),
                new String[]{"streak_count", "duration"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            assertEquals(streak.getLong("streak_duration", 0), row.getLong(1));
        }
    }

    /** Leaving a practice quiz below 80 % attempted keeps its place for the resume offer. */
    @Test
    public void leavingPracticeKeepsProgress() throws Exception {
        // Moving to question 2 without answering keeps attempted under 80%, so destroy saves the
        // guid, the position and the question list, which includes 9005.
        TestActivity a = openLoaded(quiz("q-acc-1", "101", 2).putExtra("secondAttempt", true));
        click(a, R.id.ivNext);
        click(a, R.id.ivNext);
        controller.pause().stop().destroy();
        SharedPreferences practice = context.getSharedPreferences("pref_practise_test", Context.MODE_PRIVATE);
        assertEquals("q-acc-1", practice.getString("practise_quiz_guid", ""));
        assertEquals(2, practice.getInt("practise_question_no", 0));
        assertTrue(practice.getString("practise_question_list", "").contains("9005"));
    }

    /** Daily cap: the fifth test of the day is the last; a second attempt is exempt and still counted. */
    @Test
    public void dailyCapOfFiveExemptsSecondAttempt() throws Exception {
        // With four tests today, this open is allowed and raises today's count to 5; the next
        // plain open then gets the limit card.
        limitPrefs(5, 4);
        openLoaded(quiz("q-acc-1", "101", 2));
        SharedPreferences today = context.getSharedPreferences("test_attempt_pref", Context.MODE_PRIVATE);
        assertEquals(5, today.getInt("test_attempted", 0));
        TestActivity capped = open(quiz("q-acc-1", "101", 2));
        assertEquals(View.VISIBLE, capped.findViewById(R.id.llLimit).getVisibility());
        assertEquals(View.GONE, capped.findViewById(R.id.rlMainLayout).getVisibility());
        // A second attempt loads despite the cap yet still raises the count, to 6.
        openLoaded(quiz("q-acc-1", "101", 2).putExtra("secondAttempt", true));
        assertEquals(6, today.getInt("test_attempted", 0));
    }

    /** Submit warning: over a quarter unattempted with time left warns with the counts; otherwise the plain question. */
    @Test
    public void submitWarnsWhenOverQuarterUnattempted() throws Exception {
        // Nothing answered: 5 of 5 questions unattempted with about 29 minutes left triggers the
        // warning.
        TestActivity a = openLoaded(quiz("q-acc-1", "101", 2));
        click(a, R.id.ivSubmit);
        assertTrue(dialogText(), dialogText().contains("Are you sure you want to submit? You still have 5 questions and 29 minutes left!"));
        button(dialog(), DialogInterface.BUTTON_NEGATIVE).performClick();
        // Four answers leave 1 of 5 unattempted, 20%, which is not over a quarter, so the plain
        // question is shown.
        saveAnswer("9001", "B");
        saveAnswer("9002", "A");
        saveAnswer("9003", "7000");
        saveAnswer("9004", "12.5");
        TestActivity b = openLoaded(quiz("q-acc-1", "101", 2));
        click(b, R.id.ivSubmit);
        assertTrue(dialogText(), dialogText().contains(context.getString(R.string.warning_submit_test)));
        assertEquals("04", ((TextView) dialog().findViewById(R.id.tvAttemptedCount)).getText().toString());
    }

    /** Report: an empty explanation is refused and the form stays open. */
    @Test
    public void emptyReportIsRefused() throws Exception {
        TestActivity a = openLoaded(quiz("q-acc-1", "101", 2));
        Dialog report = openReport(a);
        ((EditText) report.findViewById(R.id.etExplanation)).setText("   ");
        report.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please give some explanation", ShadowToast.getTextOfLatestToast());
        assertTrue(report.isShowing());
    }

    /** No questions: the message with a working Retry. */
    @Test
    public void noQuestionsOffersRetry() throws Exception {
        // Topic t-none has no questions; Retry shows the loader text, then the message again.
        TestActivity a = open(topic("t-none"));
        await(() -> text(a, R.id.tvPlaceholder).equals("No questions found"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvRetry).getVisibility());
        assertEquals("Retry", text(a, R.id.tvRetry));
        a.findViewById(R.id.tvRetry).performClick();
        assertEquals("Setting up your test…", text(a, R.id.tvPlaceholder));
        await(() -> text(a, R.id.tvPlaceholder).equals("No questions found"));
    }

    /** No connection: the no-internet view; Try again loads once the server answers, for a quiz and a dynamic test. */
    @Test
    public void noConnectionOffersTryAgain() throws Exception {
        // Built before stopping the server, because quiz() itself fetches course details.
        Intent intent = quiz("q-acc-1", "101", 2);
        // Keeping the port lets the restarted server answer at the same base URL.
        int port = backend.port();
        backend.stop();
        TestActivity a = open(intent);
        await(() -> a.findViewById(R.id.llNoInternet).getVisibility() == View.VISIBLE);
        // Ten more simulated seconds must not open any dialog over the no-internet view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(dialog() == null || !dialog().isShowing());
        backend = BackendServer.start(port);
        a.findViewById(R.id.tvTryAgain).performClick();
        await(() -> a.findViewById(R.id.rlMainLayout).getVisibility() == View.VISIBLE);

        backend.stop();
        TestActivity dynamic = open(new Intent(context, TestActivity.class).putExtra("count", 5).putExtra("quesLevel", 0)
                .putExtra("courseId", "101"));
        await(() -> dynamic.findViewById(R.id.llNoInternet).getVisibility() == View.VISIBLE);
        backend = BackendServer.start(port);
        dynamic.findViewById(R.id.tvTryAgain).performClick();
        await(() -> dynamic.findViewById(R.id.rlMainLayout).getVisibility() == View.VISIBLE);
    }
}
