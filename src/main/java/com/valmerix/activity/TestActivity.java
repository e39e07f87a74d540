package com.valmerix.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.valmerix.adapter.QuestionPagerAdapter;
import com.valmerix.adapter.UpNextAdapter;
import com.valmerix.commerce.R;
import com.valmerix.commondialog.CommonDialog;
import com.valmerix.commondialog.SimpleDialog;
import com.valmerix.constant.AppConstants;
import com.valmerix.customViews.LoadingDialog;
import com.valmerix.databinding.DialogPractiseResultBinding;
import com.valmerix.databinding.DialogReportQuestionBinding;
import com.valmerix.datamodels.AttemptQuiz;
import com.valmerix.datamodels.Question;
import com.valmerix.datamodels.QuizResultPractiseStats;
import com.valmerix.datamodels.StatusMessage;
import com.valmerix.datamodels.contentPage.ContentPageList;
import com.valmerix.retrofit2.APIError;
import com.valmerix.retrofit2.CommonParams;
import com.valmerix.retrofit2.ResponseResolver;
import com.valmerix.retrofit2.RestClient;
import com.valmerix.util.AppLogger;
import com.valmerix.util.AppUtils;
import com.valmerix.util.BottomSheetListView;
import com.valmerix.util.CourseNavigator;
import com.valmerix.util.CustomTypefaceSpan;
import com.valmerix.util.DimensUtils;
import com.valmerix.util.ExpandableHeightGridView;
import com.valmerix.util.ProgressWheel;
import com.valmerix.util.SessionManager;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * One onClick switch keyed on view id serves every button that onCreate registers with this
 * activity: toolbar actions, next/previous, the options panel, the placeholder retry, reset, share
 * and the up-next bottom bar.
 */
public class TestActivity extends BaseActivity implements View.OnClickListener {

    static final String TAG = TestActivity.class.getSimpleName();

    /**
     * Position of this test inside contentPages, or -1 when the intent carries no position. It
     * selects the previous and up-next items, and endTest checks it against the last index to
     * decide between finishing and opening the up-next sheet.
     */
    int contentPosition;
    /**
     * Number of questions asked for in a dynamic test. The intent default of -1 marks a screen
     * that is not a dynamic test; onCreate, reset, retry and the result dialog title all test for
     * it.
     */
    private int questionCount;
    private int questionLevel;
    private LinearLayout limitLayout;
    private QuestionPagerAdapter questionAdapter;
    private BottomSheetDialog bottomSheetDialog;
    /**
     * Course content sequence decoded from the docsVideosList JSON extra, defaulting to an empty
     * list. It stays null when the intent has no extras at all.
     */
    ArrayList<ContentPageList> contentPages;
    private NumberGridAdapter gridAdapter;
    /**
     * Kept in a field so that onPageSelected can detach the current listener while it selects a
     * tab itself, and setupSectionTabs can remove the old listener before installing a new one.
     */
    private TabLayout.OnTabSelectedListener sectionTabListener;
    private TextView otherOptionsText;
    /**
     * Set once in onCreate from the night-mode bits of the configuration. Only the colours of
     * state-9 numbers in the strip and grid depend on it.
     */
    private boolean isDarkTheme = false;
    private RelativeLayout placeholderLayout;
    private RelativeLayout bottomBarLayout;
    private TextView retryText;
    private TextView tryAgainText;
    private Typeface latoBlackTypeface;
    private Typeface latoRegularTypeface;
    private Typeface latoBoldTypeface;
    private ExpandableHeightGridView numberGrid;
    private ProgressWheel progressWheel;
    private TextView attemptedCountText;
    private TextView timerText;
    private RelativeLayout mainLayout;
    private LinearLayout attemptedLayout;
    private SharedPreferences userPrefs;
    private TextView placeholderText;
    private ViewPager questionPager;
    private LinearLayout correctLayout;
    private LinearLayout timeLeftLayout;
    private LinearLayout timeTakenLayout;
    private AlertDialog dialog;
    private LinearLayout correctIncorrectLayout;
    private LinearLayout noInternetLayout;
    private TextView titleText;
    private RecyclerView numbersRecycler;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Chronometer base minus elapsedRealtime, captured in onStop and added back in onStart, so the
     * count-up display resumes from the value it showed when the screen was hidden. It is 0 before
     * the first stop, which makes the first start read 0:00.
     */
    private long chronometerOffset;
    /**
     * Moment the user left the current question. Each save point subtracts questionStartTime from
     * it to get the timeTaken sent to the server.
     */
    private long questionEndTime;
    /**
     * Page last selected in the pager. Both number adapters draw this index with the highlighted
     * style, whatever its state code is.
     */
    private int currentPosition;
    private Chronometer timeTakenChronometer;
    private CardView learnMoreCard;
    private SessionManager userSession;
    private NumberListAdapter numbersAdapter;
    private TextView resetText;
    private TextView limitText;
    /**
     * Wall-clock start of the current question. The loaders set it, and a swipe reset it when it
     * starts settling. Every save point measures time on a question from this value.
     */
    private long questionStartTime;
    /**
     * Set when questions load. The result dialog subtracts it and pausedDuration from now, and
     * endTest derives testDuration from it.
     */
    long testStartTime;
    private SlidingUpPanelLayout slidingPanel;
    String quizTitle;
    /**
     * Seconds spent on a practice test, written by endTest. onStop adds it to the day's streak
     * seconds and skips values over 86400, one day.
     */
    long testDuration;
    private ArrayList<String> sectionNames;
    String quizId;
    String courseId;
    String subCourseId;
    /**
     * Total milliseconds the screen spent stopped, added in onStart. The result dialog subtracts
     * it so that only visible time counts as time taken.
     */
    private long pausedDuration;
    private TextView limitMessageText;
    private TextView shareTestText;
    private TextView correctCountText;
    private TabLayout sectionTabs;
    private String catName;
    /**
     * Wall-clock time of the last onStop. It stays 0 until the first stop, so the first onStart
     * adds no pause.
     */
    private long stopTime;
    private boolean isPractiseMode = false;
    /**
     * Milliseconds left on the countdown at its last tick. The submit dialog reads it to build its
     * warning.
     */
    private long remainingTime;
    /**
     * One list instance for the whole screen: both number adapters receive it in onCreate, and
     * each loader clears and refills it rather than replacing it, so all views keep seeing the
     * same data.
     */
    private ArrayList<Question> questions;
    private String catId;
    private ImageView openButton;
    private ImageView submitButton;
    private String testName;
    private ImageButton nextButton;
    /**
     * Countdown used only by one-time tests. cancelTimer and the submit button stop it, and
     * onFinish ends the test.
     */
    private CountDownTimer timer;
    private Handler loadingHandler;
    String quizGuid;
    /**
     * Lifetime number of successfully loaded tests, stored under "test" in the user_level
     * preferences. Five or more turns on the daily limit for free users.
     */
    private int testsAttemptedTotal;
    /**
     * Slides the swipe hint out and hides it. showSwipeRunnable schedules it five seconds after
     * showing the hint.
     */
    private final Runnable hideSwipeRunnable = new Runnable() {
        @Override
        public void run() {
            swipeText.startAnimation(AnimationUtils.loadAnimation(TestActivity.this, R.anim.anim_slide_out_right));
            swipeText.setVisibility(View.GONE);
        }
    };
    /**
     * Tests started today, stored as test_attempted beside test_attempt_date. onCreate refuses a
     * sixth quiz-guid test on the same day to free users past five lifetime tests.
     */
    private int testAttemptedCount;
    private SharedPreferences testAttemptPrefs;
    private boolean isSubscribed;
    int pageOffset = 2;
    private Runnable loadingMessageRunnable;
    /**
     * Posted ten seconds after questions load, unless a reset caused the load. It shows the swipe
     * hint and chains the hide runnable only while the handler exists; onDestroy clears both from
     * the handler.
     */
    private final Runnable showSwipeRunnable = new Runnable() {
        @Override
        public void run() {
            swipeText.setVisibility(View.VISIBLE);
            swipeText.startAnimation(AnimationUtils.loadAnimation(TestActivity.this, R.anim.anim_slide_in_left));
            if (handler != null) {
                handler.postDelayed(hideSwipeRunnable, 5000);
            }
        }
    };
    private Handler handler;
    private Runnable settingUpRunnable;
    /**
     * isReset is set by the reset action so later reloads skip the swipe hint. isSecondAttempt
     * comes from the intent and turns a quiz-guid test into a practice session.
     */
    private boolean isReset = false, isSecondAttempt;
    private SharedPreferences userLevelPrefs;
    private TextView swipeText;
    private String topicId;
    /**
     * Stores one unfinished practice quiz: its guid, question index and question list as JSON.
     * onDestroy writes or clears it, and startTest offers to resume from it.
     */
    private SharedPreferences practisePrefs;
    private AppEventsLogger appEventsLogger;

