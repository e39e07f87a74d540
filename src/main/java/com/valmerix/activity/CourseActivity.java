/*
 * Shows one course: it observes a cached course record for the current courseId, renders it into
 * cards and lists, and fetches fresh details from the server when no record exists or the stored
 * one is more than eight hours old. A successful fetch is only written to the content provider, so
 * the screen relies on the observed LiveData to show the new data, and the placeholder spinner
 * stays up until then. The current courseDetails object is shared by every path: its
 * lastUpdateTime goes out with each request, and enroll, leave and rating update it, save it and
 * rebind the views. A view counter and flags in default shared preferences decide which share,
 * upgrade, feedback and hint cards appear. Local broadcasts for purchases and test attempts
 * trigger reloads, and onPause and onResume save and restore an offer countdown.
 */
package com.valmerix.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.valmerix.adapter.AutoCompleteAdapter;
import com.valmerix.adapter.CourseContentAdapter;
import com.valmerix.adapter.RelatedCoursesAdapter;
import com.valmerix.adapter.SubCourseAdapter;
import com.valmerix.asynctask.GoogleLoginTask;
import com.valmerix.callback.ItemClickCallback;
import com.valmerix.commerce.R;
import com.valmerix.commondialog.CommonDialog;
import com.valmerix.commondialog.SimpleDialog;
import com.valmerix.customViews.LoadingDialog;
import com.valmerix.databinding.ActivityCourseBinding;
import com.valmerix.databinding.DialogCourseRatingBinding;
import com.valmerix.databinding.DialogShareCourseBinding;
import com.valmerix.datamodels.BannerAd;
import com.valmerix.datamodels.Content;
import com.valmerix.datamodels.Course;
import com.valmerix.datamodels.CourseContentList;
import com.valmerix.datamodels.CourseDetailsObject;
import com.valmerix.datamodels.StatusMessage;
import com.valmerix.retrofit2.APIError;
import com.valmerix.retrofit2.CommonParams;
import com.valmerix.retrofit2.ResponseResolver;
import com.valmerix.retrofit2.RestClient;
import com.valmerix.sqlite.CourseContract;
import com.valmerix.util.AppLogger;
import com.valmerix.util.AppUtils;
import com.valmerix.util.CourseNavigator;
import com.valmerix.util.FileUtils;
import com.valmerix.util.ProgressWheel;
import com.valmerix.util.SessionManager;
import com.valmerix.viewmodels.CourseDetailsViewModel;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Implements View.OnClickListener so that each view registered with "this" in onCreate is handled
 * by the single onClick switch on the view id.
 */
public class CourseActivity extends BaseActivity implements View.OnClickListener {

    private final static String TAG = CourseActivity.class.getSimpleName();
    ActivityCourseBinding binding;

    int currentPage = 1;
    /**
     * Loaded from preferences in onCreate and raised by one, then committed, each time the one-tap
     * credential result (request 3338) reports CANCELED.
     */
    private int oneTapCancelCount;
    /**
     * viewCount is the total number of times this screen has been created, including the current
     * one. infinityTimeLeft holds the seconds left on the offer countdown; onTick writes it and
     * onPause saves it.
     */
    private long viewCount, infinityTimeLeft;
    /**
     * Set from the cached details in renderCourse, forced to true for owners in bindCourseDetails,
     * and changed by the enroll and leave requests. The view-more, upgrade, feedback and
     * sub-course code all read it.
     */
    boolean isEnrolled;
    private boolean isSubscribed;
    /**
     * shareUrl keeps the link returned by createWebUrl so later shares of the same course skip
     * that request; onNewIntent clears it. catId and catName are filled by bindCourseDetails only
     * when the course has both values, and bannerType comes from the cached banner JSON.
     */
    private String courseId, shareUrl, catId, catName, lastQuery = "", bannerType;
    ArrayList<Course> relatedCourseList;
    /**
     * Kept in step with suggestionContents: index i of the titles is what the adapter shows and
     * index i of the contents is what a tap opens, so every path clears or fills both lists
     * together.
     */
    private ArrayList<String> suggestionTitles;
    private ArrayList<Content> suggestionContents;
    private ArrayList<CourseContentList> contentList;
    private ArrayList<Course> subCourseList;
    private CardView infinityBannerCard, feedbackCard, progressCard, upgradeCard, demoContentCard, demoLeaveCard;
    CardView leaveCourseCard;

    NestedScrollView scrollView;
    RelativeLayout placeholderLayout;
    LinearLayout noInternetLayout;
    private View ratingPrompt, suggestionsOverlay, renewView;
    Button okButton;
    private Button demoDoneButton1, demoDoneButton6;
    private CountDownTimer infinityTimer;
    /**
     * Tied to the courseId it was created with; onNewIntent removes its observers and replaces it
     * when the screen is reused for another course.
     */
    private LiveData<CourseDetailsObject> courseDetailsData;
    private EditText commentEdit;
    private LinearLayout commentLayout, infinityBannerLayout, relatedCoursesLayout;
    SwipeRefreshLayout swipeRefresh;
    private CourseContentAdapter contentAdapter;
    private SubCourseAdapter subCourseAdapter;
    private RecyclerView subCoursesRecycler, contentsRecycler;
    private RelatedCoursesAdapter relatedAdapter;
    private AutoCompleteAdapter suggestionAdapter;
    private float selectedRating;
    private ImageView bannerImage, courseImage, logoImage, backButton, shareButton;
    private SharedPreferences prefs, appRaterPrefs;
    SessionManager session;
    /**
     * Shared by the blocked-demand dialog, the raise-demand dialog and the referral dialog, so it
     * holds whichever was built last. onDestroy dismisses it, and styleDialogButtons reads it.
     */
    AlertDialog alertDialog;
    private SimpleDialog simpleDialog;
    Gson gson;
    FirebaseAnalytics analytics;
    /**
     * Shared by the rating dialog and the share dialog; the one created last is the one onDestroy
     * dismisses.
     */
    private Dialog dialog;
    /**
     * Row URI for this course, used to query, update and delete its cached record; new records are
     * inserted under the base CONTENT_URI instead.
     */
    private Uri courseUri;
    /**
     * Built only when Play services are available and no session token exists, so onStop checks it
     * for null before signing out.
     */
    private GoogleSignInClient signInClient;
    /**
     * Null until the first cached record arrives. Its lastUpdateTime is sent as
     * lastUpdateDateTime, and an empty value there asks the server for the full details.
     */
    CourseDetailsObject courseDetails;

    private TextView
            courseTitleText, enrollNowText, adMainText, adSubText, adSubText2, relatedForumText,
            descriptionText, userNameText, timeLeftText, infinityTimerText, startText;
    TextView ratingText, enrolledUsersText, placeholderText;

    /**
     * Rounds the average rating to at most one decimal place: 4.26 becomes "4.3" and 4.0 becomes
     * "4".
     */
    final DecimalFormat ratingFormat = new DecimalFormat("#.#");
    /**
     * DecimalFormat uses the size of the last group for every group, so this pattern groups by
     * threes: 123456 is shown as "123,456".
     */
    final DecimalFormat countFormat = new DecimalFormat("##,##,###");

    ProgressWheel progressWheel;