    /**
     * Shows the practice result summary. It first applies the same state change as
     * saveCurrentAnswer to the question on screen, without any server call, so the counts include
     * that question's latest answer. Empty rank and percentile strings hide those two rows;
     * fetchResultStats fills them in.
     */
    private void showResultDialog(int position,String rank,String percentile) {
        // Elapsed time excluding time spent stopped. Example: started at 10:00:00, shown at
        // 10:12:30 after a 2-minute pause gives 630000 ms, displayed below as 10m 30s.
        long timeTakenInMillis = System.currentTimeMillis() - testStartTime - pausedDuration;
        Question question = questions.get(position);
        // A non-empty answer moves an unanswered or unopened question to answered. In practice it
        // is graded instead: a case-insensitive match gives state 5 with the question's marks as
        // score, a mismatch gives 55 with minus the negative marks. A marked unanswered question
        // becomes marked answered.
        if (!question.getAnswerString().isEmpty()) {
            if (question.getState() == 9 || question.getState() == 99999) {
                if (!isPractiseMode) {
                    question.setState(99);
                } else {
                    if (!TextUtils.isEmpty(question.getAnswer()) && !TextUtils.isEmpty(question.getAnswerString()) && !question.getAnswerString().equalsIgnoreCase("N")) {
                        if (question.getAnswer().equalsIgnoreCase(question.getAnswerString())) {
                            question.setState(5);
                            question.setScore(Double.parseDouble(question.getMarks()));
                        } else {
                            question.setState(55);
                            question.setScore(0 - Double.parseDouble(question.getNegative()));
                        }
                    }
                }
            } else if (question.getState() == 9999) {
                question.setState(999);
            }
        } else {
            // A cleared answer moves answered or unopened back to unanswered, and marked answered
            // back to marked unanswered. A question already graded 5 or 55 keeps its state here.
            if (question.getState() == 99 || question.getState() == 99999) {
                question.setState(9);
            } else if (question.getState() == 999) {
                question.setState(9999);
            }
        }
        questions.set(position, question);
        DialogPractiseResultBinding binding = DialogPractiseResultBinding.inflate(getLayoutInflater());
        // Integer percentage of attempted questions that are correct. Example: 7 correct of 9
        // attempted gives 700 / 9 = 77. With nothing attempted it shows 0.
        long accuracy = countAttempted() != 0 ? countCorrect() * 100 / countAttempted() : 0;
        // Integer percentage of all counted questions that are correct. The attempted and
        // unattempted counts together cover all seven state codes. Example: 7 correct, 9 attempted
        // and 6 unattempted gives 700 / 15 = 46, which falls in the 20-49 message tier.
        long score = countCorrect() * 100 / (countUnattempted() + countAttempted());
        String userName = "";
        try {
            // Only the first word of the session user name is used in the greeting. If reading or
            // splitting it throws, the greeting carries an empty name.
            userName = userSession.getUserName().split(" ")[0];
        } catch (Exception e) {
            e.printStackTrace();
        }

            binding.tvCorrectCount.setText(String.format("%02d", countCorrect()));
            binding.tvIncorrectCount.setText(String.format("%02d", countIncorrect()));
            binding.tvUnattemptedCount.setText(String.format("%02d", countUnattempted()));
            if (!TextUtils.isEmpty(rank) && !TextUtils.isEmpty(percentile) ){
                // The rank arrives as "rank/total" from fetchResultStats. Everything after the
                // slash is drawn in the regular typeface, so "12/340" shows 12 in the layout's
                // font and 340 in regular.
                SpannableString ss = new SpannableString(rank);
                ss.setSpan(new CustomTypefaceSpan("", latoRegularTypeface), rank.indexOf("/") + 1, rank.length(), 0);
                binding.tvRank.setText(ss);
                binding.tvPercentile.setText(percentile);
                binding.rankLayout.setVisibility(View.VISIBLE);
                binding.percentileLayout.setVisibility(View.VISIBLE);
            }else{
                binding.rankLayout.setVisibility(View.GONE);
                binding.percentileLayout.setVisibility(View.GONE);
            }
        int unansweredQuestions = countUnattempted();
        // Share of unanswered questions, computed in floating point. Example: 6 unanswered of 15
        // gives 40.0, below 50, so the score tiers decide the message.
        double unansweredPercentage = unansweredQuestions * 100 / (double) (countAttempted() + unansweredQuestions);
        binding.tvAccuracy.setText(String.format("%d%%", accuracy));
        // With under half the questions unanswered, the message follows score thresholds of 90,
        // 70, 50 and 20. With half or more unanswered, the same prompt to attempt more questions
        // is shown whatever the score.
        if (unansweredPercentage < 50) {
            if (score >= 90) {
                binding.tvHeading.setText("Brilliant attempt, " + userName);
                binding.tvMessage.setText("Keep up the good work and no goal is too big for you!");
            } else if (score >= 70) {
                binding.tvHeading.setText("Good work, " + userName);
                binding.tvMessage.setText("Just a little away from perfection. We're sure you will get it next time!");
            } else if (score >= 50) {
                binding.tvHeading.setText("Not a bad attempt " + userName);
                binding.tvMessage.setText("But you can definitely do better, you have it in you to shine brighter, never forget that and YOU will reach perfection!");
            } else if (score >= 20) {
                binding.tvHeading.setText(userName + ", trying makes you perfect!");
                binding.tvMessage.setText("And people who keep on trying, never fail! Just come back at this again after learning a bit more!");
            } else {
                binding.tvHeading.setText("Hey " + userName + "!");
                binding.tvMessage.setText(AppUtils.fromHtml("<b>Don't worry about this!</b> Probably try this again with a bit more revision and you will do well, we're sure!"));
            }
        } else {
            binding.tvHeading.setText("Hey " + userName + "!");
            binding.tvMessage.setText(AppUtils.fromHtml("<b>Attempt more questions</b> to improve your score - the more you attempt, the better you get!"));
        }
        // Time format by size: under a minute "Ns", under an hour "Mm Ss", otherwise "Hh Mm Ss".
        // Example: 3725000 ms gives 1 hour, 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds, shown
        // as 1h 2m 5s.
        if (timeTakenInMillis < 60000) {
            binding.tvTimeTaken.setText(String.format("%ds",
                    TimeUnit.MILLISECONDS.toSeconds(timeTakenInMillis)));
        } else if (timeTakenInMillis < 3600000) {
            binding.tvTimeTaken.setText(String.format("%dm %ds",
                    TimeUnit.MILLISECONDS.toMinutes(timeTakenInMillis),
                    TimeUnit.MILLISECONDS.toSeconds(timeTakenInMillis) - TimeUnit.MINUTES.toSeconds(
                            TimeUnit.MILLISECONDS.toMinutes(timeTakenInMillis))));
        } else if (timeTakenInMillis >= 3600000) {
            binding.tvTimeTaken.setText(String.format("%dh %dm %ds",
                    TimeUnit.MILLISECONDS.toHours(timeTakenInMillis),
                    TimeUnit.MILLISECONDS.toMinutes(timeTakenInMillis) - TimeUnit.HOURS.toMinutes(
                            TimeUnit.MILLISECONDS.toHours(timeTakenInMillis)),
                    TimeUnit.MILLISECONDS.toSeconds(timeTakenInMillis) - TimeUnit.MINUTES.toSeconds(
                            TimeUnit.MILLISECONDS.toMinutes(timeTakenInMillis))));
        }
        // A questionCount other than -1 means this session is a dynamic test and gets its own
        // summary title.
        binding.tvSummaryTitle.setText(questionCount != -1 ? "Dynamic Test session summary"
                : getString(R.string.practise_test_instructions));

        // Not cancellable, so the user must choose finish or continue. The dialog field holds it
        // so onDestroy can dismiss it.
        dialog = new MaterialAlertDialogBuilder(this, R.style.MyRounded_MaterialComponents_MaterialAlertDialog)
                .setView(binding.getRoot()).setCancelable(false).create();

        // Finish passes a time of zero and the question on screen to endTest. In practice mode
        // endTest then either closes the screen or opens the up-next sheet.
        binding.btnFinish.setOnClickListener(view -> {
            dialog.dismiss();
            endTest(0, position, TestActivity.this.getString(R.string.loading));
        });

        // Continue tells the question adapter that the submit was abandoned before the dialog
        // closes.
        binding.btnContinue.setOnClickListener(v -> {
            TestActivity.this.questionAdapter.onSubmitCancelled();
            dialog.dismiss();
        });
        try {
            // The dialog is shown only while the window is alive; any exception from show is
            // printed and swallowed.
            if (!isFinishing() && !isDestroyed()) {
                dialog.show();
            }
        }catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * Countdown with one-second ticks. Each tick stores remainingTime and renders HH:MM:SS while
     * at least an hour is left, otherwise MM:SS. Example: 3725000 ms shows 01:02:05, and 125000 ms
     * shows 02:05. onFinish ends the test with the time spent on the question on screen.
     */
    private void startTimer(int durationMillis) {
        timer = new CountDownTimer(durationMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                remainingTime = millisUntilFinished;
                String hms;
                if (millisUntilFinished / 1000 / 60 / 60 > 0) {
                    hms = String.format(Locale.ENGLISH, "%02d:%02d:%02d",
                            TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                } else {
                    hms = String.format(Locale.ENGLISH, "%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                }

                timerText.setText(hms);
            }

            @Override
            public void onFinish() {
                timerText.setText(R.string.time_up);
                // Uses the same timeTaken measurement as the manual save points, so the final
                // answer carries its time on the question.
                questionEndTime = System.currentTimeMillis();
                long timeTaken = questionEndTime - questionStartTime;
                AppLogger.log(TAG, "Timer finish End Quiz Click");
                endTest(timeTaken, questionPager.getCurrentItem(), getString(R.string.loading));
            }
        };
        timer.start();
    }

    /**
     * Clearing the field after cancel lets onDestroy and any later call run it again without
     * effect.
     */
    final void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Loads a quiz by guid. It shows the placeholder spinner, schedules the loading messages, and
     * sends course id, quiz guid and token. On success it fills questions, picks timed or practice
     * mode, builds section tabs and the pager adapter; on failure it shows a no-internet or error
     * state with retry.
     */
    private void startTest() {
        placeholderLayout.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);
        retryText.setVisibility(View.GONE);
        progressWheel.setVisibility(View.VISIBLE);
        progressWheel.startSpinning();
        placeholderText.setText(R.string.setting_up_your_test);
        // Starts the chained loading messages. The success and failure callbacks remove both
        // runnables and close the dialog either runnable may have opened.
        loadingHandler.postDelayed(loadingMessageRunnable, 4000);
        noInternetLayout.setVisibility(View.GONE);
        CommonParams params = new CommonParams.Builder()
                .add("CourseID", courseId)
                .add("quizguid", quizGuid)
                .add("token", userSession.getToken())
                .add("apiKey", "YOUR_API_KEY")
                .build();
        RestClient.getNewApiInterface().attemptTest(params.getMap())
                .enqueue(new ResponseResolver<AttemptQuiz>(this, "Test_Attempt", params.toString()) {
                    @Override
                    public void success(AttemptQuiz attemptQuizResponse) {
                        progressWheel.setVisibility(View.GONE);
                        progressWheel.stopSpinning();
                        loadingHandler.removeCallbacks(loadingMessageRunnable);
                        loadingHandler.removeCallbacks(settingUpRunnable);
                        LoadingDialog.dismiss();
                        // A missing or empty question list leads to the attempt-limit or
                        // no-questions handling in the else branch.
                        if (attemptQuizResponse.getQuestions() != null &&
                                attemptQuizResponse.getQuestions().size() != 0) {
                            // The activation broadcast is sent once; the preference flag written
                            // right after stops it on later loads.
                            if (!userPrefs.getBoolean("user_activation_attempt_test", false)) {
                                Intent intent = new Intent("user_activated");
                                intent.putExtra("option", "user_activation_attempt_test");
                                LocalBroadcastManager.getInstance(TestActivity.this).sendBroadcast(intent);
                                userPrefs.edit().putBoolean("user_activation_attempt_test", true).apply();
                            }
                            // Every successful load raises the lifetime count, reloads after a
                            // reset included, and saves it at once.
                            testsAttemptedTotal++;
                            userLevelPrefs.edit().putInt("test", testsAttemptedTotal).apply();
                            // For free users with at least five lifetime tests, each load also
                            // raises today's count. onCreate reads that count before the next
                            // quiz-guid test.
                            if (!isSubscribed) {
                                if (testsAttemptedTotal >= 5) {
                                    testAttemptedCount = testAttemptPrefs.getInt("test_attempted", 0);
                                    testAttemptedCount++;
                                    testAttemptPrefs.edit().putInt("test_attempted", testAttemptedCount).apply();
                                }
                            }
                            // Stores the content item after this one as the next to open, or
                            // clears the stored item when this test is the last. This needs at
                            // least two pages and a known position.
                            if (contentPages != null && contentPages.size() > 1 && contentPosition != -1) {
                                if (contentPosition != contentPages.size() - 1) {
                                    AppUtils.saveNextContent(TestActivity.this, contentPages.get(contentPosition + 1));
                                } else if (contentPosition == contentPages.size() - 1) {
                                    AppUtils.clearNextContent(TestActivity.this);
                                }
                            }
                            if (!isReset)
                                handler.postDelayed(showSwipeRunnable, 10000);
                            placeholderLayout.setVisibility(View.GONE);
                            mainLayout.setVisibility(View.VISIBLE);
                            // Cleared and refilled in place, because both number adapters hold
                            // this same list instance.
                            questions.clear();
                            questions.addAll(attemptQuizResponse.getQuestions());
                            // Server id of this attempt. Answer saves, sharing, stats and the
                            // submit path all use it, and an empty value sends practice submits
                            // straight to the result dialog.
                            quizId = String.valueOf(attemptQuizResponse.getId());
                            quizTitle = attemptQuizResponse.getTitle();
                            titleText.setText(quizTitle);
                            // Counts answers the server already holds for this attempt. An empty
                            // answer or "N" counts as unanswered. Example: 3 of 20 answered shows
                            // 3/20.
                            int attemptedQues = 0;
                            for (Question question : questions) {
                                if (!TextUtils.isEmpty(question.getUserAnswer()) && !question.getUserAnswer().equalsIgnoreCase("N")) {
                                    attemptedQues++;
                                }
                            }
                            attemptedCountText.setText(attemptedQues + "/" + questions.size());
                            questionStartTime = System.currentTimeMillis();
                            testStartTime = System.currentTimeMillis();
                            // A second attempt runs as practice: no countdown, a count-up
                            // chronometer, correct counts on screen, and answers already stored on
                            // the server are graded locally.
                            if (isSecondAttempt) {
                                isPractiseMode = true;
                                resetText.setVisibility(View.VISIBLE);
                                otherOptionsText.setVisibility(View.VISIBLE);
                                timeLeftLayout.setVisibility(View.GONE);
                                timeTakenLayout.setVisibility(View.VISIBLE);
                                timeTakenChronometer.start();
                                correctLayout.setVisibility(View.VISIBLE);
                                // Grading rule: a case-insensitive match of answer and user answer
                                // gives state 5 and the parsed marks. Anything else gives 55 and
                                // minus the parsed negative marks. Example: marks "2", negative
                                // "0.5" gives a score of 2.0 or -0.5.
                                for (Question question : questions) {
                                    if (!TextUtils.isEmpty(question.getAnswer()) && !TextUtils.isEmpty(question.getUserAnswer()) && !question.getUserAnswer().equalsIgnoreCase("N")) {
                                        if (question.getAnswer().equalsIgnoreCase(question.getUserAnswer())) {
                                            question.setState(5);
                                            question.setScore(Double.parseDouble(question.getMarks()));
                                        } else {
                                            question.setState(55);
                                            question.setScore(0 - Double.parseDouble(question.getNegative()));
                                        }
                                    }
                                }
                                updateCorrectCount();
                                AppUtils.trackTestStart(TestActivity.this, "Practice: " + attemptQuizResponse.getTitle());
                                // Resume is offered only when the saved guid equals this quiz and
                                // the saved index is between 1 and the last question. Index 0
                                // gives nothing to resume.
                                String prefPractiseGuid = practisePrefs.getString("practise_quiz_guid", "");
                                int prefPractisePosition = practisePrefs.getInt("practise_question_no", 0);
                                if (!TextUtils.isEmpty(prefPractiseGuid) && prefPractiseGuid.equalsIgnoreCase(quizGuid) &&
                                        prefPractisePosition > 0 && prefPractisePosition < questions.size()) {
                                    CommonDialog.getInstance(TestActivity.this).showDialog(null,
                                            "Do you want to pick up where you left off?",
                                            getString(R.string.yes), getString(R.string.no), false,

                                            new CommonDialog.CommonDialogListener() {
                                                @Override
                                                public void onNegativeClick() {
                                                }

                                                @Override
                                                public void onPositiveClick() {
                                                    Gson gson = new Gson();
                                                    // The saved list is restored only when it is
                                                    // non-empty and has as many questions as the server
                                                    // returned. It is regraded from each question's
                                                    // local answer string rather than the server's user
                                                    // answer.
                                                    ArrayList<Question> prefQuestionList = gson.fromJson(
                                                            practisePrefs.getString("practise_question_list",
                                                            gson.toJson(new ArrayList<Question>())),
                                                            new TypeToken<ArrayList<Question>>() {
                                                            }.getType());
                                                    if ((prefQuestionList.size() != 0) &&
                                                            prefQuestionList.size() == questions.size()) {
                                                        questions.clear();
                                                        questions.addAll(prefQuestionList);
                                                        for (Question question : questions) {
                                                            if (!TextUtils.isEmpty(question.getAnswer()) && !TextUtils.isEmpty(question.getAnswerString()) && !question.getAnswerString().equalsIgnoreCase("N")) {
                                                                if (question.getAnswer().equalsIgnoreCase(question.getAnswerString())) {
                                                                    question.setState(5);
                                                                    question.setScore(Double.parseDouble(question.getMarks()));
                                                                } else {
                                                                    question.setState(55);
                                                                    question.setScore(0 - Double.parseDouble(question.getNegative()));
                                                                }
                                                            }
                                                        }

                                                        updateCorrectCount();
                                                        updateAttemptedCount();
                                                        questionAdapter.notifyDataSetChanged();
                                                    }
                                                    // The pager jumps to the saved index even when the
                                                    // saved list was not restored.
                                                    questionPager.setCurrentItem(prefPractisePosition);
                                                }
                                            });
                                }
                            } else {
                                // Remaining seconds converted to milliseconds and rounded up
                                // before the int cast. Example: 90.5 s gives 90500 ms.
                                int remainingMillis = (int) Math.ceil(attemptQuizResponse.getRemainingSeconds() * 1000);
                                timeLeftLayout.setVisibility(View.VISIBLE);
                                correctLayout.setVisibility(View.GONE);
                                correctIncorrectLayout.setVisibility(View.GONE);
                                attemptedLayout.setVisibility(View.VISIBLE);
                                startTimer(remainingMillis);
                                // Puts server-held answers back into each question: answer types 1
                                // and 2 through markAnswer, types 3 to 5 through editTextAnswer.
                                // Each such question is set to answered so the counts and colours
                                // match.
                                for (Question question : questions) {
                                    if (!TextUtils.isEmpty(question.getUserAnswer()) &&
                                            !question.getUserAnswer().equalsIgnoreCase("N")) {
                                        switch (question.getAnswerType()) {
                                            case 1:
                                            case 2:
                                                question.markAnswer(question.getUserAnswer());
                                                break;
                                            case 3:
                                            case 4:
                                            case 5:
                                                question.editTextAnswer(question.getUserAnswer());
                                                break;
                                            default:
                                                break;
                                        }
                                        question.setState(99);
                                    }
                                }
                                AppUtils.trackTestStart(TestActivity.this, "OneTime: " + attemptQuizResponse.getTitle());
                            }
                            // Tabs are built only when the first question has a section. The
                            // LinkedHashMap keeps the first question of each section in order of
                            // appearance, so tab order follows question order.
                            if (!TextUtils.isEmpty(questions.get(0).getSection())) {
                                HashMap<String, Question> sectionFirstQuestions = new LinkedHashMap<>();
                                for (Question question : questions) {
                                    if (!TextUtils.isEmpty(question.getSection()) && !sectionFirstQuestions.containsKey(question.getSection())) {
                                        sectionFirstQuestions.put(question.getSection(), question);
                                    }
                                }
                                setupSectionTabs(sectionFirstQuestions);
                            } else {
                                sectionTabs.setVisibility(View.GONE);
                            }
                            // A new adapter is built on every load so it sees the current practice
                            // flag and quiz id.
                            questionAdapter = new QuestionPagerAdapter(TestActivity.this, questions,
                                    isPractiseMode, quizId);
                            questionAdapter.setListener(new QuestionPagerAdapter.Listener() {
                                @Override
                                public void onNext(int position) {
                                    // onNext delegates to the next button, so advancing from
                                    // inside a question follows the same save path.
                                    if (position < questions.size())
                                        nextButton.performClick();
                                }

                                @Override
                                public void onSubmit() {
                                    // In practice mode an empty quiz id goes straight to the
                                    // result dialog, while a known id first fetches rank and
                                    // percentile. One-time tests ask for confirmation.
                                    if (isPractiseMode) {
                                        if (TextUtils.isEmpty(quizId))
                                            showResultDialog(questionPager.getCurrentItem(), "","");
                                        else fetchResultStats();
                                    } else
                                        showSubmitConfirmDialog(questionPager.getCurrentItem());
                                }

                                @Override
                                public void onAnswerChanged() {
                                    updateAttemptedCount();
                                    updateCorrectCount();
                                }
                            });
                            // The calculator is enabled only when the server sends "1".
                            questionAdapter.setCalculatorEnabled(!TextUtils.isEmpty(attemptQuizResponse.getIsUseCalculator()) && attemptQuizResponse.getIsUseCalculator().equalsIgnoreCase("1"));
                            questionPager.setAdapter(questionAdapter);
                            // The number strip shares the questions list, so a refresh is enough
                            // to show the new entries.
                            numbersAdapter.notifyDataSetChanged();
                            questionPager.setCurrentItem(0);
                            appEventsLogger.logEvent("Test Attempt");
                            firebaseAnalytics.logEvent("TestScr_first_ques_view", null);
                        } else {
                            // No questions but a non-zero attempt limit with a message: a limit of
                            // five or less shows the subscription panel, a larger one shows the
                            // server's message without retry. Any other empty result shows a
                            // no-questions message with retry.
                            if (attemptQuizResponse.getAttemptLimit() != 0 &&
                                    !TextUtils.isEmpty(attemptQuizResponse.getAttemptMessage())) {
                                mainLayout.setVisibility(View.GONE);
                                if (attemptQuizResponse.getAttemptLimit() <= 5) {
                                    placeholderLayout.setVisibility(View.GONE);
                                    limitLayout.setVisibility(View.VISIBLE);
                                    limitMessageText.setText(R.string.test_limit_message);
                                    limitText.setText(R.string.maximum_test_limit_reached);
                                    learnMoreCard.setOnClickListener(v -> {
                                        AppUtils.logSubscriptionClick(TestActivity.this, "Test Screen limit popup");
                                        Bundle bundle = new Bundle();
                                        bundle.putString("catId", "0");
                                        bundle.putString("catName", "0");
                                        bundle.putString("courseId", "0");
                                        bundle.putString("source", "Test limit popup");
                                        bundle.putString("ad_text", "Maximum test attempt limit reached");

                                        Intent intent = new Intent(TestActivity.this, SubscriptionPaymentActivity.class);
                                        // The reorder flag is added only when the REORDER_TASKS
                                        // permission is granted. The subscription screen then
                                        // replaces this one, because finish follows.
                                        if (ContextCompat.checkSelfPermission(TestActivity.this, Manifest.permission.REORDER_TASKS) == PackageManager.PERMISSION_GRANTED)
                                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                        finish();
                                    });
                                } else {
                                    placeholderLayout.setVisibility(View.VISIBLE);
                                    placeholderText.setText(attemptQuizResponse.getAttemptMessage());
                                    retryText.setVisibility(View.GONE);
                                }
                            } else {
                                mainLayout.setVisibility(View.GONE);
                                placeholderLayout.setVisibility(View.VISIBLE);
                                placeholderText.setText(R.string.no_questions_found);
                                retryText.setVisibility(View.VISIBLE);
                                // The retry handler in onClick reacts only when this label equals
                                // the same retry string, so the text set here is what enables
                                // retry.
                                retryText.setText(com.payu.phonepe.R.string.retry);
                                retryText.setBackgroundColor(getResources().getColor(R.color.red));
                                retryText.setAllCaps(true);
                            }
                        }
                    }

                    @Override
                    public void failure(APIError error) {
                        AppLogger.log(TAG, "Start Quiz Failure: CourseID=" + courseId + ", quizguid=" + quizGuid);
                        progressWheel.setVisibility(View.GONE);
                        progressWheel.stopSpinning();
                        loadingHandler.removeCallbacks(loadingMessageRunnable);
                        loadingHandler.removeCallbacks(settingUpRunnable);
                        LoadingDialog.dismiss();
                        mainLayout.setVisibility(View.GONE);
                        placeholderLayout.setVisibility(View.VISIBLE);
                        // Without a connection, try again calls startTest once more. Other errors
                        // show the server message and the retry label.
                        if (error.isNoInternet()) {
                            noInternetLayout.setVisibility(View.VISIBLE);
                            tryAgainText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startTest();
                                }
                            });
                        } else {
                            placeholderText.setText(error.getMessage());
                            noInternetLayout.setVisibility(View.GONE);
                            retryText.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Loads a dynamic test built from questionCount questions at questionLevel for courseId.
     * Dynamic tests always run as practice with the count-up chronometer, and a server message
     * containing "infinity" is treated as reaching the dynamic test limit.
     */
    private void startDynamicTest() {
        placeholderLayout.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);
        retryText.setVisibility(View.GONE);
        progressWheel.setVisibility(View.VISIBLE);
        progressWheel.startSpinning();
        placeholderText.setText(R.string.setting_up_your_test);
        loadingHandler.postDelayed(loadingMessageRunnable, 4000);
        noInternetLayout.setVisibility(View.GONE);
        CommonParams params = new CommonParams.Builder().add("token", userSession.getToken())
                .add("apiKey", "YOUR_API_KEY")
                .add("count", questionCount)
                .add("quesLevel", questionLevel)
                .add("couId", courseId)
                .build();
        RestClient.getNewApiInterface().getDynamicTestQuestions(params.getMap()).enqueue(new ResponseResolver<AttemptQuiz>(this, "Test_Dynamic_Course", params.toString()) {
            @Override
            public void success(AttemptQuiz quizResults) {
                progressWheel.setVisibility(View.GONE);
                progressWheel.stopSpinning();
                loadingHandler.removeCallbacks(loadingMessageRunnable);
                loadingHandler.removeCallbacks(settingUpRunnable);
                LoadingDialog.dismiss();
                if (quizResults != null && quizResults.getQues() != null && quizResults.getQues().size() != 0) {
                    // The stored dynamic test count stops at 7. Example: a stored 7 stays 7, a
                    // stored 3 becomes 4.
                    int count = userPrefs.getInt("dynamic_test_count", 0);
                    if (count < 7)
                        count++;
                    userPrefs.edit().putInt("dynamic_test_count", count).apply();
                    if (!userPrefs.getBoolean("user_activation_dynamic_test", false)) {
                        Intent intent = new Intent("user_activated");
                        intent.putExtra("option", "user_activation_dynamic_test");
                        LocalBroadcastManager.getInstance(TestActivity.this).sendBroadcast(intent);
                        userPrefs.edit().putBoolean("user_activation_dynamic_test", true).apply();
                    }
                    if (!isReset)
                        handler.postDelayed(showSwipeRunnable, 10000);
                    placeholderLayout.setVisibility(View.GONE);
                    mainLayout.setVisibility(View.VISIBLE);
                    questions.clear();
                    questions.addAll(quizResults.getQues());
                    // The server may return fewer questions than requested. Example: asking for 25
                    // and receiving 18 shows "Maximum questions available: 18".
                    if (questions.size() < questionCount)
                        Toast.makeText(TestActivity.this, "Maximum questions available: " + questions.size(), Toast.LENGTH_LONG).show();
                    isPractiseMode = true;
                    timeLeftLayout.setVisibility(View.GONE);
                    timeTakenLayout.setVisibility(View.VISIBLE);
                    timeTakenChronometer.start();
                    correctLayout.setVisibility(View.VISIBLE);
                    titleText.setText(testName);
                    // Same local grading rule as the second-attempt path, applied to any answers
                    // the server returned.
                    for (Question question : questions) {
                        if (!TextUtils.isEmpty(question.getAnswer()) && !TextUtils.isEmpty(question.getUserAnswer()) && !question.getUserAnswer().equalsIgnoreCase("N")) {
                            if (question.getAnswer().equalsIgnoreCase(question.getUserAnswer())) {
                                question.setState(5);
                                question.setScore(Double.parseDouble(question.getMarks()));
                            } else {
                                question.setState(55);
                                question.setScore(0 - Double.parseDouble(question.getNegative()));
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(questions.get(0).getSection())) {
                        HashMap<String, Question> sectionFirstQuestions = new LinkedHashMap<>();
                        for (Question question : questions) {
                            if (!TextUtils.isEmpty(question.getSection()) && !sectionFirstQuestions.containsKey(question.getSection())) {
                                sectionFirstQuestions.put(question.getSection(), question);
                            }
                        }
                        setupSectionTabs(sectionFirstQuestions);
                    } else {
                        sectionTabs.setVisibility(View.GONE);
                    }
                    updateCorrectCount();
                    updateAttemptedCount();
                    // The adapter gets topicId where the quiz-guid path passes quizId.
                    questionAdapter = new QuestionPagerAdapter(TestActivity.this, questions,
                            isPractiseMode, topicId);
                    questionAdapter.setListener(new QuestionPagerAdapter.Listener() {
                        @Override
                        public void onAnswerChanged() {
                            updateAttemptedCount();
                            updateCorrectCount();
                        }

                        @Override
                        public void onNext(int position) {
                            if (position < questions.size())
                                nextButton.performClick();
                        }

                        @Override
                        public void onSubmit() {
                            if (isPractiseMode) {
                                if (TextUtils.isEmpty(quizId))
                                    showResultDialog(questionPager.getCurrentItem(), "","");
                                else fetchResultStats();
                            } else
                                showSubmitConfirmDialog(questionPager.getCurrentItem());
                        }
                    });
                    // The adapter is told this is a dynamic test before it is set on the pager.
                    questionAdapter.setDynamicTest(true);
                    questionStartTime = System.currentTimeMillis();
                    testStartTime = System.currentTimeMillis();
                    questionPager.setAdapter(questionAdapter);
                    firebaseAnalytics.logEvent("TestScr_first_ques_view", null);
                    appEventsLogger.logEvent("Test Attempt");
                    numbersAdapter.notifyDataSetChanged();
                    questionPager.setCurrentItem(0);
                    AppUtils.trackTestStart(TestActivity.this, testName);
                } else {
                    mainLayout.setVisibility(View.GONE);
                    placeholderLayout.setVisibility(View.VISIBLE);
                    placeholderText.setText(R.string.no_questions_found);
                    retryText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void failure(APIError error) {
                progressWheel.setVisibility(View.GONE);
                progressWheel.stopSpinning();
                loadingHandler.removeCallbacks(loadingMessageRunnable);
                loadingHandler.removeCallbacks(settingUpRunnable);
                LoadingDialog.dismiss();
                mainLayout.setVisibility(View.GONE);
                if (error.isNoInternet()) {
                    placeholderLayout.setVisibility(View.VISIBLE);
                    noInternetLayout.setVisibility(View.VISIBLE);
                    tryAgainText.setOnClickListener(v -> startDynamicTest());
                } else if (!TextUtils.isEmpty(error.getMessage()) && error.getMessage().toLowerCase().contains("infinity")) {
                    placeholderLayout.setVisibility(View.GONE);
                    limitLayout.setVisibility(View.VISIBLE);
                    limitMessageText.setText(R.string.dynamic_test_limit_message);
                    limitText.setText(R.string.maximum_dynamic_test_limit_reached);
                    learnMoreCard.setOnClickListener(v -> {
                        AppUtils.logSubscriptionClick(TestActivity.this, "Test Screen Dynamic Test limit");
                        Bundle bundle = new Bundle();
                        bundle.putString("courseId", courseId);
                        bundle.putString("catId", catId);
                        bundle.putString("catName", catName);
                        bundle.putString("source", "Dynamic Test limit reached");
                        bundle.putString("ad_text", "Maximum dynamic test attempt limit reached");

                        Intent intent = new Intent(TestActivity.this, SubscriptionPaymentActivity.class);
                        if (ContextCompat.checkSelfPermission(TestActivity.this, Manifest.permission.REORDER_TASKS) == PackageManager.PERMISSION_GRANTED)
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        firebaseAnalytics.logEvent("DynamicTestScreen_join_infinity_text", null);
                        finish();
                    });
                } else {
                    // Any other error hides the limit panel and shows the message with the retry
                    // label, which onClick uses to call startDynamicTest again.
                    placeholderLayout.setVisibility(View.VISIBLE);
                    limitLayout.setVisibility(View.GONE);
                    placeholderText.setText(error.getMessage());
                    noInternetLayout.setVisibility(View.GONE);
                    retryText.setVisibility(View.VISIBLE);
                    retryText.setText(com.payu.phonepe.R.string.retry);
                    retryText.setBackgroundColor(getResources().getColor(R.color.red));
                    retryText.setAllCaps(true);
                }
            }
        });
    }

    /**
     * Loads the questions of one topic as a practice session, with reset and other options
     * visible. The success path matches the second-attempt setup: local grading, section tabs and
     * the practice adapter. A failure always leaves the retry text visible.
     */
    private void startTopicTest() {
        placeholderLayout.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);
        retryText.setVisibility(View.GONE);
        progressWheel.setVisibility(View.VISIBLE);
        progressWheel.startSpinning();
        placeholderText.setText(R.string.setting_up_your_test);
        loadingHandler.postDelayed(loadingMessageRunnable, 4000);
        noInternetLayout.setVisibility(View.GONE);
        CommonParams params = new CommonParams.Builder()
                .add("token", userSession.getToken())
                .add("apiKey", "YOUR_API_KEY")
                .add("topicId", topicId)
                .build();
        RestClient.getNewApiInterface().attemptTopicTest(params.getMap())
                .enqueue(new ResponseResolver<AttemptQuiz>(this, "Test_Start_Topic", params.toString()) {
                    @Override
                    public void success(AttemptQuiz quizResults) {
                        progressWheel.setVisibility(View.GONE);
                        progressWheel.stopSpinning();
                        loadingHandler.removeCallbacks(loadingMessageRunnable);
                        loadingHandler.removeCallbacks(settingUpRunnable);
                        LoadingDialog.dismiss();
                        // A null response or an empty question list shows the no-questions state.
                        if (quizResults != null && quizResults.getQues() != null && quizResults.getQues().size() != 0) {
                            if (!isReset)
                                handler.postDelayed(showSwipeRunnable, 10000);
                            placeholderLayout.setVisibility(View.GONE);
                            mainLayout.setVisibility(View.VISIBLE);
                            questions.clear();
                            questions.addAll(quizResults.getQues());
                            isPractiseMode = true;
                            resetText.setVisibility(View.VISIBLE);
                            otherOptionsText.setVisibility(View.VISIBLE);
                            timeLeftLayout.setVisibility(View.GONE);
                            timeTakenLayout.setVisibility(View.VISIBLE);
                            timeTakenChronometer.start();
                            correctLayout.setVisibility(View.VISIBLE);
                            titleText.setText(testName);
                            for (Question question : questions) {
                                if (!TextUtils.isEmpty(question.getAnswer()) &&
                                        !TextUtils.isEmpty(question.getUserAnswer()) &&
                                        !question.getUserAnswer().equalsIgnoreCase("N")) {
                                    if (question.getAnswer().equalsIgnoreCase(question.getUserAnswer())) {
                                        question.setState(5);
                                        question.setScore(Double.parseDouble(question.getMarks()));
                                    } else {
                                        question.setState(55);
                                        question.setScore(0 - Double.parseDouble(question.getNegative()));
                                    }
                                }
                            }
                            if (!TextUtils.isEmpty(questions.get(0).getSection())) {
                                HashMap<String, Question> sectionFirstQuestions = new LinkedHashMap<>();
                                for (Question question : questions) {
                                    if (!TextUtils.isEmpty(question.getSection()) && !sectionFirstQuestions.containsKey(question.getSection())) {
                                        sectionFirstQuestions.put(question.getSection(), question);
                                    }
                                }
                                setupSectionTabs(sectionFirstQuestions);
                            } else {
                                sectionTabs.setVisibility(View.GONE);
                            }
                            updateCorrectCount();
                            updateAttemptedCount();
                            questionAdapter = new QuestionPagerAdapter(TestActivity.this, questions,
                                    isPractiseMode, topicId);
                            questionAdapter.setListener(new QuestionPagerAdapter.Listener() {
                                @Override
                                public void onAnswerChanged() {
                                    updateAttemptedCount();
                                    updateCorrectCount();
                                }

                                @Override
                                public void onNext(int position) {
                                    if (position < questions.size())
                                        nextButton.performClick();
                                }

                                @Override
                                public void onSubmit() {
                                    if (isPractiseMode) {
                                        if (TextUtils.isEmpty(quizId))
                                            showResultDialog(questionPager.getCurrentItem(), "","");
                                        else fetchResultStats();
                                    } else
                                        showSubmitConfirmDialog(questionPager.getCurrentItem());
                                }
                            });
                            // testStartTime is set here so the result dialog can measure total
                            // time.
                            testStartTime = System.currentTimeMillis();
                            questionPager.setAdapter(questionAdapter);
                            numbersAdapter.notifyDataSetChanged();
                            questionPager.setCurrentItem(0);
                            firebaseAnalytics.logEvent("TestScr_first_ques_view", null);
                            appEventsLogger.logEvent("Test Attempt");
                            AppUtils.trackTestStart(TestActivity.this, "TopicTest: " + quizResults.getTitle());
                        } else {
                            mainLayout.setVisibility(View.GONE);
                            placeholderLayout.setVisibility(View.VISIBLE);
                            placeholderText.setText(R.string.no_questions_found);
                            retryText.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void failure(APIError error) {
                        progressWheel.setVisibility(View.GONE);
                        progressWheel.stopSpinning();
                        loadingHandler.removeCallbacks(loadingMessageRunnable);
                        loadingHandler.removeCallbacks(settingUpRunnable);
                        LoadingDialog.dismiss();
                        mainLayout.setVisibility(View.GONE);
                        placeholderLayout.setVisibility(View.VISIBLE);
                        if (error.isNoInternet()) {
                            noInternetLayout.setVisibility(View.VISIBLE);
                            tryAgainText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startTopicTest();
                                }
                            });
                        } else {
                            placeholderText.setText(error.getMessage());
                            noInternetLayout.setVisibility(View.GONE);
                            retryText.setVisibility(View.VISIBLE);
                        }
                        // The retry text is visible after both failure branches, including the
                        // no-internet one.
                        retryText.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Counts unanswered (9), marked unanswered (9999) and unopened (99999) questions. Together
     * with countAttempted it covers every state code, so the two counts add up to the list size.
     */
    public int countUnattempted() {

        int unanswered = 0;
        for (Question question : questions) {
            if (question.getState() == 9 || question.getState() == 99999 || question.getState() == 9999) {
                unanswered++;
            }
        }
        return unanswered;
    }

    /**
     * Shows "attempted/total", for example 4/20. It is recomputed from states on each call.
     */
    private void updateAttemptedCount() {
        attemptedCountText.setText(countAttempted() + "/" + questions.size());
    }

    /**
     * Shows "correct/total" from state-5 questions.
     */
    private void updateCorrectCount() {
        correctCountText.setText(countCorrect() + "/" + questions.size());
    }

    /**
     * Hides the soft keyboard of whichever view has focus. Nothing happens when no view has focus.
     */
    public void hideKeyboard() {
        if (this.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    // Question states: 9 unanswered, 99 answered, 999 marked and answered, 9999 marked and unanswered,
    // 99999 not yet opened, 5 correct and 55 incorrect (practice mode)
    public void saveCurrentAnswer(long timeTaken, int position) {
        // Returns quietly before any list exists. The position must still be a valid index,
        // because get is called directly.
        if (questions == null) return;
        Question question = questions.get(position);
        String answerString = "N";

        // Same transitions as in showResultDialog. The server only ever sees one-time tests, which
        // never grade locally.
        if (!question.getAnswerString().isEmpty()) {
            if (question.getState() == 9 || question.getState() == 99999) {
                if (!isPractiseMode) {
                    question.setState(99);
                } else {
                    if (!TextUtils.isEmpty(question.getAnswer()) && !TextUtils.isEmpty(question.getAnswerString()) && !question.getAnswerString().equalsIgnoreCase("N")) {
                        if (question.getAnswer().equalsIgnoreCase(question.getAnswerString())) {
                            question.setState(5);
                            question.setScore(Double.parseDouble(question.getMarks()));
                        } else {
                            question.setState(55);
                            question.setScore(0 - Double.parseDouble(question.getNegative()));
                        }
                    }
                }
            } else if (question.getState() == 9999) {
                question.setState(999);
            }
        } else {
            if (question.getState() == 99 || question.getState() == 99999) {
                question.setState(9);
            } else if (question.getState() == 999) {
                question.setState(9999);
            }
        }

        // An empty answer string is sent as "N", the same value the loaders treat as unanswered.
        answerString = question.getAnswerString();
        questions.set(position, question);
        answerString = answerString.isEmpty() ? "N" : answerString;

        // Only one-time tests save to the server, through a client built with the argument 15.
        // Success is ignored and failure is only logged, so the user is never told that a save
        // failed.
        if (!isPractiseMode) {
            CommonParams params = new CommonParams.Builder()
                    .add("quizid", quizId)
                    .add("quizGuid", quizGuid)
                    .add("QuestionId", question.getId())
                    .add("selectedValue", answerString)
                    .add("token", userSession.getToken())
                    .add("apiKey", "YOUR_API_KEY")
                    .add("timeTaken", timeTaken)
                    .build();
            // Times over 300000 ms, five minutes, are logged before the save is sent.
            if (timeTaken > 300000) {
                AppLogger.log(TAG, "Submit Question Overtime: quizid=" + quizId + ", QuestionId=" + question.getId()
                        + ", timeTaken=" + timeTaken);
            }
            RestClient.getNewApiInterface(15).saveQuestionsAnswerOneTime(params.getMap())
                    .enqueue(new ResponseResolver<StatusMessage>(this,
                            "Test_OneTime_SaveQuestionsAnswer", params.toString()) {
                        @Override
                        public void success(StatusMessage statusResponse) {
                        }

                        @Override
                        public void failure(APIError error) {
                            AppLogger.log(TAG, "Save Question Failure: position=" + position + ", timeTaken=" + timeTaken);
                        }
                    });
        }
    }

    /**
     * Back first collapses an open or anchored options panel. With questions loaded it acts like
     * the submit button, opening the confirm or result dialog. Before any questions load it closes
     * the screen normally.
     */
    @Override
    public void onBackPressed() {
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED || slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            if (questions == null || questions.size() == 0)
                super.onBackPressed();
            else
                submitButton.performClick();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlBottomBar:
                // The up-next sheet shows the previous content item when one exists and up to
                // three following items. Any dismissal of the sheet finishes the activity.
                View upNextView = LayoutInflater.from(this).inflate(
                        R.layout.bottom_dialog_up_next, null);

                BottomSheetListView upNextList = (BottomSheetListView) upNextView.findViewById(R.id.bottomListView);

                LinearLayout previousLayout = (LinearLayout) upNextView.findViewById(R.id.llPrevious);
                if (contentPosition > 0) {
                    previousLayout.setVisibility(View.VISIBLE);
                    TextView tvPreviousTitle = upNextView.findViewById(R.id.tvPreviousTitle);
                    TextView docsText = upNextView.findViewById(R.id.tvContentType);
                    TextView quesText = upNextView.findViewById(R.id.tvQuestionCount);
                    TextView durationText = upNextView.findViewById(R.id.tvDuration);
                    ContentPageList previousContentList = contentPages.get(contentPosition - 1);
                    tvPreviousTitle.setText(previousContentList.getTitle());
                    if (!TextUtils.isEmpty(previousContentList.getDuration())) {
                        durationText.setText(previousContentList.getDuration());
                        durationText.setVisibility(View.VISIBLE);
                    } else durationText.setVisibility(View.GONE);
                    // A content id of 0 marks a test, which shows question count and duration. Any
                    // other id is labelled a document.
                    if (previousContentList.getConId() != 0) {
                        docsText.setText(R.string.doc);
                    } else {
                        docsText.setText(R.string.test);
                        if (!TextUtils.isEmpty(previousContentList.getDuration())) {
                            durationText.setVisibility(View.VISIBLE);
                            if (previousContentList.getDuration().equals("518400"))//6*24*3600
                                durationText.setText(R.string.no_time_limit);
                            else durationText.setText(String.format("%s min", previousContentList.getDuration()));
                        } else
                            durationText.setVisibility(View.GONE);
                        if (!TextUtils.isEmpty(previousContentList.getQuestionCount())) {
                            quesText.setText(String.format("%s ques", previousContentList.getQuestionCount()));
                            quesText.setVisibility(View.VISIBLE);
                        } else
                            quesText.setVisibility(View.GONE);
                    }
                    previousLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openPreviousContent();
                        }
                    });
                } else previousLayout.setVisibility(View.GONE);
                // When this test is the last content item, no list adapter is attached, so the
                // sheet shows only the previous item and view-all.
                if (contentPosition != contentPages.size() - 1) {
                    final ArrayList<ContentPageList> upNextData = new ArrayList<>();
                    // Collects at most three following items. Example: position 4 of 6 pages
                    // collects only index 5; of 10 pages it collects 5, 6 and 7.
                    for (int i = contentPosition + 1; i < contentPosition + 4; i++) {
                        if (i < contentPages.size()) {
                            ContentPageList contentPageList = contentPages.get(i);
                            upNextData.add(contentPageList);
                        }
                    }

                    UpNextAdapter bottomDialogAdapter = new UpNextAdapter(this, upNextData);
                    bottomDialogAdapter.setOnItemActionListener(new UpNextAdapter.OnItemActionListener() {
                    });
                    upNextList.setAdapter(bottomDialogAdapter);
                    upNextList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            ContentPageList page = upNextData.get(position);
                            if (page.getConId() == 0) {
                                // A test item reopens through CourseNavigator with the whole list
                                // as JSON and its index. A document opens ContentPageActivity.
                                // Either way this screen finishes.
                                CourseNavigator.openTest(TestActivity.this, page.getQuizGuid(), "", page.getCourseId(), new Gson().toJson(contentPages), contentPages.indexOf(page));
                                finish();
                            } else {
                                overridePendingTransition(0, 0);
                                Intent intent = new Intent(TestActivity.this,
                                        ContentPageActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putLong("conId", upNextData.get(position).getConId());
                                bundle.putString("contentType", page.getContentType());
                                bundle.putString("docsVideosList", new Gson().toJson(contentPages));
                                bundle.putInt("position", contentPages.indexOf(page));
                                bundle.putString("click_src", "Test Screen Bottom List");
                                bundle.putString("click_src_name", "Test Screen");
                                intent.putExtras(bundle);
                                startActivity(intent);
                                finish();
                                AppUtils.logContentOpen(TestActivity.this,TestActivity.class.getSimpleName(),page.getContentType());
                            }
                        }
                    });
                }
                TextView viewAll = upNextView.findViewById(R.id.tvViewAll);
                // View all simply finishes the screen.
                viewAll.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Regular.ttf"));
                viewAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                bottomSheetDialog = new BottomSheetDialog(this);
                bottomSheetDialog.setCanceledOnTouchOutside(true);
                bottomSheetDialog.setContentView(upNextView);
                // Closing the sheet by any route, a tap outside included, finishes the test
                // screen.
                bottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        finish();
                    }
                });
                if (!isFinishing() && !isDestroyed()) {
                    try {
                        bottomSheetDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.tvResetTest:
                // Reset goes back to the first question, hides the panel and reloads from the same
                // source chosen in onCreate. isReset keeps the swipe hint from showing again.
                isReset = true;
                questionPager.setCurrentItem(0);
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                if (!TextUtils.isEmpty(quizGuid))
                    startTest();
                else if (!TextUtils.isEmpty(topicId))
                    startTopicTest();
                else if (questionCount != -1 && !TextUtils.isEmpty(courseId))
                    startDynamicTest();
                break;
            case R.id.tvRetry:
                // Retry acts only while the label reads the retry string set in the error
                // branches. It reloads by the same source priority as onCreate, except that the
                // dynamic case does not check courseId.
                if (retryText.getText().toString().equalsIgnoreCase(getString(com.payu.phonepe.R.string.retry))) {
                    if (!TextUtils.isEmpty(quizGuid))
                        startTest();
                    else if (!TextUtils.isEmpty(topicId))
                        startTopicTest();
                    else if (questionCount != -1)
                        startDynamicTest();
                }
                break;
            case R.id.tvShareTest:
                AppUtils.logShareClick(this, "Test Screen Share test button");
                firebaseAnalytics.logEvent("TestScr_optionScr_share_text_click", null);
                // Asks the server for a share link for this quiz id. The loading dialog closes on
                // success, and the share text quotes quizTitle. An empty URL shows a generic error
                // dialog instead.
                LoadingDialog.show(TestActivity.this, "Sharing this test...");
                CommonParams.Builder builderTest = new CommonParams.Builder();
                CommonParams paramsTest = builderTest.add("token", userSession.getToken())
                        .add("apiKey", "YOUR_API_KEY")
                        .add("Id", quizId)
                        .add("type", 3)
                        .add("userId", userSession.getUserId())
                        .add("catId", userPrefs.getString("catId", "0"))
                        .add("catName", userPrefs.getString("catName", "0"))
                        .add("linkType", 35)
                        .build();
                RestClient.getNewApiInterface().createWebUrl(paramsTest.getMap())
                        .enqueue(new ResponseResolver<StatusMessage>(this, false, true, "CreateWebUrl", paramsTest.toString()) {
                            @Override
                            public void success(StatusMessage response) {
                                LoadingDialog.dismiss();
                                if (!TextUtils.isEmpty(response.getUrl())) {
                                    String shareBody = "Hey, how much can you score in this test: \"" + quizTitle + "\"? " + response.getUrl();
                                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                    sharingIntent.setType("text/plain");
                                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                                    startActivity(Intent.createChooser(sharingIntent, "Share using"));
                                } else
                                    SimpleDialog.getInstance(TestActivity.this).showDialog(null, getString(R.string.something_went_wrong), "OK", false, new SimpleDialog.SimpleDialogCallback() {
                                        @Override
                                        public void onButtonClick() {
                                        }
                                    });
                            }

                            @Override
                            public void failure(APIError error) {
                            }
                        });
                break;
            case R.id.ivSubmit:
                firebaseAnalytics.logEvent("TestScr_test_exit", null);
                // Same routing as the adapter's onSubmit: practice goes to results, directly or
                // after fetching stats, and one-time tests go to the confirm dialog.
                if (isPractiseMode) {
                    if (TextUtils.isEmpty(quizId))
                        showResultDialog(questionPager.getCurrentItem(), "","");
                    else fetchResultStats();
                } else
                    showSubmitConfirmDialog(questionPager.getCurrentItem());
                break;
            case R.id.ivNext:
                // Saves the answer of the question being left with the time spent on it, then
                // moves on. The count refresh follows the save so it includes the new state.
                questionEndTime = System.currentTimeMillis();
                long timeTakenNext = questionEndTime - questionStartTime;
                AppLogger.log(TAG, "Next Button Submit Question");
                saveCurrentAnswer(timeTakenNext, questionPager.getCurrentItem());
                // Moving past the last page has no effect, because ViewPager keeps the index
                // within its adapter's range.
                questionPager.setCurrentItem(questionPager.getCurrentItem() + 1);
                updateAttemptedCount();
                if (isPractiseMode)
                    updateCorrectCount();
                break;
            case R.id.ivPrevious:
                // Mirrors next: the question being left is saved before moving back one page.
                questionEndTime = System.currentTimeMillis();
                long timeTakenPrevious = questionEndTime - questionStartTime;
                AppLogger.log(TAG, "Previous Button Submit Question");
                saveCurrentAnswer(timeTakenPrevious, questionPager.getCurrentItem());
                questionPager.setCurrentItem(questionPager.getCurrentItem() - 1);
                updateAttemptedCount();
                if (isPractiseMode)
                    updateCorrectCount();
                break;
            case R.id.ivOpen:
                firebaseAnalytics.logEvent("TestScr_option_btn", null);
                // Reattaching the grid adapter forces every number to be redrawn with the latest
                // states when the panel opens.
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                numberGrid.setAdapter(null);
                numberGrid.setAdapter(gridAdapter);
                numberGrid.setExpanded(true);
                break;
            // The same share-link request as the options-panel share, with a different link type
            // value.
            case R.id.ivShare:
                AppUtils.logShareClick(this, "Test Screen Top");
                LoadingDialog.show(TestActivity.this, "Sharing this test...");
                CommonParams.Builder builder = new CommonParams.Builder();
                CommonParams params = builder.add("token", userSession.getToken())
                        .add("apiKey", "YOUR_API_KEY")
                        .add("Id", quizId)
                        .add("type", 3)
                        .add("userId", userSession.getUserId())
                        .add("catId", userPrefs.getString("catId", "0"))
                        .add("catName", userPrefs.getString("catName", "0"))
                        .add("linkType", 34)
                        .build();
                RestClient.getNewApiInterface().createWebUrl(params.getMap())
                        .enqueue(new ResponseResolver<StatusMessage>(this, false, true, "CreateWebUrl", params.toString()) {
                            @Override
                            public void success(StatusMessage response) {
                                LoadingDialog.dismiss();
                                if (!TextUtils.isEmpty(response.getUrl())) {
                                    String shareBody = "Hey, how much can you score in this test: \"" + quizTitle + "\"? " + response.getUrl();
                                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                    sharingIntent.setType("text/plain");
                                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                                    startActivity(Intent.createChooser(sharingIntent, "Share using"));
                                } else
                                    SimpleDialog.getInstance(TestActivity.this).showDialog(null, getString(R.string.something_went_wrong), "OK", false, new SimpleDialog.SimpleDialogCallback() {
                                        @Override
                                        public void onButtonClick() {
                                        }
                                    });
                            }

                            @Override
                            public void failure(APIError error) {
                            }
                        });
                break;
            // Popup menu items reuse existing buttons, so submit and options follow the same paths
            // as the toolbar. Report opens the report dialog for the question on screen.
            case R.id.ivSettings:
                PopupMenu popup = new PopupMenu(this, view);
                MenuInflater menuInflater = popup.getMenuInflater();
                menuInflater.inflate(R.menu.menu_test, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_submit:
                                submitButton.performClick();
                                break;
                            case R.id.action_test_options:
                                openButton.performClick();
                                break;
                            case R.id.action_report:
                                showReportQuestionDialog();
                                break;
                        }
                        return false;
                    }
                });
                popup.show();
                break;
            case R.id.ivGoToLearnTab:
                // Opens the home screen on tab 0, reordering it to the front when permitted, and
                // closes the test.
                Intent intent = new Intent(this, HomeActivity.class);
                intent.putExtra("tab_index", 0);
                if (ContextCompat.checkSelfPermission(TestActivity.this, Manifest.permission.REORDER_TASKS) == PackageManager.PERMISSION_GRANTED)
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
                Bundle bundle = new Bundle();
                bundle.putString("Activity", TestActivity.class.getSimpleName());
                firebaseAnalytics.logEvent("MaxLimit_popup_cancel", bundle);
                break;
        }
    }

    /**
     * Order matters: preferences and session come first, then the intent extras that choose the
     * test source, then views, adapters and listeners, then the loading runnables. Only after that
     * is a loader started, because loaders use all of these.
     */
    @SuppressLint("ApplySharedPref")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this);
        setContentView(R.layout.activity_test);
        appEventsLogger=AppEventsLogger.newLogger(this);

        userLevelPrefs = getSharedPreferences("user_level", MODE_PRIVATE);
        // Lifetime test count, read before the daily-limit check further down.
        testsAttemptedTotal = userLevelPrefs.getInt("test", 0);
        userPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        testAttemptPrefs = getSharedPreferences("test_attempt_pref", MODE_PRIVATE);
        practisePrefs = getSharedPreferences("pref_practise_test", MODE_PRIVATE);
        latoBlackTypeface = Typeface.createFromAsset(getAssets(), "fonts/Lato-Black.ttf");
        latoBoldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Lato-Bold.ttf");
        latoRegularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
        userSession = new SessionManager(this);
        // Counts as subscribed only when user data exists and reports a subscription.
        isSubscribed = userSession.getUserData() != null && userSession.getUserData().isSubscribed();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        questions = new ArrayList<>();
        catId = userPrefs.getString("catId", "0");
        catName = userPrefs.getString("catName", "0");
        handler = new Handler();
        loadingHandler = new Handler();

        // Defaults decide the test source: an empty quizGuid or topicId means that source is
        // absent, and a count of -1 means no dynamic test.
        if (getIntent().getExtras() != null) {
            quizGuid = getIntent().getExtras().getString("quizGuid", "");
            courseId = getIntent().getExtras().getString("courseId", "");
            contentPosition = getIntent().getExtras().getInt("position", -1);
            questionCount = getIntent().getExtras().getInt("count", -1);
            questionLevel = getIntent().getExtras().getInt("quesLevel", 0);
            testName = getIntent().getExtras().getString("name", "");
            subCourseId = getIntent().getExtras().getString("subCourseId", "");
            Gson gson = new Gson();
            // The content list arrives as JSON. A missing extra decodes to an empty list.
            contentPages = gson.fromJson(getIntent().getExtras().getString("docsVideosList", gson.toJson(new ArrayList<ContentPageList>())),
                    new TypeToken<ArrayList<ContentPageList>>() {
                    }.getType());
            isSecondAttempt = getIntent().getExtras().getBoolean("secondAttempt", false);
            topicId = getIntent().getExtras().getString("topicId", "");
        }