    /**
     * Registered for "content_purchased" in onResume; onActivityResult sends that action when
     * request 200 returns RESULT_OK. The user is then treated as subscribed, both ad cards are
     * hidden, and the details are reloaded with the full loader.
     */
    private BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isSubscribed = true;
            infinityBannerCard.setVisibility(View.GONE);
            upgradeCard.setVisibility(View.GONE);
            loadCourseDetails(true, "");
        }
    };

    /**
     * Registered for "test_attempted" in onResume, so it can receive the broadcast while this
     * screen is paused behind a test screen.
     */
    private BroadcastReceiver testAttemptedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(courseDetails != null)
                courseDetails.setLastUpdateTime(""); //to Call getCourseDetails from server and update database record for this course
            // Quiet reload with no placeholder. Because the timestamp was blanked first, the
            // request sends an empty lastUpdateDateTime.
            loadCourseDetails(false, "");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this);
        binding = ActivityCourseBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        gson = new Gson();

        // The lists are created before any adapter because the adapters keep these references and
        // later updates change the lists in place instead of replacing them.
        relatedCourseList = new ArrayList<>();
        contentList = new ArrayList<>();
        subCourseList = new ArrayList<>();
        suggestionTitles = new ArrayList<>();
        suggestionContents = new ArrayList<>();

        suggestionAdapter = new AutoCompleteAdapter(this, suggestionTitles, new ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                // The bounds check rejects a position taken from a list that has since been
                // cleared or refilled with fewer items.
                if (position > -1 && position < suggestionContents.size()) {
                    Content content = suggestionContents.get(position);
                    AppUtils.logContentClick(CourseActivity.this, "Course Screen raise demand", content.getType());
                    Bundle data = new Bundle();
                    data.putLong("conId", content.getConId());
                    data.putString("contentType", content.getType());
                    data.putString("click_src", "Course Screen raise demand");
                    data.putString("click_src_name", "Course");
                    Intent intent = new Intent(CourseActivity.this, ContentPageActivity.class);
                    intent.putExtras(data);
                    startActivity(intent);
                }
            }
        });
        // Each onCreate reads the stored count, adds one and saves it, so a stored 4 becomes 5.
        // onNewIntent does not count a reused screen again.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        oneTapCancelCount = prefs.getInt("one_tap_cancel_count", 0);
        viewCount = prefs.getLong("course_view_count", 0);
        viewCount++;
        prefs.edit().putLong("course_view_count", viewCount).apply();
        appRaterPrefs = getSharedPreferences("apprater", MODE_PRIVATE);

        session = new SessionManager(this);
        // Evaluated in onCreate from the stored user data; purchaseReceiver sets it after a purchase.
        isSubscribed = session.getUserData() != null && session.getUserData().isSubscribed();
        simpleDialog = new SimpleDialog(this);
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.logEvent("Course_Screen_View", null);
        // Only when the night bits equal UI_MODE_NIGHT_NO; the undefined night mode logs nothing.
        if((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO)
            analytics.logEvent("Day_mode_course_view", null);
        // With no extras the id falls back to "0", and that value is then used for the URI and for
        // every request.
        if(getIntent().getExtras() != null)
            courseId = getIntent().getExtras().getString("courseId", "0");
        else
            courseId = "0";

        // Appends the id as a path segment, so courseId "123" gives CONTENT_URI followed by
        // "/123".
        courseUri = Uri.withAppendedPath(CourseContract.CourseEntry.CONTENT_URI, courseId);

        ratingPrompt = findViewById(R.id.rating);
        renewView = findViewById(R.id.renew);

        View toolbarView = findViewById(R.id.toolbar);
        toolbarView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white));

        RadioGroup ratingGroup = (RadioGroup) findViewById(R.id.rgRating);
        // Excellent submits at once with empty feedback, which submitRating accepts only for a
        // rating of 5. Average and Poor hide the choices and show the comment box, and tvSubmit
        // then sends the chosen rating with the comment.
        ratingGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rbExcellent: {
                        selectedRating = 5;
                        // The rating prompt appears only until the user has tapped tvOkay, which
                        // saves play_store_rated as true.
                        if(!appRaterPrefs.getBoolean("play_store_rated", false)) {
                            ratingPrompt.setVisibility(View.VISIBLE);
                            Bundle bundle = new Bundle();
                            bundle.putString("Screen_Name", "Course Screen");
                            analytics.logEvent("PlayStore_Rating_Shown", bundle);
                        }
                        submitRating(selectedRating, "");
                        break;
                    }
                    case R.id.rbAverage:
                        selectedRating = 3;
                        ratingGroup.setVisibility(View.GONE);
                        commentLayout.setVisibility(View.VISIBLE);
                        break;
                    case R.id.rbPoor: {
                        selectedRating = 1;
                        ratingGroup.setVisibility(View.GONE);
                        commentLayout.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }
        });

        commentEdit = (EditText) findViewById(R.id.etComment);

        ProgressBar courseProgress = findViewById(R.id.pbCourseProgress);
        ProgressBar infinityProgress = findViewById(R.id.pbInfinityProgress);

        subCoursesRecycler = findViewById(R.id.rvSubCourses);
        // Both lists sit inside the NestedScrollView, so their own nested scrolling is turned off
        // and the outer view scrolls the whole page.
        subCoursesRecycler.setNestedScrollingEnabled(false);
        contentsRecycler = findViewById(R.id.rvCourseContents);
        contentsRecycler.setNestedScrollingEnabled(false);
        scrollView = findViewById(R.id.mScroll);

        RecyclerView relatedCoursesRecycler = (RecyclerView) findViewById(R.id.rvRelatedCourses);
        // A tap on a related course logs the click and hands its id to CourseNavigator, which
        // opens that course.
        relatedAdapter = new RelatedCoursesAdapter(relatedCourseList, new ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                analytics.logEvent("CourseScr_related_courses_click", null);
                Course course = relatedCourseList.get(position);
                CourseNavigator.openCourse(CourseActivity.this, course.getCourseId());
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Related courses scroll sideways in a single row.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        relatedCoursesRecycler.setLayoutManager(layoutManager);
        relatedCoursesRecycler.setAdapter(relatedAdapter);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.mSwipeRefreshLayout);
        // Pull to refresh works like a test-attempted broadcast: it blanks the cached timestamp
        // and reloads quietly, and the resolver stops the refresh indicator.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(courseDetails != null)
                    courseDetails.setLastUpdateTime(""); //to Call getCourseDetails from server and update database record for this course
                loadCourseDetails(false, "");
            }
        });
        backButton = findViewById(R.id.ivBackButton);
        backButton.setVisibility(View.VISIBLE);
        courseImage = findViewById(R.id.ivCourseImage);

        shareButton = findViewById(R.id.ivShare);
        shareButton.setVisibility(View.VISIBLE);
        logoImage = findViewById(R.id.ivLogo);
        bannerImage = findViewById(R.id.ivBannerAd);

        TextView notNowText = findViewById(R.id.tvNotNow);
        TextView okayText = findViewById(R.id.tvOkay);
        TextView progressText = findViewById(R.id.tvProgress);
        courseTitleText = findViewById(R.id.tvCourseTitle);
        userNameText = findViewById(R.id.tvUserName);
        TextView videoCountText = findViewById(R.id.tvVideoCount);
        TextView documentCountText = findViewById(R.id.tvDocumentCount);
        TextView testCountText = findViewById(R.id.tvTestCount);
        relatedForumText = findViewById(R.id.tvRelatedForum);
        ratingText = findViewById(R.id.tvRating);
        enrollNowText = findViewById(R.id.tvEnrollNow);
        TextView submitText = findViewById(R.id.tvSubmit);
        enrolledUsersText = findViewById(R.id.tvEnrolledUsers);
        placeholderText = findViewById(R.id.tvPlaceholder);
        adMainText = findViewById(R.id.tvAdMainText);
        adSubText = findViewById(R.id.tvAdSubText);
        adSubText2 = findViewById(R.id.tvAdSubText2);
        TextView analysisText = findViewById(R.id.tvAnalysis);
        infinityTimerText = findViewById(R.id.tvTimer);
        startText = findViewById(R.id.tvStart);
        timeLeftText = (TextView) findViewById(R.id.tvTimeLeft);
        TextView dynamicTestText = (TextView) findViewById(R.id.tvDynamicTest);
        descriptionText = findViewById(R.id.tvDescription);

        okButton = findViewById(R.id.btnOk);
        demoDoneButton1 = findViewById(R.id.btnDone1);
        demoDoneButton6 = findViewById(R.id.btnDone6);

        placeholderLayout = findViewById(R.id.rlPlaceholder);
        commentLayout = findViewById(R.id.llComment);
        infinityBannerLayout = findViewById(R.id.llInfinityBanner);
        relatedCoursesLayout = findViewById(R.id.llRelatedCourses);
        noInternetLayout = findViewById(R.id.llNoInternet);
        LinearLayout shareValmeRixLayout = (LinearLayout) findViewById(R.id.llShareWithValmeRix);
        LinearLayout shareWhatsAppLayout = (LinearLayout) findViewById(R.id.llShareWithWhatsApp);
        LinearLayout shareFacebookLayout = (LinearLayout) findViewById(R.id.llShareWithFacebook);
        progressCard = findViewById(R.id.cvProgress);
        feedbackCard = findViewById(R.id.cvFeedback);
        infinityBannerCard = findViewById(R.id.cvInfinityBanner);
        leaveCourseCard = findViewById(R.id.cvLeaveCourse);
        upgradeCard = findViewById(R.id.cvUpgrade);
        demoContentCard = findViewById(R.id.cvDemoCourseContent);
        demoLeaveCard = findViewById(R.id.cvDemoLeaveCourse);

        progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);

        // Each listener registered here is handled by a case in onClick; the rating buttons, the
        // Try Again text and the upgrade card get their own listeners.
        enrollNowText.setOnClickListener(this);
        okButton.setOnClickListener(this);
        demoDoneButton1.setOnClickListener(this);
        demoDoneButton6.setOnClickListener(this);
        backButton.setOnClickListener(this);
        leaveCourseCard.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        submitText.setOnClickListener(this);
        binding.cvRaiseDemand.setOnClickListener(this);
        notNowText.setOnClickListener(this);
        okayText.setOnClickListener(this);

        binding.cvAnalysis.setOnClickListener(this);
        infinityBannerCard.setOnClickListener(this);
        binding.cvDynamicTest.setOnClickListener(this);
        binding.cvShareCourse.setOnClickListener(this);
        binding.cvViewMoreOthers.setOnClickListener(this);
        binding.cvSearchCourse.setOnClickListener(this);

        // The ViewModel supplies the cached record for this courseId as LiveData and the observer
        // runs again on each emission. A null value means nothing is cached, so a full fetch
        // starts.
        courseDetailsData = new CourseDetailsViewModel(this, courseId).getCourseDetails();
        courseDetailsData.observe(this, new Observer<CourseDetailsObject>() {
            @Override
            public void onChanged(CourseDetailsObject courseDetailsObject) {
                if(courseDetailsObject == null)
                    loadCourseDetails(true, "");
                else if(courseDetailsObject.getCourseDetails() != null) {
                    courseDetails = courseDetailsObject;
                    renderCourse(courseDetails);
                    refreshIfStale(courseDetails);
                    if(relatedCourseList.size() == 0 && !TextUtils.isEmpty(session.getToken())) {
                        Course course = courseDetails.getCourseDetails();
                        loadRelatedCourses(course.getTitle(), course.getCatName(), course.getCatId());
                    }
                }
            }
        });
        // The content hint uses key "demo_course_content", and the leave-course hint appears only
        // once the user has at least 15 enrolled courses; btnDone1 and btnDone6 store the same
        // keys when the hints are dismissed.
        AppUtils.showDemo(this, demoContentCard, "demo_course_content");
        final int enrolledSize = prefs.getInt("enrolled_courses_size", 0);
        if(enrolledSize >= 15)
            AppUtils.showDemo(this, demoLeaveCard, "demo_leave_course");

        TextView tryAgainText = findViewById(R.id.tvTryAgain);
        // Shown inside the no-internet layout; it repeats the full fetch with the placeholder
        // spinner.
        tryAgainText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadCourseDetails(true, "");
            }
        });

        //Google Sign In in current Login Flow
        if (AppUtils.isGooglePlayServicesAvailable(CourseActivity.this) && TextUtils.isEmpty(session.getToken())) {
            // The count parses to 11, which is not one of 40 to 43 and not above 46, so the second
            // builder branch is the one that runs.
            int loginTestCount = Integer.parseInt("11");

            GoogleSignInOptions googleSignInOptions;
            if(loginTestCount == 40 || loginTestCount == 41 || loginTestCount == 42 ||
                    loginTestCount == 43 || loginTestCount > 46) {
                GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
                builder.requestEmail();
                builder.requestProfile();
                builder.requestIdToken("YOUR_WEB_CLIENT_ID_2.apps.googleusercontent.com");
                googleSignInOptions = builder.build();
            } else {
                GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
                builder.requestEmail();
                builder.requestProfile();
                builder.requestIdToken("YOUR_WEB_CLIENT_ID_1.apps.googleusercontent.com");
                googleSignInOptions = builder.build();
            }
            // This client is signed out in onStop each time the screen stops.
            signInClient = GoogleSignIn.getClient(this, googleSignInOptions);
        }
    }

    @Override
    protected void onDestroy() {
        // LocalBroadcastManager returns quietly when a receiver is not registered, so these calls
        // are harmless even if onResume never ran.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(purchaseReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(testAttemptedReceiver);
        if(simpleDialog != null)
            simpleDialog.dismiss();
        if(alertDialog != null)
            alertDialog.dismiss();
        if(dialog != null)
            dialog.dismiss();
        // The loading dialog is dismissed through a static call because it is not kept in a field
        // here.
        LoadingDialog.dismiss();
        if(infinityTimer != null)
            infinityTimer.cancel();
        super.onDestroy();
    }

    /**
     * Handles this screen being reused for another course. Per-course state is reset, but
     * viewCount is not raised again and the content and sub-course adapters stay; their show
     * methods replace the lists when the new data differs.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent.getExtras() != null)
            courseId = intent.getExtras().getString("courseId", "0");
        else
            courseId = "0";
        courseUri = Uri.withAppendedPath(CourseContract.CourseEntry.CONTENT_URI, courseId);
        // The cached link was made for the previous courseId, so it is dropped and the next share
        // asks for a new one.
        shareUrl = null;
        // Emptying the list lets the new observer's size()==0 check request related courses for
        // the new course.
        relatedCourseList.clear();
        relatedAdapter.notifyDataSetChanged();

        if(scrollView != null)
            scrollView.smoothScrollTo(0,0);
        // Same as the observer in onCreate, which replaces the previous course's observer so that
        // course's updates no longer render. courseDetails is cleared when the new course has no
        // cache, so the previous course's lastUpdateTime is not sent with the new courseId.
        courseDetailsData.removeObservers(this);
        courseDetailsData = new CourseDetailsViewModel(this, courseId).getCourseDetails();
        courseDetailsData.observe(this, new Observer<CourseDetailsObject>() {
            @Override
            public void onChanged(CourseDetailsObject courseDetailsObject) {
                if(courseDetailsObject == null) {
                    courseDetails = null;
                    loadCourseDetails(true, "");
                }
                else if(courseDetailsObject.getCourseDetails() != null) {
                    courseDetails = courseDetailsObject;
                    renderCourse(courseDetails);
                    refreshIfStale(courseDetails);
                    if(relatedCourseList.size() == 0 && !TextUtils.isEmpty(session.getToken())) {
                        Course course = courseDetails.getCourseDetails();
                        loadRelatedCourses(course.getTitle(), course.getCatName(), course.getCatId());
                    }
                }
            }
        });
    }

    /**
     * Saves the seconds left and the wall-clock time with synchronous commits, so onResume can
     * subtract the time spent away. Nothing is saved when no countdown exists or its time has run
     * out.
     */
    @SuppressLint("ApplySharedPref")
    @Override
    public void onPause() {
        super.onPause();
        if(infinityTimeLeft != 0  && infinityTimer != null) {
            Date now = new Date(System.currentTimeMillis());
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
            String currentDate = simpleDateFormat.format(now);
            // For example, 3600 seconds left is stored as 3600 together with the current date
            // formatted as MM/dd/yyyy hh:mm:ss a.
            prefs.edit().putLong("infinity_time_long", infinityTimeLeft).commit();
            prefs.edit().putString("infinity_time_date", currentDate).commit();
            infinityTimer.cancel();
        }
    }

    /**
     * The countdown is rebuilt before the receivers are registered. They stay registered while
     * paused (the purchase and test screens send their broadcasts over this one) until onDestroy,
     * so the earlier registration is dropped rather than doubled.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateInfinityCountdown();
        LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(this);
        localBroadcast.unregisterReceiver(purchaseReceiver);
        localBroadcast.unregisterReceiver(testAttemptedReceiver);
        // These action strings must match the senders: "content_purchased" is sent by
        // onActivityResult for request 200.
        localBroadcast.registerReceiver(purchaseReceiver, new IntentFilter("content_purchased"));
        localBroadcast.registerReceiver(testAttemptedReceiver, new IntentFilter("test_attempted"));
    }

    /**
     * One resolver serves both the logged-in and the logged-out details request. showLoader
     * decides whether an empty or failed response replaces the spinner with the no-internet
     * layout; a quiet refresh only stops the swipe indicator.
     */
    private class CourseDetailsResolver extends ResponseResolver<CourseDetailsObject> {
        private final boolean showLoader;

        CourseDetailsResolver(CourseActivity activity, String eventName, String reqObject, boolean showLoader) {
            super(activity, eventName, reqObject);
            this.showLoader = showLoader;
        }

        @Override
        public void success(final CourseDetailsObject course) {
            swipeRefresh.setRefreshing(false);
            // Valid details are only saved, which also stamps their update time. Rendering and
            // hiding the placeholder happen in renderCourse when the observer receives the new
            // record.
            if (course != null && course.getCourseDetails() != null) {
                saveCourseToDatabase(course);
            } else if (showLoader) {
                progressWheel.stopSpinning();
                progressWheel.setVisibility(View.GONE);
                noInternetLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void failure(APIError error) {
            swipeRefresh.setRefreshing(false);
            if (showLoader) {
                progressWheel.stopSpinning();
                progressWheel.setVisibility(View.GONE);
                noInternetLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * With showLoader the page is hidden behind the placeholder, which shows the given message or,
     * when that is empty, the default loading text. The request then goes to one of two endpoints
     * depending on whether a session token exists.
     */
    final void loadCourseDetails(boolean showLoader, String message) {
        if(showLoader) {
            placeholderLayout.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);
            progressWheel.setVisibility(View.VISIBLE);
            progressWheel.startSpinning();
            noInternetLayout.setVisibility(View.GONE);
            placeholderText.setText(TextUtils.isEmpty(message) ? AppUtils.getLoadingMessage(this) : message);
        }
        // Sends the timestamp that saveCourseToDatabase stamped on the cached record; it is empty
        // when nothing is cached yet or a refresh path has blanked it.
        String lastUpdate = (courseDetails == null) ? "" : courseDetails.getLastUpdateTime();
        CommonParams commonParams = new CommonParams.Builder()
                .add("apiKey", "YOUR_API_KEY")
                .add("token", session.getToken())
                .add("courseId", courseId)
                .add("lastUpdateDateTime", lastUpdate)
                .build();
        // A logged-in user gets getAllCourseDetails and a logged-out user gets
        // getCourseDetailsLogout, with the same parameters and handling.
        if(!TextUtils.isEmpty(session.getToken()))
            RestClient.getNewApiInterface().getAllCourseDetails(commonParams.getMap())
                    .enqueue(new CourseDetailsResolver(this, "Course_AllDetails", commonParams.toString(), showLoader));
        else
            RestClient.getNewApiInterface().getCourseDetailsLogout(commonParams.getMap())
                    .enqueue(new CourseDetailsResolver(this, "Course_AllDetails", commonParams.toString(), showLoader));
    }

    /**
     * Asks the server for a share link, then shares a screenshot with it. shareType picks the
     * target in shareScreenshot (0 opens a chooser, 1 a fixed package); linkType is sent as given,
     * which is 49 or 50 from the referral dialog and 16 from the share dialog.
     */
    private void shareCourseLink(final int shareType, int linkType) {
        LoadingDialog.show(this, "Sharing this course...");
        final String callerName = "CreateWebUrl";
        CommonParams commonParams = new CommonParams.Builder()
                .add("token", session.getToken())
                .add("apiKey", "YOUR_API_KEY")
                .add("Id", courseId)
                .add("type", 13)
                .add("userId", session.getUserId())
                .add("catId", prefs.getString("catId", "0"))
                .add("catName", prefs.getString("catName", "0"))
                .add("linkType", linkType)
                .build();
        RestClient.getNewApiInterface().createWebUrl(commonParams.getMap())
                .enqueue(new ResponseResolver<StatusMessage>(this, false, true, callerName, commonParams.toString()) {
            @Override
            public void success(StatusMessage message) {
                // The loading dialog is closed before either outcome. An empty URL gets a generic
                // error toast and no share.
                LoadingDialog.dismiss();
                if (!TextUtils.isEmpty(message.getUrl())) {
                    // Cached so that later shares of this course reuse the link until onNewIntent
                    // clears it.
                    shareUrl = message.getUrl();
                    shareScreenshot(shareType, message.getUrl());
                } else {
                    Toast.makeText(CourseActivity.this, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }


    /**
     * Sends a request for more content on a topic, with demandType 1 for video, 2 for documents
     * and 3 for tests, tied to the current course. A blocked reply shows its message, and an
     * accepted reply with a forum id gets a confirmation dialog.
     */
    final void raiseDemand(final String topic, int demandType) {
        final String callerName = "Forum_SaveDemand";
        CommonParams commonParams = new CommonParams.Builder()
                .add("token", session.getToken())
                .add("apiKey", "YOUR_API_KEY")
                .add("Topic", topic)
                .add("Description", "")
                .add("DemandType", demandType)
                .add("SuggestedCourseId", courseId)
                .add("SuggestedContentId", "0")
                .build();
        RestClient.getNewApiInterface().saveDemand(commonParams.getMap())
                .enqueue(new ResponseResolver<StatusMessage>(this, true,true, callerName, commonParams.toString()) {
            @Override
            public void success(StatusMessage demand) {
                if(demand.isBlocked()){
                    final String message = demand.getMessage();
                    // A message with a link gets a two-button dialog: one opens the link and one
                    // searches for the topic. A message without a link gets a plain OK dialog.
                    if (!TextUtils.isEmpty(message) && message.contains("href")) {
                        alertDialog = new AlertDialog.Builder(CourseActivity.this)
                                .setTitle(R.string.valmerix)
                                .setIcon(R.drawable.ic_valmerix_50dp)
                                .setCancelable(true)
                                .setMessage(AppUtils.fromHtml(message).toString().replaceAll("\n\n", "\n"))
                                .setPositiveButton("View Question", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialoginterface, int which) {
                                        // The raw message is parsed again to get its URLSpans;
                                        // only the first link is opened, and the dialog stays open
                                        // if no span is found.
                                        CharSequence text = Html.fromHtml(message);
                                        URLSpan[] currentSpans = new SpannableStringBuilder(text).getSpans(0, text.length(), URLSpan.class);
                                        if (currentSpans.length > 0) {
                                            String url = currentSpans[0].getURL();
                                            AppUtils.handleDeepLink(Uri.parse(url), CourseActivity.this, "Course");
                                            if (alertDialog != null)
                                                alertDialog.dismiss();
                                        }
                                    }
                                })
                                .setNegativeButton("Search Answer",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent intent = new Intent(CourseActivity.this, SearchResultActivity.class);
                                        intent.putExtra("query", topic);
                                        startActivity(intent);
                                    }
                                })
                                .create();
                        try {
                            // The dialog is shown only while the activity is alive, and any
                            // exception from show is swallowed.
                            if (!isFinishing() && !isDestroyed())
                                alertDialog.show();
                        } catch (Exception ignored) {
                        }
                    } else {
                        simpleDialog.showDialog(null, demand.getMessage(), getString(R.string.okay), true, new SimpleDialog.SimpleDialogCallback() {
                            @Override
                            public void onButtonClick() {

                            }
                        });
                    }
                } else
                if (!TextUtils.isEmpty(demand.getForumId())) {
                    simpleDialog.showDialog("Request Received", "Your request has been shared with the Course Creator and even posted as a question in the community to get a faster response.", "OK", false, new SimpleDialog.SimpleDialogCallback() {
                        @Override
                        public void onButtonClick() {

                        }
                    });
                }
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * Only a rating of 5 may be sent without a comment. The rating is stored on the cached course
     * before the request, which hides the feedback card on later binds because bindCourseDetails
     * shows it only while getRated() is 0. The thank-you toast does not wait for the server.
     */
    private void submitRating(final float rating, String feedback) {
        // For example, rating 3 with an empty comment shows the toast and returns, while rating 5
        // with an empty comment goes on.
        if(TextUtils.isEmpty(feedback) && rating != 5) {
            Toast.makeText(this, "Please enter a comment", Toast.LENGTH_SHORT).show();
            return;
        }
        if(courseDetails != null && courseDetails.getCourseDetails() != null) {
            courseDetails.getCourseDetails().setRated(rating);
            // Saving also stamps lastUpdateTime with the current time, which restarts the
            // eight-hour window that refreshIfStale checks.
            saveCourseToDatabase(courseDetails);
        }
        Toast.makeText(this, R.string.feedback_success_message, Toast.LENGTH_LONG).show();
        feedbackCard.setVisibility(View.GONE);

        final String callerName = "UpdateCourseRating";
        CommonParams commonParams = new CommonParams.Builder()
                .add("CourseId", courseId)
                .add("Rating", rating)
                .add("feedback", feedback)
                .add("token", session.getToken())
                .add("apiKey", "YOUR_API_KEY")
                .build();
        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString("Screen_Name", "Course Screen");
        analytics.logEvent("Rating_Given", analyticsBundle);
        RestClient.getNewApiInterface().updateCourseRating(commonParams.getMap())
                .enqueue(new ResponseResolver<StatusMessage>(this, callerName, commonParams.toString()) {
            @Override
            public void success(StatusMessage message) {
            }

            @Override
            public void failure(APIError error) {
            }
        });
    }

    /**
     * Requests courses related by title and category. Results with the same title as the one on
     * screen, ignoring case, are dropped, and the section is hidden when the server returns none
     * or the call fails.
     */
    final void loadRelatedCourses(String courseName, String catName, String catId) {
        String callerName = "RelatedCourses";
        CommonParams commonParams = new CommonParams.Builder()
                .add("apiKey", "YOUR_API_KEY")
                .add("token", session.getToken())
                .add("currentCourseId", courseId)
                .add("currentCourseTitle", courseName)
                .add("catId", catId)
                .add("catName", catName)
                .build();
        RestClient.getNewApiInterface().getRelatedCourses(commonParams.getMap())
                .enqueue(new ResponseResolver<ArrayList<Course>>(this, callerName, commonParams.toString()) {
            @Override
            public void success(ArrayList<Course> relatedCourses) {
                if (relatedCourses.size() != 0) {
                    Iterator<Course> it = relatedCourses.iterator();
                    while (it.hasNext()) {
                        Course course = it.next();
                        // This compares against the title already set by bindCourseDetails, which
                        // ran in renderCourse before this request was made.
                        if (course.getTitle().equalsIgnoreCase(courseTitleText.getText().toString())) {
                            it.remove();
                        }
                    }

                    relatedCourseList.clear();
                    relatedCourseList.addAll(relatedCourses);
                    relatedAdapter.notifyDataSetChanged();
                }
                else {
                    relatedCoursesLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void failure(APIError error) {
                relatedCoursesLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Called from the raise-demand dialog with that dialog's suggestion layout and spinner.
     * Results go into the shared suggestion lists, and suggestionsOverlay is the field that the
     * latest dialog set.
     */
    private void searchContentSuggestions(String query, final RelativeLayout suggestionsLayout, final ProgressWheel progressWheel) {
        progressWheel.startSpinning();
        suggestionsLayout.setVisibility(View.VISIBLE);
        progressWheel.setVisibility(View.VISIBLE);
        String callerName = "Search_Content_AutoComplete";
        CommonParams commonParams = new CommonParams.Builder()
                .add("apiKey", "YOUR_API_KEY")
                .add("token", session.getToken())
                .add("query", query)
                .build();
        RestClient.getNewApiInterface().searchContentAutoComplete(commonParams.getMap())
                .enqueue(new ResponseResolver<ArrayList<Content>>(this, callerName, commonParams.toString()) {
            @Override
            public void success(ArrayList<Content> contents) {
                progressWheel.stopSpinning();
                progressWheel.setVisibility(View.GONE);
                // For example, 25 results fill both lists with the first 10, and the overlay is
                // shown so that a tap outside can close the list.
                if (contents.size() != 0) {
                    String title;
                    // show at most 10 suggestions
                    int size = Math.min(contents.size(), 10);

                    suggestionTitles.clear();
                    suggestionContents.clear();
                    for (int i = 0; i < size; i++) {
                        Content item = contents.get(i);
                        title = item.getTitle();
                        suggestionTitles.add(title);
                        suggestionContents.add(item);
                    }
                    suggestionAdapter.notifyDataSetChanged();
                    suggestionsOverlay.setVisibility(View.VISIBLE);
                } else {
                    suggestionTitles.clear();
                    suggestionContents.clear();
                    suggestionAdapter.notifyDataSetChanged();
                    suggestionsOverlay.setVisibility(View.GONE);
                }
            }

            @Override
            public void failure(APIError error) {
                progressWheel.stopSpinning();
                progressWheel.setVisibility(View.GONE);
                // A failed search empties the lists and hides the overlay, the same as an empty
                // result.
                suggestionTitles.clear();
                suggestionContents.clear();
                suggestionAdapter.notifyDataSetChanged();
                suggestionsOverlay.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Removes the enrollment on the server. On success the cached record is deleted, the course is
     * marked as not enrolled and rebound, and an "enrolled_courses" broadcast tells other screens.
     * The broadcast is sent even when no details are loaded.
     */
    private void unenrollCourse() {
        final String callerName = "RemovePurchaseCourse";
        CommonParams commonParams = new CommonParams.Builder()
                .add("token", session.getToken())
                .add("apiKey", "YOUR_API_KEY")
                .add("CourseId", courseId)
                .build();
        RestClient.getNewApiInterface().removeEnrolledCourse(commonParams.getMap())
                .enqueue(new ResponseResolver<StatusMessage>(this, false, true, callerName, commonParams.toString()) {
            @Override
            public void success(StatusMessage message) {
                if(courseDetails != null) {
                    deleteCourseRecord();
                    isEnrolled = false;
                    courseDetails.getCourseDetails().setIsEnrolled(false);
                    bindCourseDetails(courseDetails.getCourseDetails());
                }
                Intent intent = new Intent("enrolled_courses");
                LocalBroadcastManager.getInstance(CourseActivity.this).sendBroadcast(intent);
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * AlertDialog creates its buttons only when shown, so this runs after show(); before that
     * getButton returns null, which the checks allow for. Both buttons get the same colour with
     * different font files from assets.
     */
    private void styleDialogButtons() {
        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (negativeButton != null){
            negativeButton.setTextColor(ContextCompat.getColor(this, R.color.darkest_blue_new));
            negativeButton.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Lato-Bold.ttf"));
        }
        if (positiveButton != null){
            positiveButton.setTextColor(ContextCompat.getColor(this, R.color.darkest_blue_new));
            positiveButton.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Lato-Black.ttf"));
        }
    }

    /**
     * Each case handles one registered view. The cases for the demand, dynamic test, analysis,
     * share and related forum cards send logged-out users to the login dialog first.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.cvInfinityBanner: {
                AppUtils.logSubscriptionClick(this, "Course Ad");
                Bundle bundle = new Bundle();
                bundle.putString("catId", catId);
                bundle.putString("catName", catName);
                bundle.putString("courseId", courseId);
                bundle.putString("source", "Course Ad");
                // The ad text comes from the visible banner text when the custom banner layout is
                // showing, and otherwise from the banner type read from cached JSON.
                if (infinityBannerLayout.getVisibility() == View.VISIBLE) {
                    bundle.putString("ad_text", adMainText.getText().toString());
                } else {
                    bundle.putString("ad_text", bannerType);
                }
                bundle.putString("id", "cid=" + courseId);
                Intent intent = new Intent(this, SubscriptionPaymentActivity.class);
                intent.putExtras(bundle);
                // The reorder flag is added only when REORDER_TASKS is granted, which lets an
                // existing payment screen come to the front instead of opening a new one.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.REORDER_TASKS) == PackageManager.PERMISSION_GRANTED)
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);

                Bundle analyticsBundle = new Bundle();
                analyticsBundle.putString("Ad_Text", adMainText.getText().toString());
                analytics.logEvent("Course_Screen_Infinity_Ad_Click", analyticsBundle);
                break;
            }

            // Builds the raise-demand dialog. The user picks a type, which hides the picker and
            // shows a topic field worded for that type; typing brings up content suggestions, and
            // Submit checks the input before sending.
            case R.id.cvRaiseDemand: {
                if(TextUtils.isEmpty(session.getToken())) {
                    AppUtils.showLoginDialog(this, "Course Other Options");
                    return;
                }
                analytics.logEvent("CourseScr_improve_raise_demand_click", null);

                Bundle analyticsCourse = new Bundle();
                analyticsCourse.putString("Course_Name", courseTitleText.getText().toString());
                analytics.logEvent("Raise_Demand_Click", analyticsCourse);

                View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_raise_demand, null);
                final RelativeLayout suggestionsLayout = (RelativeLayout) dialogView.findViewById(R.id.rlLayout);
                final ProgressWheel progressWheel = (ProgressWheel) dialogView.findViewById(R.id.progress_wheel);
                final RadioGroup rgType = (RadioGroup) dialogView.findViewById(R.id.rgType);
                final EditText topicEdit = (EditText) dialogView.findViewById(R.id.etTopicName);
                topicEdit.setMinLines(3);
                EditText messageEdit = (EditText) dialogView.findViewById(R.id.etMessage);
                messageEdit.setVisibility(View.GONE);
                final TextView typeText = (TextView) dialogView.findViewById(R.id.tvType);
                typeText.setText("What else do you need in this Course?");
                final TextView tvTopicLabel = (TextView) dialogView.findViewById(R.id.tvTopicLabel);

                // Choosing a type hides the question and the radio group, so the type cannot be
                // changed later in the same dialog.
                rgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        typeText.setVisibility(View.GONE);
                        rgType.setVisibility(View.GONE);

                        int checkedRadioButtonId = group.getCheckedRadioButtonId();
                        switch (checkedRadioButtonId) {
                            case R.id.rbDocument:
                                tvTopicLabel.setText("You need Documents for which topic?");
                                topicEdit.setHint("Name a topic where you need more documents");
                                break;
                            case R.id.rbTest:
                                tvTopicLabel.setText("You need Tests for which topic?");
                                topicEdit.setHint("Name a topic where you need more tests");
                                break;
                            case R.id.rbVideo:
                                tvTopicLabel.setText("You need Videos for which topic?");
                                topicEdit.setHint("Name a topic where you need more videos");
                                break;
                        }
                        tvTopicLabel.setVisibility(View.VISIBLE);
                        topicEdit.setVisibility(View.VISIBLE);
                    }
                });

                // The overlay is looked up again for each dialog, replacing the field that
                // searchContentSuggestions uses. A tap on it closes the suggestion list only when
                // there are suggestions.
                suggestionsOverlay = dialogView.findViewById(R.id.trans_overlay);
                suggestionsOverlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (suggestionTitles.size() != 0) {
                            suggestionsLayout.setVisibility(View.GONE);
                            suggestionTitles.clear();
                            suggestionContents.clear();
                            suggestionAdapter.notifyDataSetChanged();
                            suggestionsOverlay.setVisibility(View.GONE);
                        }
                    }
                });
                RecyclerView suggestionsRecycler = (RecyclerView) dialogView.findViewById(R.id.rvSuggestions);
                suggestionsRecycler.setLayoutManager(new LinearLayoutManager(this));
                // The same suggestionAdapter and its shared lists are reused for every dialog
                // opened from this screen.
                suggestionsRecycler.setAdapter(suggestionAdapter);
                topicEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // search once a word has been completed with a space
                        if (s.length() > 0 && s.length() > 3 && s.charAt(s.length() - 1) == ' ') {
                            final String query = s.toString().trim();
                            if (!lastQuery.equalsIgnoreCase(query)) {
                                searchContentSuggestions(query, suggestionsLayout, progressWheel);
                            }
                        } else {
                            suggestionsLayout.setVisibility(View.GONE);
                            lastQuery = "";
                            suggestionContents.clear();
                            suggestionTitles.clear();
                            suggestionAdapter.notifyDataSetChanged();
                            suggestionsOverlay.setVisibility(View.GONE);
                        }
                    }
                });
                // The Submit button is given a null listener here and its real listener in onShow,
                // so a failed check can keep the dialog open instead of closing it.
                alertDialog = new AlertDialog.Builder(this).setView(dialogView)
                        .setCancelable(false)
                        .setPositiveButton("Submit", null)
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).create();
                // Returning true consumes the back key, so back never closes the dialog; it only
                // hides and clears the suggestion list. Other keys go on to the text field.
                alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            suggestionsLayout.setVisibility(View.GONE);
                            suggestionTitles.clear();
                            suggestionContents.clear();
                            suggestionAdapter.notifyDataSetChanged();
                            suggestionsOverlay.setVisibility(View.GONE);
                            return true;
                        }
                        return false;
                    }
                });

                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        // Buttons exist only after show, which is why their listeners are attached
                        // in the show callback.
                        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        positiveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Submit is disabled at once to block double taps, enabled again
                                // when a check fails, and the dialog closes after a valid
                                // submission.
                                view.setEnabled(false);
                                if (rgType.getCheckedRadioButtonId() == -1) {
                                    Toast.makeText(CourseActivity.this, "Please select type", Toast.LENGTH_SHORT).show();
                                    view.setEnabled(true);
                                    return;
                                }
                                final String topicName = topicEdit.getText().toString().trim();
                                if (TextUtils.isEmpty(topicName)) {
                                    topicEdit.setError("Please enter topic name");
                                    view.setEnabled(true);
                                    return;
                                }

                                int checkedRadioButtonId = rgType.getCheckedRadioButtonId();
                                String demandType = "";
                                // Type codes: video is 1, document is 2 and test is 3. The default
                                // of 2 is only a fallback, because a type must be checked to reach
                                // this point.
                                int type = 2;
                                switch (checkedRadioButtonId) {
                                    case R.id.rbVideo:
                                        demandType = "Video";
                                        type = 1;
                                        break;
                                    case R.id.rbDocument:
                                        demandType = "Document";
                                        type = 2;
                                        break;
                                    case R.id.rbTest:
                                        demandType = "Test";
                                        type = 3;
                                        break;
                                }
                                Bundle bundle = new Bundle();
                                bundle.putString("courseId", courseId);
                                bundle.putString("value", demandType);
                                bundle.putString("topic", topicName);
                                analytics.logEvent("CourseScr_Raise_Demand", bundle);
                                raiseDemand(topicName, type);
                                alertDialog.dismiss();
                            }
                        });

                        Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        negativeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                suggestionsLayout.setVisibility(View.GONE);
                                suggestionTitles.clear();
                                suggestionContents.clear();
                                suggestionAdapter.notifyDataSetChanged();
                                suggestionsOverlay.setVisibility(View.GONE);
                                alertDialog.dismiss();
                            }
                        });

                    }
                });
                // Every way of closing the dialog passes through here, so the shared suggestion
                // lists are always left empty for the next dialog.
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        suggestionsLayout.setVisibility(View.GONE);
                        suggestionContents.clear();
                        suggestionTitles.clear();
                        suggestionAdapter.notifyDataSetChanged();
                        suggestionsOverlay.setVisibility(View.GONE);
                    }
                });
                try {
                    if (!isFinishing() && !isDestroyed()) {
                        alertDialog.show();
                        // Styling needs the buttons that show() has just created.
                        styleDialogButtons();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }

            case R.id.cvViewMoreOthers:
                analytics.logEvent("CourseScr_Options_view_more", null);
                // The view-more card hides itself and shows the leave card only for an enrolled
                // user.
                binding.cvViewMoreOthers.setVisibility(View.GONE);
                if(isEnrolled)
                    leaveCourseCard.setVisibility(View.VISIBLE);
                else
                    leaveCourseCard.setVisibility(View.GONE);
                break;

            case R.id.cvSearchCourse:
                analytics.logEvent("CourseScr_Options_view_more", null);
                break;

            case R.id.cvDynamicTest:
                if(TextUtils.isEmpty(session.getToken())) {
                    AppUtils.showLoginDialog(this, "Course Other Options");
                    return;
                }
                analytics.logEvent("CourseScr_dynamic_test_click", null);
                startActivity(new Intent(this, DynamicPopularTestActivity.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;

            case R.id.cvAnalysis: {
                if(TextUtils.isEmpty(session.getToken())) {
                    AppUtils.showLoginDialog(this, "Course Other Options");
                    return;
                }
                analytics.logEvent("CourseScr_view_analysis_click", null);
                Intent intent = new Intent(this, CourseAnalysisActivity.class);
                intent.putExtra("courseId", courseId);
                intent.putExtra("courseName", courseTitleText.getText().toString());
                startActivity(intent);
                break;
            }

            case R.id.cvShareCourse: {
                if (TextUtils.isEmpty(session.getToken())) {
                    AppUtils.showLoginDialog(this, "Course Other Options");
                } else {
                    analytics.logEvent("CourseScr_share", null);
                    // The counter picks the dialog: a count of 1 gives the share dialog, an even
                    // count the referral dialog, and an odd count above 1 the share dialog. For
                    // example, 4 gives referral and 7 gives share.
                    if (viewCount == 1) showShareDialog();
                    else if (viewCount % 2 == 0) showReferralDialog();
                    else showShareDialog();
                }
                break;
            }

            case R.id.cvLeaveCourse: {
                analytics.logEvent("CourseScr_leave", null);
                String message = "Are you sure you want to leave the course?";
                // After confirmation the leave card fades out over 500 ms. The unenroll request
                // and the rating dialog start when the fade begins, and at the end the card is
                // hidden and its alpha set back to 1 so it is fully visible if shown again.
                CommonDialog.getInstance(this).showDialog(null, message, "Yes", "No", false, new CommonDialog.CommonDialogListener() {
                    @Override
                    public void onPositiveClick() {
                        ObjectAnimator animator = ObjectAnimator.ofFloat(leaveCourseCard, View.ALPHA, 1, 0);
                        animator.setDuration(500);
                        animator.setRepeatCount(0);
                        animator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                unenrollCourse();
                                showRatingDialog();
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                leaveCourseCard.setVisibility(View.GONE);
                                leaveCourseCard.setAlpha(1f);

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                        animator.start();
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                });
                break;
            }

            // The key must match the one passed to showDemo in onCreate for the hint to stay
            // dismissed.
            case R.id.btnDone1: {
                demoContentCard.setVisibility(View.GONE);
                SharedPreferences demoPrefs = getSharedPreferences("show_demo", MODE_PRIVATE);
                SharedPreferences.Editor editor = demoPrefs.edit();
                editor.putBoolean("demo_course_content", true);
                editor.apply();
                break;
            }

            case R.id.btnDone6: {
                demoLeaveCard.setVisibility(View.GONE);
                SharedPreferences demoPrefs = getSharedPreferences("show_demo", MODE_PRIVATE);
                SharedPreferences.Editor editor = demoPrefs.edit();
                editor.putBoolean("demo_leave_course", true);
                editor.apply();
                break;
            }

            case R.id.ivBackButton:
                finish();
                break;

            case R.id.ivShare: {
                AppUtils.logShareClick(this, "Course Screen Top");
                // Raises the stored referral dialog count by one before showing the referral
                // dialog.
                int count = prefs.getInt("referral_dialog_count", 0);
                prefs.edit().putInt("referral_dialog_count", count + 1).apply();
                showReferralDialog();
                break;
            }

            // Logged-out users get the login dialog instead of an enroll request.
            case R.id.tvEnrollNow: //this is shown when Course is Not Enrolled
                if(TextUtils.isEmpty(session.getToken())) {
                    AppUtils.showLoginDialog(this, "Join Course");
                } else {
                    enrollCourse();
                }
                break;

            case R.id.tvSubmit:
                // Uses the rating chosen in the on-screen radio group together with the trimmed
                // comment, so Average or Poor without a comment only shows the toast.
                submitRating(selectedRating, commentEdit.getText().toString().trim());
                break;

            case R.id.tvUpload: {
                analytics.logEvent("CourseScr_improve_upload_click", null);
                Bundle uploadBundle = new Bundle();
                uploadBundle.putString("courseId", courseId);
                uploadBundle.putString("catId", catId);
                uploadBundle.putString("catName", catName);
                Intent uploadIntent = new Intent(this, UploadActivity.class);
                uploadIntent.putExtras(uploadBundle);
                startActivity(uploadIntent);
                break;
            }

            case R.id.tvNotNow: {
                // Hides the prompt for now only; nothing is saved, so choosing Excellent again
                // shows it again.
                ratingPrompt.setVisibility(View.GONE);
                Bundle analyticsBundle = new Bundle();
                analyticsBundle.putString("Screen_Name", "Course Screen");
                analytics.logEvent("PlayStore_Rating_Dismiss", analyticsBundle);
                break;
            }

            case R.id.tvOkay: {
                ratingPrompt.setVisibility(View.GONE);
                // The saved flag stops the Excellent choices on this screen and in the rating
                // dialog from showing the prompt again.
                SharedPreferences.Editor ratingEditor = appRaterPrefs.edit();
                ratingEditor.putBoolean("play_store_rated", true);
                ratingEditor.apply();
                Bundle analyticsBundle = new Bundle();
                analyticsBundle.putString("Screen_Name", "Course Screen");
                analytics.logEvent("PlayStore_Rating_Given", analyticsBundle);
                AppUtils.openPlayStore(this);
                break;
            }

        }
    }

    @SuppressLint("ApplySharedPref")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 200 is a purchase result, 810 is a Google Sign-In result, and 3338 is a one-tap
        // credential result.
        switch (requestCode) {
            case 200:
                if (resultCode == RESULT_OK) {
                    // onActivityResult runs before onResume, and purchaseReceiver stays registered
                    // while the screen is paused, so it receives this broadcast.
                    Intent intent = new Intent("content_purchased");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
                break;
            case 810: {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if(result != null) {
                    if (result.isSuccess()) {
                        GoogleSignInAccount acct = result.getSignInAccount();
                        if (acct != null) {
                            // Stays empty when the account has no photo.
                            String personPhotoUrl = "";
                            if (acct.getPhotoUrl() != null)
                                personPhotoUrl = acct.getPhotoUrl().toString();

                            AppUtils.loginWithGoogle(this, acct.getDisplayName(), acct.getEmail(), acct.getId(),
                                    acct.getIdToken(), personPhotoUrl, false);
                        } else {
                            Toast.makeText(CourseActivity.this,
                                    getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Both cancelled and other failures close the loading dialog; only the
                        // toast text differs.
                        if (result.getStatus().getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                            Toast.makeText(this, R.string.google_login_cancelled, Toast.LENGTH_LONG).show();
                            LoadingDialog.dismiss();
                        } else {
                            Toast.makeText(CourseActivity.this,
                                    getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            LoadingDialog.dismiss();
                        }
                    }
                }
                break;
            }

            case 3338:
                try {
                    // getSignInCredentialFromIntent throws ApiException when the one-tap flow was
                    // cancelled or failed. An ID token is used first, and a saved password only
                    // when there is no token.
                    SignInCredential credential = Identity.getSignInClient(this)
                            .getSignInCredentialFromIntent(data);
                    String idToken = credential.getGoogleIdToken();
                    String username = credential.getId();
                    String password = credential.getPassword();
                    if (idToken != null) {
                        // Got an ID token from Google
                        new GoogleLoginTask(this, idToken).execute();
                        AppLogger.log(TAG, "Got ID token.");
                    } else if (password != null) {
                        // Got a saved username and password
                        AppUtils.loginWithPassword(this, username, password);
                        AppLogger.log(TAG, "Got password.");
                    }
                } catch (ApiException e) {
                    switch (e.getStatusCode()) {
                        case CommonStatusCodes.CANCELED:
                            AppLogger.log(TAG, "One-tap dialog was closed.");
                            AppUtils.showLoginOptions(this, "Course Content");
                            // Committed synchronously so the count is stored at once, which is why
                            // the method suppresses the ApplySharedPref lint check.
                            oneTapCancelCount++;
                            prefs.edit().putInt("one_tap_cancel_count", oneTapCancelCount).commit();
                            break;
                        case CommonStatusCodes.NETWORK_ERROR:
                            AppLogger.log(TAG, "One-tap encountered a network error.");

                            Toast.makeText(this, R.string.something_went_wrong,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            AppLogger.log(TAG, "Couldn't get credential from result."
                                    + e.getLocalizedMessage());

                            Toast.makeText(this, R.string.something_went_wrong,
                                    Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the signed-in account of the Google client each time the screen stops.
        if(signInClient != null)
            signInClient.signOut();
    }

    /**
     * Fills the header, cards and banners from one course and sets catId and catName, which the
     * click handlers use. It reads isEnrolled, so callers set that first, and it runs again after
     * enroll and leave.
     */
    final void bindCourseDetails(final Course course) {
        courseTitleText.setText(course.getTitle());
        AppUtils.logScreenView(this, "MainCourse: " + course.getTitle());

        if(!course.isOwner() && !isEnrolled) { // offer enrolling to users who neither own nor joined the course
            binding.cvAnalysis.setVisibility(View.GONE);
            enrollNowText.setVisibility(View.VISIBLE);
            progressCard.setVisibility(View.GONE);
        }
        else {
            // Owners are treated as enrolled from here on, which affects the upgrade, feedback and
            // view-more checks.
            isEnrolled = true;
            enrollNowText.setVisibility(View.GONE);
            binding.cvAnalysis.setVisibility(View.VISIBLE);
        }

        // The upgrade card needs an enrolled, unsubscribed, logged-in user, an Infinity course and
        // an even view count: a count of 6 shows it and 7 hides it.
        if (isEnrolled && !isSubscribed && course.isCourseInInfinity() && viewCount % 2 == 0 && !TextUtils.isEmpty(session.getToken())){
            upgradeCard.setVisibility(View.VISIBLE);
            analytics.logEvent("CourseScr_bottom_floating_act_ad_visible", null);
            upgradeCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.logSubscriptionClick(CourseActivity.this, "Course Bottom Floating Ad");
                    Bundle bundle = new Bundle();
                    bundle.putString("catId", catId);
                    bundle.putString("catName", catName);
                    bundle.putString("courseId", courseId);
                    bundle.putString("source", "Course Ad");
                    bundle.putString("ad_text", "ValmeRix Infinity");
                    bundle.putString("id", "cid=" + courseId);
                    Intent intent = new Intent(CourseActivity.this, SubscriptionPaymentActivity.class);
                    intent.putExtras(bundle);
                    if (ContextCompat.checkSelfPermission(CourseActivity.this, Manifest.permission.REORDER_TASKS) == PackageManager.PERMISSION_GRANTED)
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    analytics.logEvent("CourseScr_bottom_floating_act_ad_click", null);
                }
            });
        }
        else
            upgradeCard.setVisibility(View.GONE);

        // Asks for feedback only on an unrated course the user is enrolled in, from the sixth
        // opening of this screen onward.
        if (course.getRated() == 0 && isEnrolled && viewCount > 5) {
            feedbackCard.setVisibility(View.VISIBLE);
            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString("Screen_Name", "Course Screen");
            analytics.logEvent("Rating_Shown", analyticsBundle);
        }
        else
            feedbackCard.setVisibility(View.GONE);

        if (course.getEnrolled() > 0) {
            // Integer division by 10: 12345 enrolled becomes 1234, shown as "1,234 students
            // learning this week". A count of 0 leaves the text as it was.
            long count = (course.getEnrolled() / 10);
            enrolledUsersText.setText(String.format("%s students learning this week", countFormat.format(count)));
        }

        if(!TextUtils.isEmpty(course.getImage()) && !isFinishing() && !isDestroyed()) {
            // Spaces in the image URL are replaced with '+' before Glide loads it, and nothing is
            // loaded once the activity is finishing or destroyed.
            Glide.with(this)
                    .load(course.getImage().replace(" ", "+"))
                    .placeholder(R.mipmap.no_image_icon)
                    .dontAnimate().into(courseImage);
        }

        userNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!TextUtils.isEmpty(session.getToken()))
                    CourseNavigator.openUserProfile(CourseActivity.this, course.getUserId());
            }
        });

        // The "Includes: " prefix from the helper text is removed and "Includes " is put in front.
        String includesString = "Includes " + AppUtils.getIncludesText(String.valueOf(course.getDocCount()), String.valueOf(course.getQuizCount()), String.valueOf(course.getVidCount())).replace("Includes: ", "");
        descriptionText.setText(includesString);
        userNameText.setText(AppUtils.fromHtml("By <u>" + course.getName() + "</u>"));

        // This runs after the enrollment check and decides the analysis card's final state, so a
        // course with tests shows it even to a user who is not enrolled.
        if(course.getQuizCount() > 0) {
            binding.cvDynamicTest.setVisibility(View.VISIBLE);
            binding.cvAnalysis.setVisibility(View.VISIBLE);
        }
        else {
            binding.cvDynamicTest.setVisibility(View.GONE);
            binding.cvAnalysis.setVisibility(View.GONE);
        }

        if (course.getAvgRating() > 0) {
            ratingText.setText(String.format("Rated %s Stars ", ratingFormat.format(course.getAvgRating())));
        } else {
            binding.cvRating.setVisibility(View.GONE);
        }

        // This second check decides whether the rating card shows: for example, average 4.26 from
        // 120 users reads "Rated 4.3 Stars (120 users)", while 50 users or fewer hide the card.
        if (course.getUsersRated() > 50) {
            binding.cvRating.setVisibility(View.VISIBLE);
            ratingText.append(String.format("(%s users)", course.getUsersRated()));
        } else {
            binding.cvRating.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(course.getCatId()) && !TextUtils.isEmpty(course.getCatName())) {
            catId = course.getCatId();
            catName = course.getCatName();
            relatedForumText.setText(catName + " Study Group");
            // The three setText calls after the banner setup replace any text it put in those
            // views.
            AppUtils.setupInfinityBanner(CourseActivity.this, infinityBannerLayout, adMainText, adSubText, adSubText2, logoImage, bannerImage, startText, catName);
            adMainText.setText("Unlock all Courses");
            adSubText.setText("All Tests, Videos and Notes");
            logoImage.setImageResource(R.drawable.ic_vip_pass);
            binding.cvRelatedForum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(TextUtils.isEmpty(session.getToken())) {
                        AppUtils.showLoginDialog(CourseActivity.this, "Course Other Options");
                        return;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("chat_group_id", catId);
                    bundle.putString("chat_group_name", catName);
                    Intent intent = new Intent(CourseActivity.this, GroupChatActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    analytics.logEvent("CourseScr_study_group", null);
                }
            });
        }
        else
            binding.cvRelatedForum.setVisibility(View.GONE);

        //infinity Banner card visibility
        if (!course.isCourseInInfinity() || TextUtils.isEmpty(session.getToken()))
            infinityBannerCard.setVisibility(View.GONE);
        else if (isSubscribed) { //just show Renew button
            infinityBannerCard.setVisibility(View.GONE);
            String endDate = prefs.getString("infinity_end_date", "");
            if(!TextUtils.isEmpty(endDate)) {
                try {
                    // The end date is parsed with the default locale. The day count is truncated,
                    // so 36 hours left gives 1 day, and the reminder appears once 30 or fewer
                    // whole days remain.
                    final long milliseconds = new SimpleDateFormat("MMM dd, yyyy").parse(endDate).getTime() - System.currentTimeMillis();
                    final int days = (int) (milliseconds/(1000*60*60*24));

                    // show the renew reminder during the last 30 days
                    if(days <= 30) {
                        renewView.setVisibility(View.VISIBLE);
                        // Reuses the infinityTimer field, so a rebind and onDestroy cancel this
                        // countdown too.
                        if(infinityTimer != null)
                            infinityTimer.cancel();
                        infinityTimer = new CountDownTimer(milliseconds, 1000) {
                            public void onTick(long millisUntilFinished) {
                                // Each unit is what remains after the larger units, padded with a
                                // zero below 10: 2 days 5 hours 7 minutes 30 seconds shows 02, 05,
                                // 07 and 30.
                                if (TimeUnit.MILLISECONDS.toDays(millisUntilFinished) < 10)
                                    binding.renew.tvDays.setText(AppUtils.fromHtml("<b>0" + TimeUnit.MILLISECONDS.toDays(millisUntilFinished) +
                                            "</b><br><small>Days</small><br>"));
                                else
                                    binding.renew.tvDays.setText(AppUtils.fromHtml("<b>" + TimeUnit.MILLISECONDS.toDays(millisUntilFinished) +
                                            "</b><br><small>Days</small><br>"));
                                if (TimeUnit.MILLISECONDS.toHours(millisUntilFinished) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(millisUntilFinished)) < 10)
                                    binding.renew.tvHours.setText(AppUtils.fromHtml("<b>0" + (TimeUnit.MILLISECONDS.toHours(millisUntilFinished) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(millisUntilFinished)))
                                            + "</b><br><small>Hrs</small><br>"));
                                else
                                    binding.renew.tvHours.setText(AppUtils.fromHtml("<b>" + (TimeUnit.MILLISECONDS.toHours(millisUntilFinished) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(millisUntilFinished)))
                                            + "</b><br><small>Hrs</small><br>"));
                                if (TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)) < 10)
                                    binding.renew.tvMinutes.setText(AppUtils.fromHtml("<b>0" + (TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)))
                                            + "</b><br><small>Min</small><br>"));
                                else
                                    binding.renew.tvMinutes.setText(AppUtils.fromHtml("<b>" + (TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)))
                                            + "</b><br><small>Min</small><br>"));
                                if (TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)) < 10)
                                    binding.renew.tvSeconds.setText(AppUtils.fromHtml("<b>0" + (TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)))
                                            + "</b><br><small>Sec</small><br>"));
                                else
                                    binding.renew.tvSeconds.setText(AppUtils.fromHtml("<b>" + (TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)))
                                            + "</b><br><small>Sec</small><br>"));
                            }

                            public void onFinish() {
                                binding.renew.tvDays.setText(AppUtils.fromHtml("<b>0</b><br><small>Days</small><br>"));
                                binding.renew.tvHours.setText(AppUtils.fromHtml("<b>0</b><br><small>Hrs</small><br>"));
                                binding.renew.tvMinutes.setText(AppUtils.fromHtml("<b>0</b><br><small>Min</small><br>"));
                                binding.renew.tvSeconds.setText(AppUtils.fromHtml("<b>0</b><br><small>Sec</small><br>"));
                            }
                        }.start();

                        renewView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AppUtils.logSubscriptionClick(CourseActivity.this, "Course Renew button");
                                Bundle bundle = new Bundle();
                                bundle.putString("catId", catId);
                                bundle.putString("catName", catName);
                                bundle.putString("courseId", courseId);
                                bundle.putString("source", "Course Screen Renew Reminder");
                                bundle.putString("ad_text", timeLeftText.getText().toString());
                                bundle.putString("id", "cid=" + courseId);
                                Intent intent = new Intent(CourseActivity.this, SubscriptionPaymentActivity.class);
                                intent.putExtras(bundle);
                                if (ContextCompat.checkSelfPermission(CourseActivity.this, Manifest.permission.REORDER_TASKS) == PackageManager.PERMISSION_GRANTED)
                                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(intent);
                            }
                        });
                    }
                    else
                        renewView.setVisibility(View.GONE);
                }
                catch (Exception e) {
                    // An end date that cannot be parsed hides the renewal reminder.
                    e.printStackTrace();
                    renewView.setVisibility(View.GONE);
                }
            }
        }
        else {
            // A logged-in, unsubscribed user on an Infinity course sees the banner. The cached
            // banner JSON supplies bannerType, which is logged when the custom layout is hidden.
            infinityBannerCard.setVisibility(View.VISIBLE);
            String bannerJson = prefs.getString("banner_data", "");
            if (!TextUtils.isEmpty(bannerJson)) {
                Gson gson = new Gson();
                BannerAd banner = gson.fromJson(bannerJson, new TypeToken<BannerAd>() {
                }.getType());
                bannerType = banner.getType();
            }
            Bundle bundle = new Bundle();
            if (infinityBannerLayout.getVisibility() == View.VISIBLE) {
                bundle.putString("Ad_Text", adMainText.getText().toString());
            } else {
                bundle.putString("Ad_Text", bannerType);
            }
            analytics.logEvent("Course_Screen_Infinity_Ad_Visible", bundle);
        }
    }

    /**
     * Restores the offer countdown saved in onPause. The stored value is in seconds, and the time
     * since it was saved is subtracted: 3600 seconds saved and 600 seconds away leaves 3,000,000
     * ms.
     */
    private void updateInfinityCountdown() {
        long remainingMillis = prefs.getLong("infinity_time_long", 0) * 1000;
        String savedDate = prefs.getString("infinity_time_date", "");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
        try {
            // With no saved date the stored time is used as it is; a date that cannot be parsed
            // also leaves it unchanged.
            if (!savedDate.isEmpty()) {
                final long savedTimeStamp = simpleDateFormat.parse(savedDate).getTime();
                final long currentTimestamp = System.currentTimeMillis();
                final long elapsed = currentTimestamp - savedTimeStamp;
                // subtract the time passed since the countdown was saved
                if (elapsed < remainingMillis) {
                    remainingMillis -= elapsed;
                } else {
                    remainingMillis = 0;
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Shown only to unsubscribed users and only when between 0 and 48 hours (172,800,000 ms)
        // remain; any running countdown is cancelled first so two never run at once.
        if (!isSubscribed && remainingMillis > 0 && remainingMillis < (48 * 60 * 60 * 1000)) {
            infinityTimerText.setVisibility(View.VISIBLE);
            if(infinityTimer != null)
                infinityTimer.cancel();
            infinityTimer = new CountDownTimer(remainingMillis, 1000) {
                @Override
                public void onTick(long l) {
                    // Stored in seconds so onPause can save it in the same unit that this method
                    // multiplies by 1000.
                    infinityTimeLeft = l/1000;
                    // Hours are not wrapped into days: 90,061,000 ms shows "25h 01m 01s".
                    infinityTimerText.setText(String.format(Locale.ENGLISH, "Offer ends in: %02dh %02dm %02ds"
                            , TimeUnit.MILLISECONDS.toHours(l)
                            , TimeUnit.MILLISECONDS.toMinutes(l) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(l))
                            , TimeUnit.MILLISECONDS.toSeconds(l) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(l))));
                }

                @Override
                public void onFinish() {
                    infinityTimerText.setVisibility(View.GONE);
                    infinityTimeLeft = 0;
                }
            };
            infinityTimer.start();
        } else {
            infinityTimerText.setVisibility(View.GONE);
        }
    }

    /**
     * Sorts by sortOrder in place, which reorders the caller's list. The adapter is created once
     * per screen; after that the new list replaces the old one only when their JSON differs, so an
     * unchanged record does not redraw the list.
     */
    final void showCourseContents(ArrayList<CourseContentList> contents, final String catId, final String catName, final String courseTitle) {
        if(contents != null && contents.size() != 0) {
            contentsRecycler.setVisibility(View.VISIBLE);
            Collections.sort(contents, new Comparator<CourseContentList>() {
                @Override
                public int compare(final CourseContentList o1, final CourseContentList o2) {
                    return Integer.compare(o1.getSortOrder(), o2.getSortOrder());
                }
            });
            // Comparing Gson output acts as a deep equality check, so the same contents in a new
            // object are treated as unchanged.
            String conListJson = gson.toJson(contents);
            String currContJson = gson.toJson(contentList);

            if (contentAdapter == null) {
                contentList.clear();
                contentList.addAll(contents);
                contentAdapter = new CourseContentAdapter(this, contentList, courseId, courseId, catId, catName, courseTitle, "Course Screen");
                contentsRecycler.setLayoutManager(new LinearLayoutManager(this));
                contentsRecycler.setAdapter(contentAdapter);
            } else if (!currContJson.equals(conListJson)) {
                contentList.clear();
                contentList.addAll(contents);
                contentAdapter.notifyDataSetChanged();
            }
        }
        else
            contentsRecycler.setVisibility(View.GONE);
    }

    /**
     * Stamps the object with the current time before serializing it, so the stored JSON and
     * course_date hold the same time that refreshIfStale checks later. The row is updated if it
     * exists and inserted otherwise; the passed object is changed.
     */
    final void saveCourseToDatabase(CourseDetailsObject courseDetails) {
        long millis = System.currentTimeMillis();
        Date now = new Date(millis);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
        String currentDate = simpleDateFormat.format(now);
        courseDetails.setLastUpdateTime(currentDate);
        String courseJson = new Gson().toJson(courseDetails);
        ContentValues contentValues = new ContentValues();
        contentValues.put("course_id", courseId);
        contentValues.put("course_string", courseJson);
        contentValues.put("course_date", currentDate);
        String[] projection = new String[]{"_id", "course_id"};
        Cursor cursor = this.getContentResolver().query(courseUri, projection, null, null, null);
        // The cursor is closed in both branches after the count check.
        if (cursor != null && cursor.getCount() >= 1) {
            //update record
            this.getContentResolver().update(courseUri, contentValues, null, null);
            cursor.close();
        } else {
            //insert record
            this.getContentResolver().insert(CourseContract.CourseEntry.CONTENT_URI, contentValues);
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Same pattern as showCourseContents. The first call fills the empty list without clearing it
     * and passes the current isEnrolled to the adapter, and later calls replace the list only when
     * its JSON differs.
     */
    final void showSubCourses(ArrayList<Course> subCourses) {
        if(subCourses != null && subCourses.size() != 0) {
            subCoursesRecycler.setVisibility(View.VISIBLE);
            Collections.sort(subCourses, new Comparator<Course>() {
                @Override
                public int compare(final Course o1, final Course o2) {
                    return Integer.compare(o1.getSortOrder(), o2.getSortOrder());
                }
            });
            String conListJson = gson.toJson(subCourses);
            String currContJson = gson.toJson(subCourseList);
            if (subCourseAdapter == null) {
                subCourseList.addAll(subCourses);
                subCourseAdapter = new SubCourseAdapter(this, subCourseList, isEnrolled, courseId);

                subCoursesRecycler.setLayoutManager(new LinearLayoutManager(this));
                subCoursesRecycler.setAdapter(subCourseAdapter);
            } else if (!currContJson.equals(conListJson)) {
                subCourseList.clear();
                subCourseList.addAll(subCourses);
                subCourseAdapter.notifyDataSetChanged();
            }
        }
        else
            subCoursesRecycler.setVisibility(View.GONE);
    }

    /**
     * Opened when leaving a course. The dialog cannot be cancelled; Excellent submits and closes
     * at once, while Average and Poor show a comment box. It shares the selectedRating field with
     * the on-screen rating group.
     */
    private void showRatingDialog() {
        final DialogCourseRatingBinding dialogBinding = DialogCourseRatingBinding
                .inflate(getLayoutInflater());
        dialog = new Dialog(CourseActivity.this);
        dialog.setCancelable(false);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(dialogBinding.getRoot());

        dialogBinding.rgRating.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rbExcellent: {
                        selectedRating = 5;
                        if(!appRaterPrefs.getBoolean("play_store_rated", false)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("Screen_Name", "Course Screen");
                            analytics.logEvent("PlayStore_Rating_Shown", bundle);
                        }
                        submitRating(selectedRating, "");
                        dialog.dismiss();
                        break;
                    }
                    case R.id.rbAverage:
                        selectedRating = 3;
                        dialogBinding.rgRating.setVisibility(View.GONE);
                        dialogBinding.llComment.setVisibility(View.VISIBLE);
                        break;
                    case R.id.rbPoor: {
                        selectedRating = 1;
                        dialogBinding.rgRating.setVisibility(View.GONE);
                        dialogBinding.llComment.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }
        });
        dialogBinding.tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = dialogBinding.etComment.getText().toString().trim();
                submitRating(selectedRating, comment);
                // submitRating refuses an empty comment, so the dialog stays open for one.
                if(!TextUtils.isEmpty(comment))
                    dialog.dismiss();
            }
        });
        try {
            if (!isFinishing() && !isDestroyed()) {
                dialog.show();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Both buttons reuse shareUrl when present and otherwise request a link with linkType 49 or
     * 50. The dialog cannot be cancelled, so the close icon is the only way out apart from
     * sharing.
     */
    private void showReferralDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_referral_info, null);
        dialogView.findViewById(R.id.tvValmeRixShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analytics.logEvent("Share_popup1_share", null);
                if (alertDialog != null)
                    alertDialog.dismiss();
                if(TextUtils.isEmpty(shareUrl))
                    shareCourseLink(0, 49);
                else
                    shareScreenshot(0, shareUrl);
            }
        });
        dialogView.findViewById(R.id.tvWhatsAppShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analytics.logEvent("Share_popup1_whatsapp", null);
                if (alertDialog != null)
                    alertDialog.dismiss();
                if(TextUtils.isEmpty(shareUrl))
                    shareCourseLink(1, 50);
                else
                    shareScreenshot(1, shareUrl);
            }
        });
        dialogView.findViewById(R.id.ivHideReferral).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analytics.logEvent("Share_popup1_cancel", null);
                if (alertDialog != null)
                    alertDialog.dismiss();
            }
        });
        alertDialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .create();
        try {
            if (!isFinishing() && !isDestroyed()) {
                alertDialog.show();
                analytics.logEvent("Share_popup1_view", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows one share text per dialog in turn, moving the stored index forward: with three texts
     * it goes 0, 1, 2 and back to 0. Both options request linkType 16 when no link is cached.
     */
    private void showShareDialog() {
        dialog = new Dialog(CourseActivity.this);
        dialog.setCancelable(true);
        final DialogShareCourseBinding dialogBinding = DialogShareCourseBinding.
                inflate(getLayoutInflater());
        dialog.setContentView(dialogBinding.getRoot());
        String[] courseShareTexts = getResources().getStringArray(R.array.course_share_text);
        // rotate through the share texts on every dialog
        int shareIndex = prefs.getInt("course_share_index", 0);
        dialogBinding.tvShareText.setText(courseShareTexts[shareIndex] + " and Earn \u20b950\nValmeRix Money when a friend joins");
        if (shareIndex == courseShareTexts.length - 1)
            prefs.edit().putInt("course_share_index", 0).apply();
        else
            prefs.edit().putInt("course_share_index", shareIndex + 1).apply();

        dialogBinding.llShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                AppUtils.logShareClick(CourseActivity.this, "Course Screen Normal Share");
                // Type 1 logs the normal share event; the other option logs type 3.
                logShareEvent(1);

                prefs.getInt("referral_dialog_count", 0);
                if(TextUtils.isEmpty(shareUrl))
                    shareCourseLink(0, 16);
                else
                    shareScreenshot(0, shareUrl);
            }
        });

        dialogBinding.llWhatsAppShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                AppUtils.logShareClick(CourseActivity.this, "Course Screen WhatsApp Share");
                logShareEvent(3);
                prefs.getInt("referral_dialog_count", 0);
                if(TextUtils.isEmpty(shareUrl))
                    shareCourseLink(1, 16);
                else
                    shareScreenshot(1, shareUrl);
            }
        });

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        try {
            if (!isFinishing() && !isDestroyed())
                dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The placeholder and spinner are hidden before the null check, so the spinner goes away even
     * when no details follow. isEnrolled is set before bindCourseDetails, which reads it.
     */
    private void renderCourse(CourseDetailsObject courseDetails) {
        placeholderLayout.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        progressWheel.setVisibility(View.GONE);
        progressWheel.stopSpinning();
        if(courseDetails.getCourseDetails() == null)
            return;
        isEnrolled = courseDetails.getCourseDetails().getIsEnrolled();
        Course course = courseDetails.getCourseDetails();
        bindCourseDetails(course);
        showCourseContents(courseDetails.getCourseContentList(), course.getCatId(), course.getCatName(), course.getTitle());
        showSubCourses(courseDetails.getSubCourses());
    }

    /**
     * Starts a quiet reload when the cached record is more than eight hours (28,800,000 ms) old: a
     * record saved nine hours ago reloads and one saved two hours ago does not. An empty timestamp
     * counts as the current time, so it does not reload, and a timestamp that cannot be parsed
     * does.
     */
    private void refreshIfStale(CourseDetailsObject courseDetails) {
        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
        String lastUpdateTime = courseDetails.getLastUpdateTime();

        if (TextUtils.isEmpty(lastUpdateTime)) {
            Date now = new Date(System.currentTimeMillis());
            lastUpdateTime = dateFormat.format(now);
        }

        try {
            final long diff = System.currentTimeMillis() - dateFormat.parse(lastUpdateTime).getTime();
            //call api to get details of Course from server if it is more than 8 hours old
            if (diff > (8L * 60 * 60 * 1000)) {
                loadCourseDetails(false, "");
            }
        } catch (ParseException e) {
            e.printStackTrace();
            loadCourseDetails(false, "");
        }
    }

    /**
     * Sends the enroll request. The "enrolled_courses" broadcast goes out for any response; only
     * status 200 marks the course as enrolled, shows the view-more card, saves and rebinds, and
     * any other status shows the server's message in an error dialog.
     */
    public void enrollCourse() {
        final String callerName = "Course_Enroll";
        CommonParams commonParams = new CommonParams.Builder()
                .add("apiKey", "YOUR_API_KEY")
                .add("token", session.getToken())
                .add("CourseId", courseId)
                .build();
        RestClient.getNewApiInterface().enrollCourse(commonParams.getMap())
                .enqueue(new ResponseResolver<StatusMessage>(this,true,true, callerName, commonParams.toString()) {
            @Override
            public void success(StatusMessage message) {
                Intent intent = new Intent("enrolled_courses");
                LocalBroadcastManager.getInstance(CourseActivity.this).sendBroadcast(intent);

                if(message.getStatus() == 200) {
                    isEnrolled = true;
                    binding.cvViewMoreOthers.setVisibility(View.VISIBLE);

                    if (courseDetails != null && courseDetails.getCourseDetails()!=null) {
                        courseDetails.getCourseDetails().setIsEnrolled(true);
                        saveCourseToDatabase(courseDetails);
                        bindCourseDetails(courseDetails.getCourseDetails());
                    }
                } else
                    simpleDialog.showDialog("Error!", message.getMessage(), getString(R.string.okay), false, new SimpleDialog.SimpleDialogCallback() {
                        @Override
                        public void onButtonClick() {

                        }
                    });
            }

            @Override
            public void failure(APIError error) {
            }
        });
    }

    /**
     * Scrolls to the top, takes the window's drawing cache as a JPEG at quality 80 named
     * screenshot.jpeg in the external cache folder (replacing the last one), and shares it through
     * FileProvider. Any Throwable, including a missing cache folder or provider, falls back to a
     * text-only share.
     */
    public void shareScreenshot(int shareType, String url) {
        scrollView.scrollTo(0, 0);
        try {
            View view = getWindow().getDecorView().getRootView();
            view.setDrawingCacheEnabled(true);
            Bitmap b = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);

            File file = new File(getExternalCacheDir(), "screenshot.jpeg");
            FileOutputStream fos = new FileOutputStream(file);
            b.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
            fos.close();

            String path = FileUtils.getPath(this, Uri.fromFile(file));
            File mFile = new File(path);
            // The authority is the package name plus ".provider", which must match the provider
            // declared in the manifest.
            Uri imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", mFile);
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            // Type 1 or 2 limits the intent to a fixed package; type 0 leaves the choice to the
            // system chooser.
            switch (shareType) {
                case 1:
                    sharingIntent.setPackage("com.whatsapp");
                    break;
                case 2:
                    sharingIntent.setPackage("com.facebook.katana");
            }
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "Check this course I joined on ValmeRix - \"" +
                    courseTitleText.getText().toString() +  "\"\non ValmeRix " + url);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            sharingIntent.setType("image/jpeg");
            // Grants the receiving app read access to the content URI for this share.
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(sharingIntent, "Share using...."));
        } catch (Throwable e) {
            e.printStackTrace();
            // fall back to sharing the text only
            shareViaIntent(shareType, url);

        }
    }

    /**
     * Text-only share. It checks that an app can handle the intent first, and for a targeted
     * package shows a toast when that app is not installed.
     */
    private void shareViaIntent(int shareType, String url) {
        final String text = "Check this course I joined on ValmeRix - \"" + courseTitleText.getText().toString() + "\"\non ValmeRix " + url;
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        PackageManager packageManager = getPackageManager();

        switch (shareType) {
            case 0:
                if (sendIntent.resolveActivity(packageManager) != null)
                    startActivity(Intent.createChooser(sendIntent, "Share using"));
                else
                    Toast.makeText(CourseActivity.this, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
                break;

            case 1:
                sendIntent.setPackage("com.whatsapp");
                if (sendIntent.resolveActivity(packageManager) != null)
                    startActivity(sendIntent);
                else
                    Toast.makeText(CourseActivity.this, "WhatsApp application not installed.", Toast.LENGTH_LONG).show();
                break;

            case 2:
                sendIntent.setPackage("com.facebook.katana");
                if (sendIntent.resolveActivity(packageManager) != null)
                    startActivity(sendIntent);
                else
                    Toast.makeText(CourseActivity.this, "Facebook application not installed.", Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Deletes this course's cached record; errors are printed and otherwise ignored.
     */
    private void deleteCourseRecord() {
        try {
            if(courseUri != null)
                getContentResolver().delete(courseUri, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only types 1 and 3 log an event; any other value logs nothing.
     */
    private void logShareEvent(int shareType) {
        Bundle bundle = new Bundle();
        bundle.putString("Screen_Name", "Course Screen");
        switch (shareType) {
            case 1:
                analytics.logEvent("Share_with_friend_share", bundle);
                break;
            case 3:
                analytics.logEvent("Share_with_friend_whatsapp", bundle);
                break;
        }
    }
}