        retryText = (TextView) findViewById(R.id.tvRetry);
        tryAgainText = (TextView) findViewById(R.id.tvTryAgain);
        TextView correctTitle = (TextView) findViewById(R.id.tvCorrectLabel);
        TextView attemptedTitle = (TextView) findViewById(R.id.tvAttemptedLabel);
        TextView timeTitle = (TextView) findViewById(R.id.tvTimeLabel);
        TextView startingOnTitle = (TextView) findViewById(R.id.tvStartingOnLabel);
        TextView endingOnTitle = (TextView) findViewById(R.id.tvEndingOnLabel);
        TextView markedTitle = (TextView) findViewById(R.id.tvMarkedLabel);
        TextView currentTitle = (TextView) findViewById(R.id.tvCurrentLabel);
        TextView correctCount = (TextView) findViewById(R.id.tvCorrect);
        TextView incorrectCount = (TextView) findViewById(R.id.tvIncorrect);
        sectionTabs = (TabLayout) findViewById(R.id.tabs);
        openButton = (ImageView) findViewById(R.id.ivOpen);
        submitButton = (ImageView) findViewById(R.id.ivSubmit);
        ImageView shareButton = (ImageView) findViewById(R.id.ivShare);
        ImageView ivGoToLearnTab = (ImageView) findViewById(R.id.ivGoToLearnTab);
        ImageView settingsButton = (ImageView) findViewById(R.id.ivSettings);
        nextButton = (ImageButton) findViewById(R.id.ivNext);
        timeLeftLayout = (LinearLayout) findViewById(R.id.llTimeLeft);
        timeTakenLayout = (LinearLayout) findViewById(R.id.llTimeTaken);
        correctLayout = (LinearLayout) findViewById(R.id.llCorrect);
        correctIncorrectLayout = (LinearLayout) findViewById(R.id.llCorrectInCorrect);
        noInternetLayout = (LinearLayout) findViewById(R.id.llNoInternet);
        limitLayout = (LinearLayout) findViewById(R.id.llLimit);
        LinearLayout dragView = (LinearLayout) findViewById(R.id.drag_view);
        progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        placeholderLayout = (RelativeLayout) findViewById(R.id.rlPlaceholder);
        mainLayout = (RelativeLayout) findViewById(R.id.rlMainLayout);
        attemptedLayout = (LinearLayout) findViewById(R.id.llAttempted);
        bottomBarLayout = (RelativeLayout) findViewById(R.id.rlBottomBar);
        RelativeLayout toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar);
        timerText = (TextView) findViewById(R.id.tvTimer);
        correctCountText = (TextView) findViewById(R.id.tvCorrectCount);
        limitText = (TextView) findViewById(R.id.tvLimit);
        limitMessageText = (TextView) findViewById(R.id.tvLimitMessage);
        placeholderText = (TextView) findViewById(R.id.tvPlaceholder);
        attemptedCountText = (TextView) findViewById(R.id.tvAttemptedCount);
        swipeText = (TextView) findViewById(R.id.tvSwipe);
        shareTestText = (TextView) findViewById(R.id.tvShareTest);
        titleText = (TextView) findViewById(R.id.tvTitle);
        resetText = (TextView) findViewById(R.id.tvResetTest);
        otherOptionsText = (TextView) findViewById(R.id.tvOtherOptions);
        learnMoreCard = (CardView) findViewById(R.id.cvLearnMore);
        questionPager = (ViewPager) findViewById(R.id.viewPager);
        numbersRecycler = (RecyclerView) findViewById(R.id.rvNumbers);
        numberGrid = (ExpandableHeightGridView) findViewById(R.id.gridView);
        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        timeTakenChronometer = (Chronometer) findViewById(R.id.cTimeTaken);

        // Reads the night-mode bits of the current configuration. An undefined mode counts as
        // light.
        switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_NO:
                isDarkTheme = false;
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                isDarkTheme = true;
                break;
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                isDarkTheme = false;
                break;
        }
        LinearLayoutManager numbersLayoutManager = new LinearLayoutManager(this);
        numbersLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        numbersRecycler.setLayoutManager(numbersLayoutManager);
        // Both adapters wrap the same questions list as the pager adapter built later, so a state
        // change shows in all three after a refresh.
        numbersAdapter = new NumberListAdapter(questions);
        numbersRecycler.setAdapter(numbersAdapter);
        gridAdapter = new NumberGridAdapter(questions);
        questionPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            int previousPosition;

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    // Starting a drag saves the question being left with its time and refreshes
                    // the counts. Settling restarts the timing for the question being shown.
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        questionEndTime = System.currentTimeMillis();
                        long timeTaken = questionEndTime - questionStartTime;
                        AppLogger.log(TAG, "Drag Submit Question");
                        saveCurrentAnswer(timeTaken, questionPager.getCurrentItem());
                        updateAttemptedCount();
                        if (isPractiseMode)
                            updateCorrectCount();
                        break;
                    case ViewPager.SCROLL_STATE_IDLE:
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        questionStartTime = System.currentTimeMillis();
                        break;
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Only with section tabs: when the new page lies in another section, that tab is
                // selected with the tab listener detached, so the selection neither saves an
                // answer nor jumps to the section's first question.
                if(sectionNames!=null && sectionTabs!=null) {
                    String previousSection = questions.get(previousPosition).getSection();
                    String currentSection = questions.get(position).getSection();
                    if (!previousSection.equalsIgnoreCase(currentSection)) {
                        int index = sectionNames.indexOf(currentSection);

                        TabLayout.Tab tab = sectionTabs.getTabAt(index);
                        sectionTabs.removeOnTabSelectedListener(sectionTabListener); //remove listener temporarily to avoid calling question change
                        if (tab != null) {
                            tab.select();
                        }
                        sectionTabs.addOnTabSelectedListener(sectionTabListener); //add it again
                    }
                }
                previousPosition = position;
                // Notifies the question adapter through its static hook before the strip is
                // updated.
                QuestionPagerAdapter.onPageChanged();

                currentPosition = position;
                // Opening an unopened question turns it into unanswered.
                if (questions.get(position).getState() == 99999)
                    questions.get(position).setState(9);
                numbersAdapter.notifyDataSetChanged();
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(TestActivity.this);
                linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                // Sets a new horizontal layout manager, then scrolls so the current number sits
                // third from the left. Example: page 7 scrolls to index 5; pages 0 and 1 scroll to
                // 0.
                numbersRecycler.setLayoutManager(linearLayoutManager);
                if (position >= 2)
                    numbersRecycler.scrollToPosition(position - 2);
                else
                    numbersRecycler.scrollToPosition(0);
                hideKeyboard();
            }
        });
        // Keeps one page on each side of the current one alive in the pager.
        questionPager.setOffscreenPageLimit(1);

        submitButton.setOnClickListener(this);
        openButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        retryText.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        bottomBarLayout.setOnClickListener(this);
        shareTestText.setOnClickListener(this);
        resetText.setOnClickListener(this);
        ivGoToLearnTab.setOnClickListener(this);
        settingsButton.setOnClickListener(this);

        // The panel anchors at 90% of its range. Tapping the faded area hides it fully.
        slidingPanel.setAnchorPoint(0.9f);
        slidingPanel.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }
        });

        // These two runnables chain loading messages. 4 s after a start call "Downloading
        // Questions..." is shown, and 4 s later "Setting up Interface...". The answer of the
        // start call removes both and closes the dialog.
        loadingMessageRunnable = new Runnable() {
            @Override
            public void run() {
                LoadingDialog.show(TestActivity.this, "Downloading Questions...");
                loadingHandler.postDelayed(settingUpRunnable, 4000);
            }
        };
        settingUpRunnable = new Runnable() {
            @Override
            public void run() {
                LoadingDialog.show(TestActivity.this, "Setting up Interface...");
            }
        };
        // Only quiz-guid tests are limited per day, and only for free users with at least five
        // lifetime tests on a first attempt.
        if (!TextUtils.isEmpty(quizGuid)) {
            if (testsAttemptedTotal >= 5 && !isSubscribed && !isSecondAttempt) {
                testAttemptedCount = testAttemptPrefs.getInt("test_attempted", 0);
                // Dates are compared at whole-day precision through the MM/dd/yyyy format. A
                // missing stored date defaults to today, which makes the first check a same-day
                // one.
                DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                String currentDate = dateFormat.format(calendar.getTime());
                String testAttemptDate = testAttemptPrefs.getString("test_attempt_date", currentDate);
                try {
                    Date prevDate = dateFormat.parse(testAttemptDate);
                    Date currDate = dateFormat.parse(currentDate);

                    long lastTestAttemptTime = prevDate.getTime();
                    long currentTimeStamp = currDate.getTime();
                    if (currentTimeStamp - lastTestAttemptTime < 24 * 3600 * 1000) { //the stored attempt date is today
                        // A zero difference means the stored date is today; it is written again,
                        // synchronously.
                        if (currentTimeStamp - lastTestAttemptTime == 0) {
                            testAttemptPrefs.edit().putString("test_attempt_date", currentDate).commit();
                        }
                        // With fewer than five tests started today the test loads. Example: a
                        // stored count of 5 shows the limit panel instead.
                        if (testAttemptedCount < 5)
                            startTest();
                        else {
                            mainLayout.setVisibility(View.GONE);
                            limitLayout.setVisibility(View.VISIBLE);
                            Bundle bundle = new Bundle();
                            bundle.putString("Activity",TestActivity.class.getSimpleName());
                            firebaseAnalytics.logEvent("MaxLimit_popup_view", bundle);
                            limitMessageText.setText(R.string.test_limit_message);
                            limitText.setText(R.string.maximum_test_limit_reached);
                            learnMoreCard.setOnClickListener(v -> {
                                AppUtils.logSubscriptionClick(TestActivity.this, "Test Screen limit popup");
                                Bundle learnMoreBundle = new Bundle();
                                learnMoreBundle.putString("catId", "0");
                                learnMoreBundle.putString("catName", "0");
                                learnMoreBundle.putString("courseId", "0");
                                learnMoreBundle.putString("source", "Test limit popup");
                                learnMoreBundle.putString("ad_text", "Maximum test attempt limit reached");
                                Intent intent = new Intent(TestActivity.this, SubscriptionPaymentActivity.class);
                                if (ContextCompat.checkSelfPermission(TestActivity.this, Manifest.permission.REORDER_TASKS) == PackageManager.PERMISSION_GRANTED)
                                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                intent.putExtras(learnMoreBundle);
                                startActivity(intent);
                                finish();
                                learnMoreBundle = new Bundle();
                                learnMoreBundle.putString("Activity",TestActivity.class.getSimpleName());
                                firebaseAnalytics.logEvent("MaxLimit_popup_learn_more", learnMoreBundle);
                            });
                        }
                    } else {
                        // New day: the daily counter restarts, in memory and in the stored
                        // test_attempted value, which the next successful start reads and
                        // raises to 1.
                        testAttemptedCount = 0;
                        testAttemptPrefs.edit().putString("test_attempt_date", currentDate).putInt("test_attempted", 0).apply();
                        startTest();
                    }
                } catch (Exception e) {
                    // If either date fails to parse, the test starts without the limit check.
                    e.printStackTrace();
                    startTest();
                }
            } else {
                startTest();
            }
            // Sharing and other options are shown only for quiz-guid tests.
            shareTestText.setVisibility(View.VISIBLE);
            otherOptionsText.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(topicId)) {
            startTopicTest();
        } else if (questionCount != -1 && !TextUtils.isEmpty(courseId)) {
            startDynamicTest();
        } else {
            // With no usable source in the extras, only an error message is shown and no request
            // is made.
            placeholderLayout.setVisibility(View.VISIBLE);
            placeholderText.setText(R.string.something_went_wrong);
            placeholderText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // The test timer and posted runnables stop with the screen, so none ends the test or
        // touches its views afterwards. Open dialogs are dismissed here so none outlive the
        // activity window.
        cancelTimer();
        handler.removeCallbacksAndMessages(null);
        loadingHandler.removeCallbacksAndMessages(null);
        if (dialog != null)
            dialog.dismiss();
        SimpleDialog.getInstance(TestActivity.this).dismiss();
        CommonDialog.getInstance(TestActivity.this).dismiss();
        if (bottomSheetDialog != null)
            bottomSheetDialog.dismiss();
        // Integer 80% of the question count. Example: 20 questions gives 16, and 7 questions give
        // 5.
        int eightyPercent = (int) (questions.size() * 0.80);
        // A practice quiz left with fewer answers than that stores its guid, page and full
        // question list for resume. Every other case clears the practice preferences, so at most
        // one quiz is stored.
        if (isPractiseMode && !TextUtils.isEmpty(quizGuid) && countAttempted() < eightyPercent) {
            practisePrefs.edit().putString("practise_quiz_guid", quizGuid).apply();
            practisePrefs.edit().putInt("practise_question_no", questionPager.getCurrentItem()).apply();
            practisePrefs.edit().putString("practise_question_list", new Gson().toJson(questions)).apply();
        } else
            practisePrefs.edit().clear().apply();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Adds the length of the last stop to pausedDuration. Example: a restart 90 s after onStop
        // adds 90000 ms.
        if (stopTime != 0) {
            long currentTime = System.currentTimeMillis();
            long pauseTime = currentTime - stopTime;
            pausedDuration += pauseTime;
        }
        timeTakenChronometer.start();
        // The base is set from the saved offset so the display continues. Example: stopped while
        // showing 2:00 gives an offset of -120000, so the new base shows 2:00 again.
        timeTakenChronometer.setBase(chronometerOffset + SystemClock.elapsedRealtime());
    }

    @SuppressLint("ApplySharedPref")
    @Override
    protected void onStop() {
        super.onStop();
        // Captures the stop moment and the chronometer offset that onStart uses to resume timing.
        stopTime = System.currentTimeMillis();
        chronometerOffset = timeTakenChronometer.getBase() - SystemClock.elapsedRealtime();
        timeTakenChronometer.stop();
        SharedPreferences prefs = getSharedPreferences("pref_streak_cache", Context.MODE_PRIVATE);
        long totalTestTime = prefs.getLong("streak_test_time", 0);
        // A testDuration over one day is ignored, and the return also skips the streak sync at the
        // end.
        if (testDuration > 86400) {
            return;
        } else {
            Date date = new Date(System.currentTimeMillis());
            String current_date = AppConstants.DATE_FORMAT.format(date);

            SharedPreferences.Editor editor = prefs.edit();
            String streak_date = prefs.getString("streak_date", current_date);
            long streak_duration = prefs.getLong("streak_duration", 0);
            try {
                Date prevDate = AppConstants.DATE_FORMAT.parse(streak_date);
                Calendar cal1 = Calendar.getInstance();
                cal1.setTimeInMillis(prevDate.getTime());
                Calendar cal2 = Calendar.getInstance();
                cal2.setTimeInMillis(date.getTime());
                // Same calendar day as the stored streak date: the seconds are added to the day's
                // total, the streak is updated, and either a reminder or completion follows. The
                // completion and first-open calls are skipped once their flags are set.
                if (cal2.get(Calendar.DAY_OF_MONTH) == cal1.get(Calendar.DAY_OF_MONTH) &&
                        cal2.get(Calendar.MONTH) == cal1.get(Calendar.MONTH) &&
                        cal2.get(Calendar.YEAR) == cal1.get(Calendar.YEAR)) {
                    editor.putString("streak_date", streak_date);
                    editor.putLong("streak_duration", streak_duration + testDuration);
                    editor.putLong("streak_test_time", totalTestTime + testDuration);
                    editor.commit();
                    AppUtils.updateStreak(this, streak_date, streak_duration + testDuration);
                    if ((streak_duration + testDuration) < 600) {
                        // Under 600 seconds a reminder is set for the remaining whole minutes.
                        // Example: 150 s so far gives (600 - 150) / 60 = 7 minutes.
                        AppUtils.scheduleStreakReminder(this, (int) ((600 - (streak_duration + testDuration)) / 60));
                        boolean calledFirstOpenAPI = prefs.getBoolean("streak_complete_first_open_call", false);
                        if (!calledFirstOpenAPI) {
                            AppUtils.sendStreakFirstOpen(this, prevDate);
                        }
                    } else {
                        AppUtils.onStreakCompleted(this);
                        boolean calledApi = prefs.getBoolean("streak_complete_api_call", false);
                        if (!calledApi) {
                            AppUtils.sendStreakComplete(this, prevDate);
                        }
                    }
                } else {
                    //new day: reset the stored streak data
                    AppUtils.resetStreak(this, prevDate);
                    // The new day starts with this test's seconds as its total and both completion
                    // flags cleared, so the calls can be made again today.
                    editor.putString("streak_date", current_date);
                    editor.putLong("streak_duration", testDuration);
                    editor.putBoolean("streak_complete_api_call", false);
                    editor.putBoolean("streak_complete_first_open_call", false);
                    editor.putLong("streak_test_time", testDuration);
                    editor.commit();
                    AppUtils.updateStreak(this, current_date, testDuration);
                    if (testDuration < 600) {
                        AppUtils.scheduleStreakReminder(this, (int) ((600 - testDuration) / 60));
                        AppUtils.sendStreakFirstOpen(this, date);
                    } else {
                        AppUtils.onStreakCompleted(this);
                        AppUtils.sendStreakComplete(this, date);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Sync runs after either branch, and also after a parse failure.
        AppUtils.syncStreak(this);
    }

    /**
     * Ends the session from the given question. One-time tests send that question's answer and
     * time to the end call, broadcast test_attempted and close on success; a failure only closes
     * the loading dialog. Practice sessions close or open the up-next sheet and record
     * testDuration for onStop.
     */
    public void endTest(long timeTaken, int position, String message) {
        Question question = questions.get(position);
        String answerString = question.getAnswerString();
        questions.set(position, question);
        updateAttemptedCount();
        // An empty answer is sent as "N". No state change is applied here, so the attempted count
        // reflects states from earlier saves.
        if (answerString.isEmpty())
            answerString = "N";
        if (!isPractiseMode) {
            CommonParams params = new CommonParams.Builder()
                    .add("quizid", quizId)
                    .add("quizGuid", quizGuid)
                    .add("QuestionId", question.getId())
                    .add("selectedValue", answerString)
                    .add("token", userSession.getToken())
                    .add("apiKey", "YOUR_API_KEY")
                    .add("timeTaken", timeTaken)
                    .build();
            if (timeTaken > 300000) {
                AppLogger.log(TAG, "End Test Overtime: quizid=" + quizId + ", QuestionId=" + question.getId()
                        + ", timeTaken=" + timeTaken);
            }
            LoadingDialog.show(this, message);
            RestClient.getNewApiInterface().endOneTimeQuiz(params.getMap())
                    .enqueue(new ResponseResolver<StatusMessage>(this,
                            "Test_OneTime_EndQuiz", params.toString()) {
                        @Override
                        public void success(StatusMessage statusResponse) {
                            LoadingDialog.dismiss();
                            LocalBroadcastManager.getInstance(TestActivity.this).sendBroadcast(new Intent("test_attempted"));
                            finish();
                        }

                        @Override
                        public void failure(APIError error) {
                            LoadingDialog.dismiss();
                            AppLogger.log(TAG, "End Quiz Failure: position=" + position + ", timeTaken=" + timeTaken);
                        }
                    });
        } else {
            // In practice mode the last content item closes the screen. Otherwise the bottom bar
            // opens the up-next sheet, whose dismissal also closes it.
            if (contentPosition == contentPages.size() - 1) {
                finish();
            } else {
                bottomBarLayout.performClick();
            }
            // Duration in whole seconds. Example: 754300 ms since the start gives 754.
            testDuration = (System.currentTimeMillis() - testStartTime) / 1000;
        }
    }

    /**
     * Rebuilds one tab per section from the map's keys in order. The old listener is removed
     * before tabs are added, and the new one attached last, so adding tabs triggers no save or
     * jump.
     */
    private void setupSectionTabs(HashMap<String, Question> sectionFirstQuestions) {
        sectionNames = new ArrayList<>(sectionFirstQuestions.keySet());
        sectionTabs.removeAllTabs();
        sectionTabs.removeOnTabSelectedListener(sectionTabListener);
        for (String sectionName : sectionNames) {
            TabLayout.Tab tabView = sectionTabs.newTab();
            tabView.setText(AppUtils.fromHtml(sectionName));
            sectionTabs.addTab(tabView);
        }
        sectionTabListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                questionEndTime = System.currentTimeMillis();
                long timeTaken = questionEndTime - questionStartTime;
                AppLogger.log(TAG, "Tab Change Submit Question");
                // A tab tap saves the question being left, then jumps to the first question of the
                // chosen section, found by indexOf in the shared list.
                saveCurrentAnswer(timeTaken, questionPager.getCurrentItem());
                updateAttemptedCount();
                try {
                    int position = questions.indexOf(sectionFirstQuestions.get(sectionNames.get(tab.getPosition())));
                    questionPager.setCurrentItem(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        sectionTabs.addOnTabSelectedListener(sectionTabListener);
    }

    /**
     * Confirms submission of a one-time test. It applies the ungraded state transition to the
     * question on screen, shows attempted, unattempted and marked counts, and warns when many
     * questions remain. Any exception ends in a short error toast.
     */
    private void showSubmitConfirmDialog(int position) {
        try {
            Question question = questions.get(position);
            if (!question.getAnswerString().isEmpty()) {
                if (question.getState() == 9 || question.getState() == 99999)
                    question.setState(99);
                else if (question.getState() == 9999)
                    question.setState(999);
            } else {
                if (question.getState() == 99 || question.getState() == 99999)
                    question.setState(9);
                else if (question.getState() == 999)
                    question.setState(9999);
            }
            questions.set(position, question);

            @SuppressLint("InflateParams") View view = LayoutInflater.from(this).inflate(R.layout.dialog_onetime_count, null);
            TextView tvAttemptedCount = view.findViewById(R.id.tvAttemptedCount);
            TextView tvUnAttemptedCount = view.findViewById(R.id.tvUnAttemptedCount);
            TextView tvMarkedCount = view.findViewById(R.id.tvMarkedCount);

            tvAttemptedCount.setText(String.format("%02d", countAttempted()));
            tvUnAttemptedCount.setText(String.format("%02d", countUnattempted()));
            tvMarkedCount.setText(String.format("%02d", countMarked()));
            SpannableString styledTitleText = new SpannableString("");
            int totalQuestionCount = questions.size();
            int unattemptedCount = countUnattempted();
            String warningText = "";
            // The warning appears when unattempted questions exceed a quarter of the total, using
            // integer division. Example: 40 questions give a limit of 10, so 11 unattempted warns.
            if (unattemptedCount > (totalQuestionCount / 4)) {
                //more than a quarter of the questions are unattempted
                if (remainingTime > 60000 && remainingTime < 3600000) {
                    warningText = String.format("Are you sure you want to submit? You still have " + unattemptedCount + " questions and %d minutes left!",
                            TimeUnit.MILLISECONDS.toMinutes(remainingTime));
                } else if (remainingTime > 3600000) {
                    if (TimeUnit.MILLISECONDS.toHours(remainingTime) == 1) {
                        warningText = String.format("Are you sure you want to submit? You still have " + unattemptedCount + " questions and %d hour %d minutes left!",
                                TimeUnit.MILLISECONDS.toHours(remainingTime),
                                TimeUnit.MILLISECONDS.toMinutes(remainingTime) - TimeUnit.HOURS.toMinutes(
                                        TimeUnit.MILLISECONDS.toHours(remainingTime)));
                    } else
                        warningText = String.format("Are you sure you want to submit? You still have " + unattemptedCount + " questions and %d hours %d minutes left!",
                                TimeUnit.MILLISECONDS.toHours(remainingTime),
                                TimeUnit.MILLISECONDS.toMinutes(remainingTime) - TimeUnit.HOURS.toMinutes(
                                        TimeUnit.MILLISECONDS.toHours(remainingTime)));
                }
                styledTitleText = new SpannableString(warningText);
                // Text up to and including the first "?" uses the black typeface. The rest is
                // regular at 94% size.
                styledTitleText.setSpan(new CustomTypefaceSpan("", latoBlackTypeface), 0, warningText.indexOf("?") + 1, 0);
                styledTitleText.setSpan(new CustomTypefaceSpan("", latoRegularTypeface), warningText.indexOf("?") + 1, warningText.length(), 0);
                styledTitleText.setSpan(new RelativeSizeSpan(0.94f), warningText.indexOf("?") + 1, warningText.length(), 0);
            }
            TextView title = new TextView(this);
            title.setTypeface(latoBlackTypeface);
            title.setText(TextUtils.isEmpty(warningText) ? getString(R.string.warning_submit_test) : styledTitleText);
            title.setTextColor(ContextCompat.getColor(this, R.color.pure_black));
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.8f);
            title.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 7.9f, getResources().getDisplayMetrics()), 1f);
            int padding = DimensUtils.dpToPx(20);
            title.setPaddingRelative(padding, padding, padding, DimensUtils.dpToPx(10));

            dialog = new MaterialAlertDialogBuilder(this, R.style.MyRounded_MaterialComponents_MaterialAlertDialog)
                    .setCustomTitle(title)
                    .setView(view)
                    .setPositiveButton("SUBMIT", (dialog, which) -> {
                        dialog.dismiss();
                        if (timer != null) {
                            timer.cancel();
                            questionEndTime = System.currentTimeMillis();
                            long timeTaken = questionEndTime - questionStartTime;
                            firebaseAnalytics.logEvent("TestScr_test_submit_btn_click", null);
                            endTest(timeTaken, questionPager.getCurrentItem(), getString(R.string.submitting));
                        }
                    }).setNegativeButton("CANCEL", (dialog, which) -> {
                        questionAdapter.onSubmitCancelled();
                        dialog.dismiss();
                    })
                    .setCancelable(false).create();

            try {
                if (!isFinishing() && !isDestroyed()) {
                    dialog.show();
                }
                // The buttons are styled after show, when the dialog has created them. The null
                // checks cover a dialog that was not shown.
                Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (buttonPositive != null) {
                    buttonPositive.setTypeface(latoBlackTypeface);
                    buttonPositive.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                    buttonPositive.setTextColor(ContextCompat.getColor(this, R.color.darkest_blue_new));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        buttonPositive.setLetterSpacing(.04f);
                }
                Button buttonNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (buttonNegative != null) {
                    buttonNegative.setTypeface(latoBoldTypeface);
                    buttonNegative.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                    buttonNegative.setTextColor(ContextCompat.getColor(this, R.color.gray));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        buttonNegative.setLetterSpacing(.04f);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }catch(Exception e){
            e.printStackTrace();
            Toast.makeText(this,R.string.something_went_wrong,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Counts answered (99), marked answered (999), correct (5) and incorrect (55) questions, so
     * graded practice answers count as attempted.
     */
    public int countAttempted() {

        int userAnswered = 0;
        for (Question question : questions) {
            if (question.getState() == 99 || question.getState() == 5 || question.getState() == 55 || question.getState() == 999) {
                userAnswered++;
            }
        }
        return userAnswered;
    }

    public int countCorrect() {

        int correct = 0;
        for (Question question : questions) {
            if (question.getState() == 5) {
                correct++;
            }
        }
        return correct;
    }

    public int countIncorrect() {
        int incorrect = 0;
        for (Question question : questions) {
            if (question.getState() == 55) {
                incorrect++;
            }
        }
        return incorrect;
    }

    /**
     * Marked questions, answered (999) or not (9999), both count.
     */
    public int countMarked() {
        int marked = 0;
        for (Question question : questions) {
            if (question.getState() == 9999 || question.getState() == 999) {
                marked++;
            }
        }
        return marked;
    }

    /**
     * Grid of question numbers in the sliding panel, over the shared questions list. The question
     * on screen gets the highlight style, and every other number is coloured by its state code
     * with the same rules as the strip.
     */
    private class NumberGridAdapter extends BaseAdapter {
        ArrayList<Question> questions;

        NumberGridAdapter(ArrayList<Question> questions) {
            this.questions = questions;
        }

        @Override
        public int getCount() {
            return questions == null ? 0 : questions.size();
        }

        @Override
        public Object getItem(int i) {
            return questions.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            if (v == null) {
                v = LayoutInflater.from(TestActivity.this).inflate(R.layout.item_view_qnumber, parent, false);
            }
            TextView numberText = (TextView) v.findViewById(R.id.tvNumber);
            ConstraintLayout numberLayout = (ConstraintLayout) v.findViewById(R.id.clNumber);
            Question question = questions.get(position);
            numberText.setText(String.valueOf(position + 1));
            numberText.setTypeface(latoBoldTypeface);
            if (currentPosition == position) {
                numberText.setBackgroundResource(R.drawable.button_rounded_corner_blue_border_1dp);
                numberText.setTextColor(ContextCompat.getColor(TestActivity.this, R.color.colorPrimary));
                numberText.setTypeface(latoBlackTypeface);
            } else if (question.getState() == 99) {
                numberText.setBackgroundResource(R.drawable.button_rounded_corner_blue_5dp);
                numberText.setTextColor(ContextCompat.getColor(TestActivity.this, R.color.white));
            } else if (question.getState() == 9) {
                if (!isDarkTheme) {
                    numberText.setBackgroundColor(ContextCompat.getColor(TestActivity.this, R.color.grey_very_light));
                    numberText.setTextColor(ContextCompat.getColor(TestActivity.this, R.color.gray_lighterr));
                } else {
                    numberText.setBackgroundResource(R.drawable.button_rounded_corner_gray_dark);
                    numberText.setTextColor(ContextCompat.getColor(TestActivity.this, R.color.white));
                }
            } else if (question.getState() == 999) {
                numberText.setBackgroundResource(R.drawable.ic_blue_marked);
                numberText.setTextColor(ContextCompat.getColor(TestActivity.this, R.color.white));
            } else if (question.getState() == 9999) {
                numberText.setBackgroundResource(R.drawable.ic_grey_marked);
                numberText.setTextColor(ContextCompat.getColor(TestActivity.this, R.color.gray_lighterr));
            } else if (question.getState() == 5) {
                numberText.setBackgroundResource(R.drawable.green_border);
                numberText.setTextColor(ContextCompat.getColor(TestActivity.this, R.color.green));
            } else if (question.getState() == 55) {
                numberText.setBackgroundResource(R.drawable.button_rounded_corner_red);
                numberText.setTextColor(ContextCompat.getColor(TestActivity.this, R.color.incorrect_red));
            } else {
                numberText.setBackgroundResource(R.drawable.border_light_grey);
                numberText.setTextColor(ContextCompat.getColor(TestActivity.this, R.color.almost_black));
            }
            // A tap saves the question being left, then opens the tapped one. Its index is parsed
            // from the label, which is position + 1, so "7" opens index 6. An open or anchored
            // panel collapses.
            numberLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    questionEndTime = System.currentTimeMillis();
                    long timeTaken = questionEndTime - questionStartTime;
                    AppLogger.log(TAG, "Number Grid Submit Question");
                    saveCurrentAnswer(timeTaken, questionPager.getCurrentItem());
                    updateAttemptedCount();
                    if (isPractiseMode)
                        updateCorrectCount();
                    int item = Integer.parseInt(numberText.getText().toString()) - 1;
                    questionPager.setCurrentItem(item);
                    if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                            slidingPanel.getPanelState() ==
                                    SlidingUpPanelLayout.PanelState.ANCHORED) {
                        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }
                }
            });
            return v;
        }
    }

    /**
     * Opens the content item before this one: a test through CourseNavigator, or a document
     * through ContentPageActivity with position contentPosition - 1. Nothing happens at position
     * 0.
     */
    private void openPreviousContent() {
        if (contentPosition != 0) {
            ContentPageList prevData = contentPages.get(contentPosition - 1);
            if (prevData.getConId() == 0) {
                //its a test
                finish();
                CourseNavigator.openTest(TestActivity.this, prevData.getQuizGuid(), "", prevData.getCourseId(), new Gson().toJson(contentPages), contentPages.indexOf(prevData));
            } else {
                finish();
                overridePendingTransition(0, 0);
                Intent docIntent = new Intent(TestActivity.this, ContentPageActivity.class);
                Bundle docBundle = new Bundle();
                docBundle.putLong("conId", prevData.getConId());
                docBundle.putString("contentType", prevData.getContentType());
                docBundle.putString("docsVideosList", new Gson().toJson(contentPages));
                docBundle.putInt("position", contentPosition - 1);
                docBundle.putString("click_src", "Test Screen Previous Button");
                docIntent.putExtras(docBundle);
                startActivity(docIntent);
                AppUtils.logContentOpen(TestActivity.this,TestActivity.class.getSimpleName(),prevData.getContentType());
            }
        }
    }

    /**
     * Reports the question on screen. The dialog lives in a local variable, not the dialog field,
     * so onDestroy does not dismiss it.
     */
    private void showReportQuestionDialog() {
        Question question = questions.get(questionPager.getCurrentItem());
        firebaseAnalytics.logEvent("TestScr_report_ques_btn_click",null);
        DialogReportQuestionBinding dialogBinding = DialogReportQuestionBinding.inflate(getLayoutInflater());
        AlertDialog dialog = new MaterialAlertDialogBuilder(this, R.style.MyRounded_MaterialComponents_MaterialAlertDialog)
                .setView(dialogBinding.getRoot())
                .create();
        dialogBinding.btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String explanation = dialogBinding.etExplanation.getText().toString().trim();
                // An empty or whitespace-only explanation only shows a toast and keeps the dialog
                // open.
                if (!TextUtils.isEmpty(explanation)) {
                    dialog.dismiss();
                    CommonParams params = new CommonParams.Builder()
                            .add("token", userSession.getToken())
                            .add("apiKey", "YOUR_API_KEY")
                            .add("QuestionId", question.getId())
                            .add("ErrorMessage", explanation)
                            .build();
                    RestClient.getNewApiInterface().reportQuestion(params.getMap())
                            .enqueue(new ResponseResolver<StatusMessage>(TestActivity.this, true, true, "Test_ReportQuestion", params.toString()) {
                                @Override
                                public void success(StatusMessage statusResponse) {
                                    // A non-200 status shows the server message under its header,
                                    // or a generic error title, and its OK button opens the report
                                    // dialog again.
                                    if (statusResponse.getStatus() == 200) {
                                        Toast.makeText(TestActivity.this, "Thank you for reporting. \nWe will be asking the teacher to check this again in the next 7 days.", Toast.LENGTH_LONG).show();
                                    } else {
                                        String header = !TextUtils.isEmpty(statusResponse.getHeaderText()) ? statusResponse.getHeaderText() : getString(R.string.error);
                                        SimpleDialog.getInstance(TestActivity.this).showDialog(header, statusResponse.getMessage(), getString(R.string.okay), false, new SimpleDialog.SimpleDialogCallback() {
                                            @Override
                                            public void onButtonClick() {
                                                showReportQuestionDialog();
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void failure(APIError error) {
                                }
                            });
                } else
                    Toast.makeText(TestActivity.this, "Please give some explanation", Toast.LENGTH_SHORT).show();
            }
        });
        dialogBinding.btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        try {
            if (!isFinishing() && !isDestroyed()) {
                dialog.show();
            }
        }catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * Horizontal strip of question numbers under the pager. It shares the questions list and draws
     * states exactly like the grid, and the pager's page listener refreshes it.
     */
    private class NumberListAdapter extends RecyclerView.Adapter<NumberListAdapter.NumberViewHolder> {
        private final ArrayList<Question> questions;

        NumberListAdapter(ArrayList<Question> questions) {
            this.questions = questions;
        }

        class NumberViewHolder extends RecyclerView.ViewHolder {
            final TextView numberText;
            ConstraintLayout numberLayout;

            NumberViewHolder(View item) {
                super(item);
                numberText = (TextView) item.findViewById(R.id.tvNumber);
                numberLayout = (ConstraintLayout) item.findViewById(R.id.clNumber);
                // A tap saves the question being left, with its time, before moving the pager to
                // the tapped number parsed from the label.
                numberLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        questionEndTime = System.currentTimeMillis();
                        long timeTaken = questionEndTime - questionStartTime;
                        int item = Integer.parseInt(numberText.getText().toString()) - 1;
                        AppLogger.log(TAG, "Bottom List Submit Question");
                        saveCurrentAnswer(timeTaken, questionPager.getCurrentItem());
                        updateAttemptedCount();
                        if (isPractiseMode)
                            updateCorrectCount();
                        questionPager.setCurrentItem(item);
                    }
                });
            }
        }

        @NonNull
        @Override
        public NumberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view_qnumber, parent, false);
            return new NumberViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull NumberViewHolder holder, int position) {
            Question question = questions.get(position);
            holder.numberText.setText(String.valueOf(position + 1));
            holder.numberText.setTypeface(latoBoldTypeface);
            if (currentPosition == position) {
                holder.numberText.setBackgroundResource(R.drawable.button_rounded_corner_blue_border_1dp);
                holder.numberText.setTextColor(ContextCompat.getColor(TestActivity.this, R.color.colorPrimary));
                holder.numberText.setTypeface(latoBlackTypeface);
            } else if (question.getState() == 99) {
                holder.numberText.setBackgroundResource(R.drawable.button_rounded_corner_blue_5dp);
                holder.numberText.setTextColor(ContextCompat.getColor(TestActivity.this, R.color.white));
            } else if (question.getState() == 9) {
                if (!isDarkTheme) {
                    holder.numberText.setBackgroundColor(ContextCompat.getColor(TestActivity.this, R.color.grey_very_light));
                    holder.numberText.setTextColor(ContextCompat.getColor(TestActivity.this, R.color.gray_lighterr));
                } else {
                    holder.numberText.setBackgroundResource(R.drawable.button_rounded_corner_gray_dark);
                    holder.numberText.setTextColor(ContextCompat.getColor(TestActivity.this, R.color.white));
                }
            } else if (question.getState() == 999) {
                holder.numberText.setBackgroundResource(R.drawable.ic_blue_marked);
                holder.numberText.setTextColor(ContextCompat.getColor(TestActivity.this, R.color.white));
            } else if (question.getState() == 9999) {
                holder.numberText.setBackgroundResource(R.drawable.ic_grey_marked);
                holder.numberText.setTextColor(ContextCompat.getColor(TestActivity.this, R.color.gray_lighterr));
            } else if (question.getState() == 5) {
                holder.numberText.setBackgroundResource(R.drawable.green_border);
                holder.numberText.setTextColor(ContextCompat.getColor(TestActivity.this, R.color.green));
            } else if (question.getState() == 55) {
                holder.numberText.setBackgroundResource(R.drawable.button_rounded_corner_red);
                holder.numberText.setTextColor(ContextCompat.getColor(TestActivity.this, R.color.incorrect_red));
            } else {
                holder.numberText.setBackgroundResource(R.drawable.border_light_grey);
                holder.numberText.setTextColor(ContextCompat.getColor(TestActivity.this, R.color.almost_black));
            }
        }

        @Override
        public int getItemCount() {
            return questions == null ? 0 : questions.size();
        }
    }

    /**
     * Adds up the local score of every question and sends it with the quiz id. The response's
     * rank, total attempts and percentile fill the result dialog as "rank/total". On failure no
     * dialog appears.
     */
    private void fetchResultStats() {
        double currentScore = 0;

        for (Question question : questions) {
            // Fractional and negative marks are kept: for example, 3 plus a score of 0.5 is 3.5.
            currentScore += question.getScore();
        }

        CommonParams.Builder builder = new CommonParams.Builder()
                .add("token", userSession.getToken())
                .add("apiKey", "YOUR_API_KEY")
                .add("QuizId", quizId)
                .add("CurrentScore", currentScore);
        CommonParams commonParams = builder.build();
        RestClient.getNewApiInterface().getQuizResultPracticeStats(commonParams.getMap())
                .enqueue(new ResponseResolver<QuizResultPractiseStats>(this, true, true, "quizResultPracticeStats",
                        commonParams.toString()) {
                    @Override
                    public void success(final QuizResultPractiseStats statsResponse) {
                        showResultDialog(questionPager.getCurrentItem(),
                                statsResponse.getRank() + "/" + statsResponse.getTotalAttempt(), statsResponse.getPercentile());
                    }

                    @Override
                    public void failure(APIError error) {
                    }
                });
    }
}
