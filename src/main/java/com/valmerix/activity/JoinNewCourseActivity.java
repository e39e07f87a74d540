/*
 * Runs a course-picking screen. The user drills from main categories through sub-categories and
 * child categories to course lists, or searches by keyword. Picked courses go into a capped
 * selection strip and are enrolled in one request, after which the task is cleared and
 * HomeActivity opens. onCreate reads the intent extras to choose a default path (one fixed course
 * list, cap 10) or a browse path (main and divided sub-categories loaded from the server, cap 8),
 * and it starts sign-up when all five registration fields arrived. The activity owns the
 * ArrayLists and hands them by reference to its nested adapters, so each change to a list must be
 * followed by a notify call on the adapter showing it. onBackPressed unwinds the drill-down one
 * level per press, in the reverse of the order the taps built it.
 */
package com.valmerix.activity;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valmerix.adapter.CourseListAdapter;
import com.valmerix.adapter.CourseSelectionHelper;
import com.valmerix.asynctask.AlarmCancelTask;
import com.valmerix.callback.ItemClickCallback;
import com.valmerix.commerce.R;
import com.valmerix.commondialog.CommonDialog;
import com.valmerix.commondialog.SimpleDialog;
import com.valmerix.customViews.LoadingDialog;
import com.valmerix.databinding.ActivityJoinNewCourseBinding;
import com.valmerix.databinding.ExitDialogBinding;
import com.valmerix.datamodels.Category;
import com.valmerix.datamodels.Course;
import com.valmerix.datamodels.CourseWithCategories;
import com.valmerix.datamodels.StatusMessage;
import com.valmerix.datamodels.SubCategoryDivided;
import com.valmerix.datamodels.UserData;
import com.valmerix.retrofit2.APIError;
import com.valmerix.retrofit2.CommonParams;
import com.valmerix.retrofit2.ResponseResolver;
import com.valmerix.retrofit2.RestClient;
import com.valmerix.service.MyNotificationPublisher;
import com.valmerix.util.AppLogger;
import com.valmerix.util.AppUtils;
import com.valmerix.util.CourseNavigator;
import com.valmerix.util.DimensUtils;
import com.valmerix.util.ProgressWheel;
import com.valmerix.util.SessionManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Acts as the click listener for the three llContainer tiles, the search icon, proceed button,
 * search prompt, view-courses button, change-exam text and close button, all registered in
 * onCreate and dispatched by id in onClick.
 */
public class JoinNewCourseActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Taken from the show_all_courses extra. When true, the top banner shows and a sub-category or
     * child-category tap loads that category's courses directly instead of drilling one level
     * deeper.
     */
    private boolean showAllCourses;
    private ActivityJoinNewCourseBinding binding;
    /**
     * Ids of the courses picked for enrollment, kept in step with joinedCourses. Its size sets the
     * proceed button label and is checked against maxSelectableCourses, and enrollCourses sends it
     * comma-joined.
     */
    private ArrayList<String> selectedCourseIds;
    /**
     * Backing list of exploreCourseAdapter. It is cleared on several back-navigation levels and
     * when a single sub-category group resets the grid, and it is scanned by title when a course
     * is dropped from the selection strip.
     */
    ArrayList<Course> categoryCourses;
    /**
     * Search hits with already-selected course ids filtered out; a tapped hit is moved out of this
     * list into the selection so it cannot be picked twice.
     */
    private ArrayList<Course> searchCourses;
    private String firstName;
    private String lastName;
    private String email;
    private String password;
    private String gender;
    /**
     * Read only when the removed_all_courses extra is present; it decides whether the close button
     * opens the exit dialog or simply finishes.
     */
    private boolean removedAllCourses;
    private Dialog exitDialog;
    /**
     * Carries the staged loading-message runnables, the deferred enroll call and the delayed move
     * to HomeActivity; onDestroy drops everything still pending on it.
     */
    Handler mainHandler;
    /**
     * Looked up when the search icon is tapped. It is shown while search results exist and hidden
     * when results are cleared or a search fails.
     */
    private View searchOverlay;
    /**
     * True unless the default_selection extra says otherwise. It selects the default path with a
     * cap of 10 courses, and once no drill-down level is left it lets back leave the screen.
     */
    boolean defaultSelection = true;
    private TextView tryAgainButton;
    /**
     * Stays false when the intent has no extras at all, but defaults to true when extras exist
     * without this key. Together with showAllCourses being false, it makes onCreate schedule the
     * reminder alarm.
     */
    private boolean categoryNotification;
    private boolean showCategoryCourses;
    LinearLayout emptyLayout;
    View separatorView;
    FirebaseAnalytics analytics;
    /**
     * Course objects shown in the selection strip. EnrolledCourseAdapter holds this same list, so
     * a removal in the adapter's click handler changes the activity's selection directly.
     */
    private ArrayList<Course> joinedCourses;
    /**
     * A separate handler for the slow-request notice, so the notice can be removed on its own, and
     * onDestroy can clear it without reference to the stage chain on mainHandler.
     */
    private Handler delayHandler;
    /**
     * Shared with subCategoryAdapter. It is filled when a divided result has a single group, or
     * appended to from a grid when inSubCategoryView is set, and it is cleared on several back
     * levels.
     */
    ArrayList<Category> subCategories;
    /**
     * Shared with childCategoryAdapter. A non-empty list marks the deepest drill-down level, which
     * back clears first after closing search.
     */
    ArrayList<Category> childCategories;
    /**
     * Main categories after sorting by orderBy, minus the first two. The third tile builds
     * MainCategoryAdapter directly on this list.
     */
    private ArrayList<Category> mainCategories;
    private ArrayList<Category> searchCategories;
    private MainCategoryAdapter mainCategoryAdapter;
    SubCategoryAdapter subCategoryAdapter;
    private SearchCategoryAdapter searchCategoryAdapter;
    ChildCategoryAdapter childCategoryAdapter;
    private EnrolledCourseAdapter enrolledCourseAdapter;
    SessionManager userSession;
    /**
     * Assigned in onCreate on both paths. Its tap handler opens the course screen for that course
     * rather than adding it to the selection.
     */
    CourseListAdapter exploreCourseAdapter;
    private TextView placeholderText;
    /**
     * The last keyword sent to search. A new request with the same text, ignoring case, is not
     * sent. It resets to empty when the text stops ending in a space or the search back button is
     * pressed.
     */
    private String lastSearchQuery = "";
    /**
     * Title of the current top-level choice. It is passed to JoinNewCourseActivity2, and back
     * compares it to "Class 1 - Class 12" to rebuild the sub-category grid with 3 columns; any
     * other title gets 2.
     */
    private String mainCategoryName;
    private CourseListAdapter searchCourseAdapter;
    /**
     * Overwritten in onCreate: 10 on the default path, 8 on the browse path. A search hit tapped
     * once the selection has reached the cap is ignored.
     */
    private int maxSelectableCourses = 8;
    private String categoryName;
    private LinearLayout noInternetLayout;
    /**
     * Link stored under clicked_link. After a successful sign-up or enrollment it is passed to the
     * deep-link handler, and the preference is then removed so the link is handled once.
     */
    private String referrerUrl;
    private SharedPreferences preferences;
    private boolean fromLeaveActivity;
    /**
     * When true, back and open() treat the sub-categories as taken from the expandable list. Back
     * then clears subCategories and shows mainExpandList again instead of rebuilding the grid.
     * Back resets it to false on returning to the top.
     */
    boolean inSubCategoryView;
    /**
     * Heading restored when back returns to the top level; when empty, the explore string is used
     * instead.
     */
    private String defaultTitle = "";

    /**
     * Starts at 1. A failed enrollment at 1 raises it to 2 and retries without asking. A failure
     * at 2 shows the retry dialog, whose positive button sets it back to 1.
     */
    private int retryCount = 1;
    private Runnable settingUpRunnable;
    private Runnable creatingProfileRunnable;
    private Runnable addingCoursesRunnable;
    /**
     * Posted on delayHandler 10000 ms after each enrollment attempt. It replaces the loading text
     * only if no result has removed it by then.
     */
    private Runnable slowRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding is inflated before applyTheme and setContentView, and its root becomes the
        // content view, so the later findViewById lookups resolve inside that same hierarchy.
        binding = ActivityJoinNewCourseBinding.inflate(getLayoutInflater());
        AppUtils.applyTheme(this);
        setContentView(binding.getRoot());
        analytics = FirebaseAnalytics.getInstance(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        referrerUrl = preferences.getString("clicked_link", "");
        // Both handlers use the no-argument constructor on the main thread, so their runnables run
        // on the UI looper and can show dialogs.
        mainHandler = new Handler();
        delayHandler = new Handler();
        // The stage messages form a chain. enrollCourses posts this runnable after 1500 ms; it
        // posts creatingProfileRunnable after another 1500 ms, which posts addingCoursesRunnable
        // 1500 ms after that. The text therefore changes at about 1.5 s, 3 s and 4.5 s unless a
        // result removes the pending step first.
        settingUpRunnable = new Runnable() {
            @Override
            public void run() {
                LoadingDialog.show(JoinNewCourseActivity.this, "Setting up account");
                // Because each stage schedules the next, cancelling only the first stage after it
                // has run would not stop the rest. The result callbacks in enrollCourses therefore
                // remove all three stages.
                mainHandler.postDelayed(creatingProfileRunnable, 1500);
            }
        };
        creatingProfileRunnable = new Runnable() {
            @Override
            public void run() {
                LoadingDialog.show(JoinNewCourseActivity.this, "Creating Your Profile");
                mainHandler.postDelayed(addingCoursesRunnable, 1500);
            }
        };
        addingCoursesRunnable = new Runnable() {
            @Override
            public void run() {
                LoadingDialog.show(JoinNewCourseActivity.this, "Adding your Courses");
            }
        };
        slowRunnable = new Runnable() {
            @Override
            public void run() {
                LoadingDialog.show(JoinNewCourseActivity.this, "Sorry, this is taking longer than usual. We'll keep trying to fetch your data.");
            }
        };
        userSession = new SessionManager(this);
        // Missing string keys become empty strings. Any empty registration field later fails the
        // check that starts signUpUser.
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            firstName = bundle.getString("first_name", "");
            lastName = bundle.getString("last_name", "");
            email = bundle.getString("email_address", "");
            password = bundle.getString("password", "");
            gender = bundle.getString("gender", "");
            showAllCourses = bundle.getBoolean("show_all_courses", false);
            fromLeaveActivity = bundle.getBoolean("isFromLeaveActivity", false);
            AppLogger.logInfo("isLeave", String.valueOf(fromLeaveActivity));
            // Defaults to true here, unlike the field's false when there are no extras at all.
            categoryNotification = bundle.getBoolean("category_notification", true);
            showCategoryCourses = bundle.getBoolean("show_category_courses", false);
            // The banner at the top is shown only when all courses are requested.
            if (!showAllCourses) {
                binding.topBannerLayout.setVisibility(View.GONE);
            } else {
                binding.topBannerLayout.setVisibility(View.VISIBLE);
            }
        }

        // hasExtra is tested first, so getExtras() is non-null where it is read. INVISIBLE keeps
        // the close button's layout space while hiding it.
        if (getIntent().hasExtra("removed_all_courses")) {
            binding.closeButton.setVisibility(View.VISIBLE);
            removedAllCourses = getIntent().getExtras().getBoolean("removed_all_courses", false);
        } else {
            binding.closeButton.setVisibility(View.INVISIBLE);
        }

        // The value from the intent is used when the key is present; otherwise the default path is
        // taken.
        if (getIntent().hasExtra("default_selection")) {
            defaultSelection = getIntent().getExtras().getBoolean("default_selection", false);
        } else {
            defaultSelection = true;
        }

        // The lists are created before the adapters below, because each adapter keeps the list
        // reference and reads it on every bind.
        categoryCourses = new ArrayList<>();
        selectedCourseIds = new ArrayList<>();
        joinedCourses = new ArrayList<>();
        subCategories = new ArrayList<>();
        childCategories = new ArrayList<>();
        searchCourses = new ArrayList<>();
        mainCategories = new ArrayList<>();
        searchCategories = new ArrayList<>();

        // A tapped search hit moves into the selection. The position is range-checked so a stale
        // index returns early. Under the cap, the id and the course are appended and the hit is
        // removed from searchCourses, so it cannot be added twice. With 3 already chosen, a tap
        // makes 4 and the button reads "Join 4 courses". enrolledCourseAdapter is assigned further
        // down; this runs only on a tap, after onCreate.
        searchCourseAdapter = new CourseListAdapter(false, searchCourses, new ItemClickCallback() {
            @Override
            public void onItemClick(View view, int pos) {
                if (pos < 0 || pos >= searchCourses.size()) {
                    return;
                }
                Course course = searchCourses.get(pos);
                if (selectedCourseIds.size() < maxSelectableCourses) {
                    selectedCourseIds.add(course.getCourseId());
                    joinedCourses.add(course);
                    proceedButton.setVisibility(View.VISIBLE);
                    if (selectedCourseIds.size() == 1) {
                        proceedButton.setText("Join 1 course");
                    } else {
                        proceedButton.setText("Join " + selectedCourseIds.size() + " courses");
                    }
                    searchCourses.remove(pos);
                    searchCourseAdapter.notifyDataSetChanged();
                    enrolledCourseAdapter.notifyDataSetChanged();
                    // Scrolls the strip to its last item so the course just added is in view.
                    enrolledCoursesRecycler.scrollToPosition(joinedCourses.size() - 1);
                }
            }
        });

        mainScroll = findViewById(R.id.mScroll);
        scrollView2 = findViewById(R.id.mScroll2);
        searchIcon = findViewById(R.id.ivSearch);
        headingText = findViewById(R.id.tvWelcomeBack);
        searchPrompt = findViewById(R.id.tvSearchPrompt);
        emptyView = findViewById(R.id.tvEmptyView);
        tryAgainButton = findViewById(R.id.tvTryAgain);
        mainCategoryRecycler = findViewById(R.id.rvMainCategories);
        subCategoryRecycler = findViewById(R.id.rvSubCategories);
        enrolledCoursesRecycler = findViewById(R.id.rvEnrolledCourses);
        childCategoryRecycler = findViewById(R.id.rvChildCategories);
        searchCoursesRecycler = findViewById(R.id.rvSearchCourses);
        mainExpandList = findViewById(R.id.elvEntranceExams1);
        secondExpandList = findViewById(R.id.elvEntranceExams2);
        // Category matches from search appear as a horizontal row above the course hits.
        RecyclerView searchCategoriesRecycler = findViewById(R.id.rvSearchCategories);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        searchCategoriesRecycler.setLayoutManager(linearLayoutManager);
        searchCategoryAdapter = new SearchCategoryAdapter(searchCategories);
        searchCategoriesRecycler.setAdapter(searchCategoryAdapter);

        RecyclerView categoryCoursesRecycler = findViewById(R.id.rvCategoryCourses);
        // A selected position of -1 means no cell is highlighted, and in SubCategoryAdapter it
        // also picks the wide two-line cell shape used in grids.
        subCategoryAdapter = new SubCategoryAdapter(subCategories, -1, false);
        subCategoryRecycler.setAdapter(subCategoryAdapter);
        childCategoryAdapter = new ChildCategoryAdapter(childCategories, -1);
        childCategoryRecycler.setAdapter(childCategoryAdapter);
        categoryCoursesRecycler.setNestedScrollingEnabled(false);
        categoryCoursesRecycler.setLayoutManager(new LinearLayoutManager(this));

        // The selection strip scrolls sideways and shows joinedCourses.
        LinearLayoutManager enrolledLayoutManager = new LinearLayoutManager(this);
        enrolledLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        enrolledCoursesRecycler.setLayoutManager(enrolledLayoutManager);
        enrolledCourseAdapter = new EnrolledCourseAdapter(joinedCourses);
        enrolledCoursesRecycler.setAdapter(enrolledCourseAdapter);

        noInternetLayout = findViewById(R.id.llNoInternet);
        emptyLayout = findViewById(R.id.llEmptyView);
        TextView exploreAllCoursesText = findViewById(R.id.tvExploreAllCourses);
        ((TextView) findViewById(R.id.tvCategoryName3)).setText(AppUtils.fromHtml("<b>Others</b><br><small><small>Graduation, Coding, Languages, Startups etc</small></small>"));
        progressWheel = findViewById(R.id.progress_wheel);
        placeholderLayout = findViewById(R.id.rlPlaceholder);
        searchLayout = findViewById(R.id.rlSearchLayout);
        placeholderText = findViewById(R.id.tvPlaceholder);
        proceedButton = findViewById(R.id.tvProceed);
        noResultsText = findViewById(R.id.tvNoResults);
        enrollHeader = findViewById(R.id.tvEnrollHeader);
        searchEditText = findViewById(R.id.etSearch);
        separatorView = findViewById(R.id.separator);
        Button viewCoursesButton = findViewById(R.id.btnViewCourses);
        // CardView extends FrameLayout, and only visibility and the click listener are used
        // through this wider type.
        FrameLayout exploreAllCoursesCard = (CardView) findViewById(R.id.cvExploreAllCourses);
        TextView joinLeaveText = findViewById(R.id.tvJoinLeave);
        // Each of these views routes to onClick, which dispatches on the view id.
        binding.llContainer1.setOnClickListener(this);
        binding.llContainer2.setOnClickListener(this);
        binding.llContainer3.setOnClickListener(this);
        searchIcon.setOnClickListener(this);
        proceedButton.setOnClickListener(this);
        searchPrompt.setOnClickListener(this);
        viewCoursesButton.setOnClickListener(this);
        joinLeaveText.setOnClickListener(this);
        binding.closeButton.setOnClickListener(this);

        // catName falls back to "0" when unset. "0" contains no "Class", so an unset name shows
        // the change-exam label; a name containing "Class" or "class" shows the change-class
        // label.
        categoryName = preferences.getString("catName", "0");
        if (!TextUtils.isEmpty(categoryName)) {
            if (!categoryName.contains("Class") && !categoryName.contains("class")) {
                joinLeaveText.setText(R.string.change_your_exam);
            } else {
                joinLeaveText.setText(R.string.change_your_class);
            }
        } else {
            joinLeaveText.setText(R.string.change_your_exam_class);
        }

        // Default path: cap of 10, course taps open the course screen, and chooseCoursesList
        // requests the course list at once. mainCategoryName is set first, so back later builds a
        // 3-column grid for this path.
        if (defaultSelection) {
            mainScroll.setVisibility(View.VISIBLE);
            maxSelectableCourses = 10;
            exploreCourseAdapter = new CourseListAdapter(false, categoryCourses, new ItemClickCallback() {
                @Override
                public void onItemClick(View view, int pos) {
                    if (pos > -1 && pos < categoryCourses.size()) {
                        Course course = categoryCourses.get(pos);
                        CourseNavigator.openCourse(JoinNewCourseActivity.this, course.getCourseId());
                    }
                }
            });
            categoryCoursesRecycler.setAdapter(exploreCourseAdapter);
            // Assigned before chooseCoursesList runs, because back compares this name to pick the
            // grid column count.
            mainCategoryName = "Class 1 - Class 12";
            chooseCoursesList();
            defaultTitle = getString(R.string.select_a_sub_category);
            headingText.setText(defaultTitle);
        } else {
            loadMainCategories();
            loadDividedSubCategories();
            searchIcon.setVisibility(View.VISIBLE);
            if (!fromLeaveActivity) {
                // Filling firstName here does not start sign-up unless the other four registration
                // fields are also present.
                if (TextUtils.isEmpty(firstName)) {
                    firstName = AppUtils.getDefaultFirstName(this);
                }
                headingText.setText(R.string.explore);
                headingText.setVisibility(View.VISIBLE);
            } else {
                defaultTitle = "Select Exam";
                headingText.setText("Select Exam");
                headingText.setVisibility(View.VISIBLE);
            }
            maxSelectableCourses = 8;
            exploreCourseAdapter = new CourseListAdapter(false, categoryCourses, new ItemClickCallback() {
                @Override
                public void onItemClick(View view, int pos) {
                    if (pos > -1 && pos < categoryCourses.size()) {
                        Course course = categoryCourses.get(pos);
                        CourseNavigator.openCourse(JoinNewCourseActivity.this, course.getCourseId());
                    }
                }
            });
            categoryCoursesRecycler.setAdapter(exploreCourseAdapter);
        }

        // Sign-up runs only when all five registration fields are non-empty. The same check later
        // keeps back from leaving the browse path's top level while registration data is present.
        if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName) && !TextUtils.isEmpty(email) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(gender)) {
            signUpUser();
        }

        // Schedules a reminder broadcast to MyNotificationPublisher unless all courses are shown
        // or the reminder is turned off. It carries the screen's other extras, a title and text,
        // and an Intent to reopen this activity, nested under the key "intent".
        if (!showAllCourses && categoryNotification) {
            Intent activityIntent = new Intent(this, JoinNewCourseActivity.class);
            Intent notificationIntent = new Intent(this, MyNotificationPublisher.class);
            if (getIntent().getExtras() != null) {
                // Credentials are not passed on to the reminder notification
                Bundle extras = getIntent().getExtras();
                extras.remove("first_name");
                extras.remove("last_name");
                extras.remove("password");
                extras.remove("email_address");
                extras.remove("gender");
                notificationIntent.putExtras(extras);
            }
            notificationIntent.putExtra("intent", activityIntent);
            notificationIntent.putExtra("title", "Don't miss out on learning");
            notificationIntent.putExtra("text", "Please select a category and discover the new way of learning");
            // FLAG_UPDATE_CURRENT with this request code replaces any earlier reminder's extras
            // instead of creating a second PendingIntent. enrollCourses cancels it with the same
            // receiver class and request code, which matches because PendingIntent equality
            // ignores extras.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 687, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                // Cancelling first leaves at most one reminder alarm for this PendingIntent.
                // RTC_WAKEUP counts in wall-clock time and wakes the device when the alarm fires.
                alarmManager.cancel(pendingIntent);
                // Reminder in 30 minutes
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1800000L, pendingIntent);
            }
        }

        // The explore-all card appears only when showCategoryCourses is set and both the stored
        // catId and catName are non-empty and not "0". Otherwise the card, its section title and
        // the divider are hidden.
        final String categoryId = preferences.getString("catId", "0");
        if (showCategoryCourses && !TextUtils.isEmpty(categoryId) && !categoryId.equalsIgnoreCase("0") && !TextUtils.isEmpty(categoryName) && !categoryName.equalsIgnoreCase("0")) {
            exploreAllCoursesCard.setVisibility(View.VISIBLE);
            exploreAllCoursesText.setText("View courses of " + categoryName);
            // The listener captures the final categoryId and reads categoryName when tapped,
            // passing both on to CategoryCourseActivity.
            exploreAllCoursesCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    analytics.logEvent("ExploreCourses_ViewCatCourses", null);
                    Bundle bundle = new Bundle();
                    bundle.putString("catId", categoryId);
                    bundle.putString("catName", categoryName);
                    startActivity(new Intent(JoinNewCourseActivity.this, CategoryCourseActivity.class).putExtras(bundle));
                }
            });
        } else {
            exploreAllCoursesCard.setVisibility(View.GONE);
            binding.categoryCoursesTitle.setVisibility(View.GONE);
            binding.categoryCoursesDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the placeholder with a spinner, then requests the main categories with the session
     * token. Either result stops the spinner. Success hides the placeholder; failure keeps it
     * visible so the no-internet view or the error text can show in it.
     */
    private void loadMainCategories() {
        placeholderLayout.setVisibility(View.VISIBLE);
        placeholderText.setText(AppUtils.getLoadingMessage(this));
        progressWheel.startSpinning();
        progressWheel.setVisibility(View.VISIBLE);
        noInternetLayout.setVisibility(View.GONE);
        CommonParams commonParams = new CommonParams.Builder()
                .add("token", userSession.getToken())
                .add("apiKey", "YOUR_API_KEY")
                .build();
        RestClient.getNewApiInterface()
                .getMainCategories(commonParams.getMap())
                .enqueue(new ResponseResolver<ArrayList<Category>>(this, "GetMainCategoriesList", commonParams.toString()) {
                    @Override
                    public void failure(APIError error) {
                        progressWheel.stopSpinning();
                        progressWheel.setVisibility(View.GONE);
                        placeholderLayout.setVisibility(View.VISIBLE);
                        // A connectivity failure shows the no-internet layout, whose try-again
                        // button calls this method again. Other errors put the message into the
                        // placeholder and offer retry in a dialog; cancel leaves the screen as it
                        // is.
                        if (error.isNoInternet()) {
                            noInternetLayout.setVisibility(View.VISIBLE);
                            tryAgainButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    loadMainCategories();
                                }
                            });
                        } else {
                            placeholderText.setText(error.getMessage());
                            noInternetLayout.setVisibility(View.GONE);
                            CommonDialog.getInstance(JoinNewCourseActivity.this).showDialog("Error", error.getMessage(), getString(com.payu.phonepe.R.string.retry), getString(com.payu.phonepe.R.string.cancel), false, new CommonDialog.CommonDialogListener() {
                                @Override
                                public void onPositiveClick() {
                                    loadMainCategories();
                                }

                                @Override
                                public void onNegativeClick() {

                                }
                            });
                        }
                    }

                    @Override
                    public void success(ArrayList<Category> categoryArrayList) {
                        progressWheel.stopSpinning();
                        progressWheel.setVisibility(View.GONE);
                        placeholderLayout.setVisibility(View.GONE);
                        // An empty response adds nothing to mainCategories and logs no view event.
                        if (categoryArrayList.size() != 0) {
                            // Sorts ascending by getOrderBy using Integer.compare, which avoids
                            // the overflow that subtracting large values could cause.
                            Collections.sort(categoryArrayList, new Comparator<Category>() {
                                @Override
                                public int compare(Category category1, Category category2) {
                                    return Integer.compare(category1.getOrderBy(), category2.getOrderBy());
                                }
                            });
                            // subList(2, size) drops the two lowest-ordered entries after sorting;
                            // with 6 results, indices 2 to 5 are kept. addAll appends to whatever
                            // mainCategories already holds.
                            mainCategories.addAll(categoryArrayList.subList(2, categoryArrayList.size()));
                            analytics.logEvent("ChooseCatScr1_view", null);
                        }
                    }
                });
    }

    /**
     * Registers the user from the intent fields and stored tracking values. Status 402 offers to
     * open LoginActivity with the email prefilled, and either button finishes this screen. Other
     * failures show the message and finish on OK. Success goes to HomeActivity only when the
     * returned user has a positive id and isShowCourses is true.
     */
    private void signUpUser() {
        // Registration source: install referrer and the link that opened the app
        String referrer = preferences.getString("install_referrer", "");
        // With both values set, traffic is "Referrer: r URL: u". With only the URL, it starts with
        // a space as " URL: u". With neither, an empty string is sent as registrationUrl.
        StringBuilder traffic = new StringBuilder();
        if (!TextUtils.isEmpty(referrer))
            traffic.append("Referrer: ")
                    .append(referrer);
        if (!TextUtils.isEmpty(referrerUrl))
            traffic.append(" URL: ").append(referrerUrl);

        CommonParams commonParams = new CommonParams.Builder()
                .add("apiKey", "YOUR_API_KEY")
                .add("FullName", firstName + " " + lastName)
                .add("Email", email)
                .add("Password", password)
                .add("Gender", gender)
                .add("PhoneNumber", "")
                .add("AppVersion", 309)
                .add("registrationUrl", traffic.toString())
                .add("AndroidAdvertiserId", preferences.getString("AndroidAdvertiserId", ""))
                .build();
        RestClient.getNewApiInterface()
                .signUp(commonParams.getMap())
                .enqueue(new ResponseResolver<UserData>(this, "Signup", commonParams.toString()) {
                    @Override
                    public void failure(APIError error) {
                        // Only status 402 gets the two-button dialog leading to login; every other
                        // status ends with the single-button dialog that finishes the activity.
                        if (error.getStatusCode() == 402) {
                            CommonDialog.getInstance(JoinNewCourseActivity.this)
                                    .showDialog(getString(R.string.error), error.getMessage(), getString(R.string.okay), getString(com.payu.phonepe.R.string.cancel), false, new CommonDialog.CommonDialogListener() {
                                        @Override
                                        public void onPositiveClick() {
                                            startActivity(new Intent(JoinNewCourseActivity.this, LoginActivity.class).putExtra("email", email));
                                            finish();
                                        }

                                        @Override
                                        public void onNegativeClick() {
                                            finish();
                                        }
                                    });
                        } else {
                            SimpleDialog.getInstance(JoinNewCourseActivity.this)
                                    .showDialog(getString(R.string.error), error.getMessage(), getString(R.string.okay), false, new SimpleDialog.SimpleDialogCallback() {
                                        @Override
                                        public void onButtonClick() {
                                            finish();
                                        }
                                    });

                        }
                    }

                    @Override
                    public void success(UserData userData) {
                        // The accounts_created counter and the new_account flag are written before
                        // the user id is checked, so they change on any successful response, even
                        // one without a valid id.
                        int numberOfAccountsCreated = preferences.getInt("accounts_created", 0);
                        preferences.edit().putInt("accounts_created", (1 + numberOfAccountsCreated)).apply();
                        preferences.edit().putBoolean("new_account", true).apply();
                        // A null body or a user id of 0 or less is treated as bad credentials, and
                        // the warning dialog finishes the screen.
                        if (userData != null && userData.getUserId() > 0) {
                            analytics.logEvent("SignUp_signup_successful", null);
                            AppUtils.onAccountCreated(JoinNewCourseActivity.this);
                            SessionManager.getInstance(JoinNewCourseActivity.this).saveUserData(userData);
                            // When isShowCourses is false, nothing more happens here and the
                            // screen stays open for picking courses.
                            if (userData.isShowCourses()) {
                                if (LoadingDialog.isShowing()) {
                                    LoadingDialog.dismiss();
                                }

                                // NEW_TASK together with CLEAR_TASK leaves HomeActivity as the
                                // only activity in the task, so back from it does not return to
                                // this screen.
                                CourseSelectionHelper.setSelectionCount(0);
                                finish();
                                Intent intent = new Intent(JoinNewCourseActivity.this, HomeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                                // The stored link is handled after HomeActivity starts and is then
                                // removed, so a later launch does not replay it.
                                if (!TextUtils.isEmpty(referrerUrl)) {
                                    AppUtils.handleDeepLink(Uri.parse(referrerUrl), JoinNewCourseActivity.this, "Explore Course");
                                    preferences.edit().remove("clicked_link").apply();
                                }
                            }
                        } else {
                            SimpleDialog.getInstance(JoinNewCourseActivity.this)
                                    .showDialog(getString(R.string.warning), getString(R.string.error_credentials), getString(R.string.okay), false, new SimpleDialog.SimpleDialogCallback() {
                                        @Override
                                        public void onButtonClick() {
                                            finish();
                                        }
                                    });

                        }
                    }
                });
    }

    /**
     * LoadingDialog and the selection count in CourseSelectionHelper outlive this activity, so
     * both are reset here, and pending stage messages and delayed steps are dropped. Dismissing
     * the exit dialog avoids a leaked window.
     */
    @Override
    public void onDestroy() {
        // Passing null removes every pending runnable and message on each handler, including the
        // stage chain, the slow notice and the delayed move to HomeActivity.
        mainHandler.removeCallbacksAndMessages(null);
        delayHandler.removeCallbacksAndMessages(null);
        LoadingDialog.dismiss();
        CourseSelectionHelper.setSelectionCount(0);
        if (exitDialog != null)
            exitDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Stores the keyword in lastSearchQuery before the request, so the same text is not sent again
     * even while this request is still pending. Failure clears both result lists, hides the
     * overlay and shows the prompt again. Success fills the lists and shows either the overlay or
     * the no-results text.
     */
    private void searchCoursesWithCategories(String keyword) {
        lastSearchQuery = keyword;
        CommonParams commonParams = new CommonParams.Builder()
                .add("apiKey", "YOUR_API_KEY")
                .add("query", keyword)
                .add("token", userSession.getToken())
                .build();
        RestClient.getNewApiInterface()
                .searchCourseWithCategories(commonParams.getMap())
                .enqueue(new ResponseResolver<CourseWithCategories>(this, "Search_Course_With_Categories", commonParams.toString()) {
                    @Override
                    public void failure(APIError error) {
                        searchPrompt.setVisibility(View.VISIBLE);
                        searchCourses.clear();
                        searchCategories.clear();
                        searchOverlay.setVisibility(View.GONE);
                        searchCategoryAdapter.notifyDataSetChanged();
                        searchCourseAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void success(CourseWithCategories courseWithCategories) {
                        searchPrompt.setVisibility(View.GONE);
                        boolean showResults = false;
                        // The emptiness test runs before pruning. If every hit is already
                        // selected, showResults is still true and the overlay shows with no course
                        // rows.
                        if (courseWithCategories.getCourses().size() != 0) {
                            ArrayList<Course> resultCourses = courseWithCategories.getCourses();
                            //Remove already selected courses from searchResults
                            Iterator<Course> resultIterator = resultCourses.iterator();
                            // Iterator.remove prunes the list during traversal without the
                            // ConcurrentModificationException that List.remove inside a for-each
                            // loop would raise.
                            while (resultIterator.hasNext()) {
                                Course course = resultIterator.next();
                                if (selectedCourseIds.contains(course.getCourseId())) {
                                    resultIterator.remove();
                                }
                            }
                            searchCourses.clear();
                            searchCourses.addAll(resultCourses);
                            showResults = true;
                        } else {
                            searchCourses.clear();
                        }
                        searchCourseAdapter.notifyDataSetChanged();
                        if (courseWithCategories.getCategories().size() != 0) {
                            searchCategories.clear();
                            searchCategories.addAll(courseWithCategories.getCategories());
                            showResults = true;
                        } else {
                            searchCategories.clear();
                        }
                        searchCategoryAdapter.notifyDataSetChanged();
                        // The overlay shows when either courses or categories came back; only when
                        // both are empty does the no-results text appear.
                        if (showResults) {
                            searchOverlay.setVisibility(View.VISIBLE);
                            noResultsText.setVisibility(View.GONE);
                        } else {
                            searchOverlay.setVisibility(View.GONE);
                            noResultsText.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Requests the course list for one category id. The activity, the category name and the id are
     * handed to CourseCallback, which receives the response.
     */
    final void loadCategoryCourses(String categoryId, String categoryName) {
        CommonParams commonParams = new CommonParams.Builder()
                .add("token", userSession.getToken())
                .add("apiKey", "YOUR_API_KEY")
                .add("CategoryIds", categoryId)
                .build();
        AppLogger.logDebug(JoinNewCourseActivity.class.getSimpleName(), "ApiParams: CategoryIds=" + categoryId);
        RestClient.getNewApiInterface()
                .getCategoriesCoursesList(commonParams.getMap())
                .enqueue(new CourseCallback(this, this, true, "GetCategoriesCoursesList", commonParams.toString(), categoryName, categoryId));
    }

    /**
     * Requests the grouped sub-categories for a fixed main category id. Several groups fill
     * secondExpandList. A single group fills the subCategories grid instead. An empty result, or a
     * single group with no categories, leaves the screen unchanged. Failure offers a retry that
     * calls this method again.
     */
    private void loadDividedSubCategories() {
        CommonParams commonParams = new CommonParams.Builder()
                .add("token", userSession.getToken())
                .add("apiKey", "YOUR_API_KEY")
                .add("MainCategoryId", "4")
                .build();
        RestClient.getNewApiInterface()
                .getDividedSubCategoriesList(commonParams.getMap())
                .enqueue(new ResponseResolver<ArrayList<SubCategoryDivided>>(this, true, "GetSubCategoriesListDivided", commonParams.toString()) {
                    @Override
                    public void failure(APIError error) {
                        CommonDialog.getInstance(JoinNewCourseActivity.this).showDialog("Error", error.getMessage(), getString(com.payu.phonepe.R.string.retry), getString(com.payu.phonepe.R.string.cancel), false, new CommonDialog.CommonDialogListener() {
                            @Override
                            public void onPositiveClick() {
                                loadDividedSubCategories();
                            }

                            @Override
                            public void onNegativeClick() {
                            }
                        });
                    }

                    @Override
                    public void success(ArrayList<SubCategoryDivided> subCategoryDividedList) {
                        if (subCategoryDividedList.size() == 0)
                            return;
                        if (subCategoryDividedList.size() > 1) {
                            DividedCategoryAdapter adapter = new DividedCategoryAdapter(subCategoryDividedList);
                            secondExpandList.setVisibility(View.VISIBLE);
                            // Returning true consumes group clicks, so the groups expanded below
                            // stay open and cannot be collapsed by tapping their headers.
                            secondExpandList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                                @Override
                                public boolean onGroupClick(ExpandableListView parent, View view, final int groupPosition, long id) {
                                    return true;
                                }
                            });
                            secondExpandList.setAdapter(adapter);
                            // Every group is expanded right after the adapter is set, because each
                            // group's only child row holds its grid.
                            for (int i = 0; i < adapter.getGroupCount(); i++) {
                                secondExpandList.expandGroup(i);
                            }
                        } else {
                            secondExpandList.setVisibility(View.GONE);
                            ArrayList<Category> categories = subCategoryDividedList.get(0).getSubCategoryList();
                            if (categories.size() == 0) {
                                return;
                            }
                            // The single group replaces subCategories and empties the course list,
                            // so no courses from an earlier pick remain under the new grid.
                            subCategories.clear();
                            subCategories.addAll(categories);
                            categoryCourses.clear();
                            emptyLayout.setVisibility(View.GONE);
                            exploreCourseAdapter.notifyDataSetChanged();
                            // A 2-column grid together with a selected position of -1 gives the
                            // wide, two-line cells and no highlight.
                            GridLayoutManager gridLayoutManager = new GridLayoutManager(JoinNewCourseActivity.this, 2);
                            subCategoryRecycler.setLayoutManager(gridLayoutManager);
                            subCategoryRecycler.setItemAnimator(new DefaultItemAnimator());
                            subCategoryAdapter.setSelectedPosition(-1);
                            subCategoryAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * Requests the divided sub-categories of the given main category; SubCategoryCallback receives
     * the response along with the id.
     */
    final void loadSubCategoriesForMain(String mainCategoryId) {
        CommonParams commonParams = new CommonParams.Builder()
                .add("token", userSession.getToken())
                .add("apiKey", "YOUR_API_KEY")
                .add("MainCategoryId", mainCategoryId)
                .build();
        RestClient.getNewApiInterface()
                .getDividedSubCategoriesList(commonParams.getMap())
                .enqueue(new SubCategoryCallback(this, this, true, "GetSubCategoriesListDivided", commonParams.toString(), mainCategoryId));
    }

    /**
     * Asks the server for either deeper sub-categories or the courses of a category.
     * positionInParent reaches CourseSubCategoryCallback with the id and name; callers pass -1
     * when no position in a parent list applies.
     */
    final void loadSubCategoriesOrCourses(String categoryId, String categoryName, int positionInParent) {
        CommonParams commonParams = new CommonParams.Builder()
                .add("token", userSession.getToken())
                .add("apiKey", "YOUR_API_KEY")
                .add("CategoryId", categoryId)
                .build();
        RestClient.getNewApiInterface()
                .getSubCategoriesOrCoursesList(commonParams.getMap())
                .enqueue(new CourseSubCategoryCallback(this, this, true, "Enroll_GetSubCategoriesOrCoursesList", commonParams.toString(), positionInParent, categoryId, categoryName));
    }

    /**
     * Shows the given message, queues the stage chain and the slow notice, and posts the selected
     * ids comma-joined; ids a, b and c go out as "a,b,c". Each result first removes all four
     * pending runnables, so a late stage message cannot cover the error dialog or the final
     * transition.
     */
    private void enrollCourses(String message) {
        LoadingDialog.show(this, message);

        CommonParams commonParams = new CommonParams.Builder()
                .add("token", userSession.getToken())
                .add("apiKey", "YOUR_API_KEY")
                .add("CourseIdListCommaSeprated", TextUtils.join(",", selectedCourseIds))
                .build();
        mainHandler.postDelayed(settingUpRunnable, 1500);
        delayHandler.postDelayed(slowRunnable, 10000);
        RestClient.getNewApiInterface()
                .enrollMultipleCourses(commonParams.getMap())
                .enqueue(new ResponseResolver<StatusMessage>(this, "EnrollMultipleCourses", commonParams.toString()) {
                    @Override
                    public void failure(APIError error) {
                        mainHandler.removeCallbacks(settingUpRunnable);
                        mainHandler.removeCallbacks(creatingProfileRunnable);
                        mainHandler.removeCallbacks(addingCoursesRunnable);
                        delayHandler.removeCallbacks(slowRunnable);
                        // One automatic retry before asking the user
                        if (retryCount < 2) {
                            // Trace: retryCount is 1, the first failure raises it to 2 and calls
                            // this method again with the longer-wait text; a second failure finds
                            // 2, dismisses the loader and shows the dialog.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    retryCount++;
                                    enrollCourses("This is taking a bit longer, please wait...");
                                }
                            });
                        } else if (retryCount == 2) {
                            LoadingDialog.dismiss();
                            CommonDialog.getInstance(JoinNewCourseActivity.this).showDialog("Error", error.getMessage(), getString(com.payu.phonepe.R.string.retry), getString(com.payu.phonepe.R.string.cancel), false, new CommonDialog.CommonDialogListener() {
                                @Override
                                public void onPositiveClick() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Resetting to 1 gives the manual retry its own
                                            // automatic retry before the dialog appears again.
                                            retryCount = 1;
                                            enrollCourses("Setting up your courses...");
                                        }
                                    });

                                }

                                @Override
                                public void onNegativeClick() {

                                }
                            });
                        }
                    }

                    @Override
                    public void success(StatusMessage statusMessage) {
                        // Cancels the reminder scheduled in onCreate. This intent carries no
                        // extras but still matches it, because the receiver class and the request
                        // code are the same.
                        Intent intent = new Intent(JoinNewCourseActivity.this, MyNotificationPublisher.class);
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(JoinNewCourseActivity.this, 687, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        final AlarmManager alarmManager = (AlarmManager) JoinNewCourseActivity.this.getSystemService(Context.ALARM_SERVICE);
                        if (alarmManager != null)
                            alarmManager.cancel(pendingIntent);

                        new AlarmCancelTask(JoinNewCourseActivity.this)
                                .execute();

                        mainHandler.removeCallbacks(settingUpRunnable);
                        mainHandler.removeCallbacks(creatingProfileRunnable);
                        mainHandler.removeCallbacks(addingCoursesRunnable);
                        delayHandler.removeCallbacks(slowRunnable);
                        // The move to HomeActivity waits 1000 ms on mainHandler. If the activity
                        // is destroyed first, onDestroy removes this runnable.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The loader is dismissed and the shared selection count reset
                                // before finishing, because both live outside this activity.
                                if (LoadingDialog.isShowing()) {
                                    LoadingDialog.dismiss();
                                }

                                CourseSelectionHelper.setSelectionCount(0);
                                finish();
                                Intent intent = new Intent(JoinNewCourseActivity.this, HomeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                                if (!TextUtils.isEmpty(referrerUrl)) {
                                    AppUtils.handleDeepLink(Uri.parse(referrerUrl), JoinNewCourseActivity.this, "Explore Course");
                                    preferences.edit().remove("clicked_link").apply();
                                }
                            }
                        }, 1000);

                    }
                });

    }

    /**
     * Opens JoinNewCourseActivity2 with catId, catName and the current mainCategoryName under the
     * keys mainCatName, so the next screen knows which top-level branch was chosen.
     */
    final void openCourseCategory(String categoryId, String categoryName) {
        Bundle bundle = new Bundle();
        bundle.putString("catId", categoryId);
        bundle.putString("catName", categoryName);
        bundle.putString("mainCatName", mainCategoryName);
        Intent intent = new Intent(this, JoinNewCourseActivity2.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * The default path's course list.
     */
    void chooseCoursesList() {
        // Passes -1 because this request has no position in a parent list.
        loadSubCategoriesOrCourses("30", "Commerce", -1);
    }

    /**
     * A tap on a child category.
     */
    void openSubCategory(Category category) {
        Bundle bundle = new Bundle();
        bundle.putString("Cat_Name", category.getTitle());
        analytics.logEvent("Child_Category_Click", bundle);
        // With showAllCourses the tap loads courses directly. Otherwise the drill-down continues,
        // passing the tapped category's index in childCategories, which indexOf gives as -1 if the
        // item is no longer in the list.
        if (showAllCourses)
            loadCategoryCourses(category.getId(), category.getTitle());
        else
            loadSubCategoriesOrCourses(category.getId(), category.getTitle(), childCategories.indexOf(category));
    }

    /**
     * Renders the selection strip straight from joinedCourses. Tapping a title removes that course
     * from the selection and updates the button, header and explore list.
     */
    private class EnrolledCourseAdapter extends RecyclerView.Adapter<EnrolledCourseAdapter.EnrolledCourseViewHolder> {
        private final ArrayList<Course> courses;

        EnrolledCourseAdapter(ArrayList<Course> courses) {
            this.courses = courses;
        }

        @Override
        public void onBindViewHolder(final EnrolledCourseViewHolder viewHolder, int position) {
            final Course course = courses.get(position);
            String courseTitle = course.getTitle();
            String title = courseTitle;
            if (!TextUtils.isEmpty(courseTitle)) {
                // Titles longer than 15 characters are cut to 13 and followed by an ellipsis
                // entity: a 20-character title shows its first 13 characters and the ellipsis,
                // while a 15-character title is shown whole.
                if (courseTitle.length() > 15) {
                    title = courseTitle.substring(0, 13) + AppUtils.fromHtml("&#8230;");
                }
            }
            viewHolder.titleView.setText(title);
            viewHolder.titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing by id and by object keeps selectedCourseIds and joinedCourses in
                    // step. The shared selection count is then set to the new size.
                    selectedCourseIds.remove(course.getCourseId());
                    joinedCourses.remove(course);
                    CourseSelectionHelper.setSelectionCount(joinedCourses.size());
                    enrolledCourseAdapter.notifyDataSetChanged();
                    enrolledCoursesRecycler.scrollToPosition(joinedCourses.size() - 1);
                    if (selectedCourseIds.size() == 1) {
                        proceedButton.setText("Join 1 course");
                    } else {
                        proceedButton.setText("Join " + selectedCourseIds.size() + " courses");
                    }

                    // Finds explore courses whose title matches the removed one, ignoring case.
                    // For each match it clears the selection state through CourseSelectionHelper
                    // and refreshes the explore list.
                    for (Course course1 : categoryCourses) {
                        if (course1.getTitle().equalsIgnoreCase(course.getTitle())) {
                            course.setFlag(false);
                            CourseSelectionHelper.unselectCourse(course1);
                            exploreCourseAdapter.notifyDataSetChanged();
                        }
                    }

                    // With no course left, the header and proceed button are hidden; otherwise
                    // both stay visible.
                    if (joinedCourses.size() == 0) {
                        enrollHeader.setVisibility(View.GONE);
                        proceedButton.setVisibility(View.GONE);
                    } else {
                        enrollHeader.setVisibility(View.VISIBLE);
                        proceedButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        @Override
        public EnrolledCourseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_view_enroll_course, viewGroup, false);
            return new EnrolledCourseViewHolder(view);
        }


        @Override
        public int getItemCount() {
            return courses == null ? 0 : courses.size();
        }

        class EnrolledCourseViewHolder extends RecyclerView.ViewHolder {
            final TextView titleView;


            EnrolledCourseViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.tvCategoryName);
            }
        }
    }

    /**
     * Shows the category matches from search. A tap closes the search layout and drills into that
     * category with -1 as its parent position.
     */
    private class SearchCategoryAdapter extends RecyclerView.Adapter<SearchCategoryAdapter.SearchCategoryViewHolder> {
        private final ArrayList<Category> categories;

        SearchCategoryAdapter(ArrayList<Category> categories) {
            this.categories = categories;
        }

        @Override
        public void onBindViewHolder(SearchCategoryViewHolder viewHolder, int position) {
            final Category category = categories.get(position);
            viewHolder.titleView.setText(category.getTitle());
            viewHolder.containerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchLayout.setVisibility(View.GONE);
                    loadSubCategoriesOrCourses(category.getId(), category.getTitle(), -1);
                }
            });
        }

        @Override
        public SearchCategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(JoinNewCourseActivity.this).inflate(R.layout.item_view_search_category, viewGroup, false);
            return new SearchCategoryViewHolder(view);
        }


        @Override
        public int getItemCount() {
            return categories == null ? 0 : categories.size();
        }

        class SearchCategoryViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            LinearLayout containerLayout;


            SearchCategoryViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.tvCourseCategory);
                containerLayout = itemView.findViewById(R.id.llCourseCategory);
            }
        }
    }

    /**
     * Each group in the divided sub-category list has exactly one child row, and that row holds a
     * whole 2-column grid of the group's sub-categories. getChild returns that list whatever
     * childPosition is.
     */
    class DividedCategoryAdapter extends BaseExpandableListAdapter {
        private final ArrayList<SubCategoryDivided> groups;

        DividedCategoryAdapter(ArrayList<SubCategoryDivided> groups) {
            this.groups = groups;
        }

        @Override
        public ArrayList<Category> getChild(int groupPosition, int childPosition) {
            return groups.get(groupPosition).getSubCategoryList();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean lastChild, View view, ViewGroup viewGroup) {
            // A recycled row view is reused, but each call still builds a new SubCategoryAdapter
            // and GridLayoutManager for the group being bound.
            if (view == null)
                view = LayoutInflater.from(JoinNewCourseActivity.this).inflate(R.layout.item_recyclerview_list, viewGroup, false);
            final RecyclerView subCategoriesList = view.findViewById(R.id.rvSubCategories);
            final ArrayList<Category> categories = getChild(groupPosition, childPosition);
            // Passing true sets fromEntranceExams, so a tap in this grid sets mainCategoryName to
            // "Entrance Exams" before opening the category.
            SubCategoryAdapter subCategoryAdapter = new SubCategoryAdapter(categories, -1, true);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(JoinNewCourseActivity.this, 2);
            subCategoriesList.setLayoutManager(gridLayoutManager);
            subCategoriesList.setAdapter(subCategoryAdapter);
            subCategoriesList.setItemAnimator(new DefaultItemAnimator());
            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Always one child per group: the grid row built in getChildView.
            return 1;
        }

        @Override
        public SubCategoryDivided getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups == null ? 0 : groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
            if (view == null)
                view = LayoutInflater.from(JoinNewCourseActivity.this).inflate(R.layout.item_view_test_group, viewGroup, false);
            TextView groupTitle = view.findViewById(R.id.tvChapterName);
            final SubCategoryDivided category = getGroup(groupPosition);
            // The group header shows the heading from SubCategoryDivided, centred at 18 sp.
            groupTitle.setText(category.getCatTitleHeading());
            groupTitle.setGravity(Gravity.CENTER_HORIZONTAL);
            groupTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            return view;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Child rows are not selectable because taps are handled by the cells inside each
            // grid.
            return false;
        }
    }

    /**
     * Draws sub-categories in one of two shapes, chosen by selectedPosition. At -1 the cells are
     * wide and two lines tall, for grids. Any other value gives compact one-line chips for a
     * horizontal strip, with the chip at that position highlighted. fromEntranceExams is true for
     * the grids built by DividedCategoryAdapter and false for the activity's own strip.
     */
    class SubCategoryAdapter extends RecyclerView.Adapter<SubCategoryAdapter.SubCategoryViewHolder> {
        private ArrayList<Category> categories;
        private int selectedPosition;
        private boolean fromEntranceExams;


        SubCategoryAdapter(ArrayList<Category> categories, int selectedPosition, boolean fromEntranceExams) {
            this.categories = categories;
            this.selectedPosition = selectedPosition;
            this.fromEntranceExams = fromEntranceExams;
        }

        void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }

        int getSelectedPosition() {
            return selectedPosition;
        }

        @Override
        public void onBindViewHolder(final SubCategoryViewHolder viewHolder, final int position) {
            final Category category = categories.get(position);
            String title = category.getTitle();
            // Titles containing "Class" show their number with an ordinal suffix. "Class 1",
            // "Class 2" and "Class 3" get st, nd and rd. Any other title takes substring(5) with
            // th, so "Class 11" becomes " 11" with th, the space included.
            if (title.contains("Class")) {
                // Shows the class number with its ordinal suffix
                String newText;
                switch (title) {
                    case "Class 1":
                        newText = "<b><big>" + "1" + "</big</b>" + "<sup><small><small>" + "st" + "</small></small></sup>";
                        viewHolder.titleView.setText(AppUtils.fromHtml(newText));
                        break;
                    case "Class 2":
                        newText = "<b><big>" + "2" + "</big</b>" + "<sup><small><small>" + "nd" + "</small></small></sup>";
                        viewHolder.titleView.setText(AppUtils.fromHtml(newText));
                        break;
                    case "Class 3":
                        newText = "<b><big>" + "3" + "</big</b>" + "<sup><small><small>" + "rd" + "</small></small></sup>";
                        viewHolder.titleView.setText(AppUtils.fromHtml(newText));
                        break;
                    default:
                        newText = "<b><big>" + title.substring(5) + "</big</b>" + "<sup><small><small>" + "th" + "</small></small></sup>";
                        viewHolder.titleView.setText(AppUtils.fromHtml(newText));
                        break;
                }
            } else
                viewHolder.titleView.setText(title);
            // With nothing selected the cell fills its grid column, stays at least 220 dp wide and
            // takes two lines. Once a position is selected, cells wrap their content with a 75 dp
            // minimum width and one line.
            if (selectedPosition == -1) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                viewHolder.containerLayout.setLayoutParams(params);
                viewHolder.titleView.setMinLines(2);
                viewHolder.titleView.setMinWidth(DimensUtils.dpToPx(JoinNewCourseActivity.this, 220));
            } else {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                viewHolder.containerLayout.setLayoutParams(params);
                viewHolder.titleView.setMinWidth(DimensUtils.dpToPx(75));
                viewHolder.titleView.setMinLines(1);
            }
            // The tap shows the separator and opens the category. For the entrance-exam grids it
            // first sets mainCategoryName, which later affects back's column count and separator
            // handling.
            viewHolder.titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fromEntranceExams) {
                        mainCategoryName = "Entrance Exams";
                    }
                    separatorView.setVisibility(View.VISIBLE);

                    open(category, position);
                }
            });
            // Each bind sets the selected state explicitly, so a recycled view does not keep an
            // earlier highlight.
            if (position == selectedPosition) {
                viewHolder.titleView.setSelected(true);
            } else {
                viewHolder.titleView.setSelected(false);
            }
        }

        /**
         * A tap on a sub category.
         */
        void open(Category category, int position) {
            // Child categories are cleared only when the tapped position differs from the
            // highlighted one. The comparison reads the activity's subCategoryAdapter even when
            // this instance is a grid inside DividedCategoryAdapter.
            if (position != subCategoryAdapter.getSelectedPosition()) {
                childCategories.clear();
                childCategoryAdapter.notifyDataSetChanged();
            }
            Bundle bundle = new Bundle();
            bundle.putString("Cat_Name", category.getTitle());
            analytics.logEvent("Sub_Category_Click", bundle);
            analytics.logEvent("ExploreCourses_OtherCourses", null);
            // With showAllCourses the sub-categories become a horizontal strip. The strip scrolls
            // to the tapped item, its courses load, and it is highlighted, which also switches
            // every cell to the compact chip shape.
            if (showAllCourses) {
                if (mainScroll.getVisibility() == View.GONE) {
                    mainScroll.setVisibility(View.VISIBLE);
                }

                if (inSubCategoryView) {
                    // When inSubCategoryView is set, this instance's categories are appended to
                    // the activity's subCategories and the expandable list is hidden, moving the
                    // picked group into the main strip.
                    subCategories.addAll(categories);
                    subCategoryAdapter.notifyDataSetChanged();
                    mainExpandList.setVisibility(View.GONE);
                }
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(JoinNewCourseActivity.this);
                linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                subCategoryRecycler.setLayoutManager(linearLayoutManager);
                subCategoryRecycler.scrollToPosition(position);
                loadCategoryCourses(category.getId(), category.getTitle());
                subCategoryAdapter.setSelectedPosition(position);
                subCategoryAdapter.notifyDataSetChanged();
            } else {
                // Without showAllCourses the tap drills one level deeper, passing the tapped
                // position so the response can be tied to it.
                loadSubCategoriesOrCourses(category.getId(), category.getTitle(), position);
            }
        }

        @Override
        public SubCategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_view_sub_category, viewGroup, false);
            return new SubCategoryViewHolder(view);
        }


        @Override
        public int getItemCount() {
            return categories == null ? 0 : categories.size();
        }

        class SubCategoryViewHolder extends RecyclerView.ViewHolder {
            final TextView titleView;
            LinearLayout containerLayout;


            SubCategoryViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.tvSubCategoryName);
                containerLayout = itemView.findViewById(R.id.llSubCategoryName);
            }
        }
    }

    /**
     * Picks the cell shape from childCategoryRecycler's layout manager: a grid gives wide two-line
     * cells, and a plain linear manager gives compact one-line chips. The grid test must come
     * first because GridLayoutManager extends LinearLayoutManager.
     */
    class ChildCategoryAdapter extends RecyclerView.Adapter<ChildCategoryAdapter.ChildCategoryViewHolder> {
        private ArrayList<Category> categories;
        private int selectedPosition;


        ChildCategoryAdapter(ArrayList<Category> categories, int selectedPosition) {
            this.categories = categories;
            this.selectedPosition = selectedPosition;
        }

        void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }


        @Override
        public void onBindViewHolder(final ChildCategoryViewHolder viewHolder, final int position) {
            final Category category = categories.get(position);
            String title = category.getTitle();
            viewHolder.titleView.setText(title);
            RecyclerView.LayoutManager layoutManager = childCategoryRecycler.getLayoutManager();
            if ((layoutManager instanceof GridLayoutManager)) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                viewHolder.containerLayout.setLayoutParams(params);
                viewHolder.titleView.setMinWidth(DimensUtils.dpToPx(JoinNewCourseActivity.this, 220));
                viewHolder.titleView.setMinLines(2);
            } else if (layoutManager instanceof LinearLayoutManager) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                viewHolder.containerLayout.setLayoutParams(params);
                viewHolder.titleView.setMinWidth(0);
                viewHolder.titleView.setMinLines(1);
            }
            viewHolder.titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every child tap goes through openSubCategory, which chooses between loading
                    // courses and drilling deeper.
                    openSubCategory(category);
                }
            });
            if (position == selectedPosition) {
                viewHolder.titleView.setSelected(true);
            } else {
                viewHolder.titleView.setSelected(false);
            }
        }

        @Override
        public ChildCategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_view_sub_category, viewGroup, false);
            return new ChildCategoryViewHolder(view);
        }


        @Override
        public int getItemCount() {
            return categories == null ? 0 : categories.size();
        }

        class ChildCategoryViewHolder extends RecyclerView.ViewHolder {
            final TextView titleView;
            LinearLayout containerLayout;


            ChildCategoryViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.tvSubCategoryName);
                containerLayout = itemView.findViewById(R.id.llSubCategoryName);
            }
        }
    }

    /**
     * Picks the cell shape from mainCategoryRecycler's layout manager. In the grid, known titles
     * get a large icon with subtext or a top drawable at 15 or 16 sp. In the horizontal strip each
     * cell is a 15 sp chip with a small start icon. A blank title hides the title views.
     */
    private class MainCategoryAdapter extends RecyclerView.Adapter<MainCategoryAdapter.MainCategoryViewHolder> {
        ArrayList<Category> categories;
        private int selectedPosition;

        MainCategoryAdapter(ArrayList<Category> categories, int selectedPosition) {
            this.categories = categories;
            this.selectedPosition = selectedPosition;

        }

        void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }

        @Override
        public void onBindViewHolder(final MainCategoryViewHolder viewHolder, final int position) {
            final Category category = categories.get(position);
            RecyclerView.LayoutManager layoutManager = mainCategoryRecycler.getLayoutManager();
            // Titles are matched ignoring case. The grid uses 48 dp artwork and 10 dp drawable
            // padding; the strip below uses 24 dp start icons and 20 dp padding.
            if ((layoutManager instanceof GridLayoutManager)) {
                LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                viewHolder.titleLayout.setLayoutParams(titleParams);
                if (!TextUtils.isEmpty(category.getTitle())) {

                    viewHolder.titleLayout.setVisibility(View.VISIBLE);
                    viewHolder.titleView.setVisibility(View.VISIBLE);
                    viewHolder.titleView.setText(category.getTitle());
                    if (category.getTitle().equalsIgnoreCase("Entrance Exams")) {
                        viewHolder.iconView.setVisibility(View.VISIBLE);
                        viewHolder.iconView.setImageResource(R.drawable.ic_entrance_48dp);
                        viewHolder.subTextView.setText("JEE, CAT, GATE, NEET, UPSC & more");
                        viewHolder.subTextView.setVisibility(View.VISIBLE);
                    } else if (category.getTitle().equalsIgnoreCase("Class 5 - Class 12") || category.getTitle().equalsIgnoreCase("Class 1 - Class 12")) {
                        viewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        viewHolder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                        viewHolder.iconView.setVisibility(View.VISIBLE);
                        viewHolder.iconView.setImageResource(R.drawable.ic_school_48dp);
                        viewHolder.subTextView.setText("All Subjects and Branches");
                        viewHolder.subTextView.setVisibility(View.VISIBLE);
                    } else if (category.getTitle().equalsIgnoreCase("Other Categories")) {
                        viewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        viewHolder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                        viewHolder.iconView.setVisibility(View.VISIBLE);
                        viewHolder.iconView.setImageResource(R.drawable.ic_school_48dp);
                        viewHolder.subTextView.setText("Everything else that's not here");
                        viewHolder.subTextView.setVisibility(View.VISIBLE);
                    } else if (category.getTitle().equalsIgnoreCase("Graduation")) {
                        viewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        viewHolder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_graduation_48dp, 0, 0);
                        viewHolder.subTextView.setVisibility(View.GONE);
                        viewHolder.iconView.setVisibility(View.GONE);
                    } else if (category.getTitle().equalsIgnoreCase("Finance and Business")) {
                        viewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        viewHolder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_finance_48dp, 0, 0);
                        viewHolder.subTextView.setVisibility(View.GONE);
                        viewHolder.iconView.setVisibility(View.GONE);
                    } else if (category.getTitle().equalsIgnoreCase("Foreign Languages")) {
                        viewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        viewHolder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_foreign_languages_48dp, 0, 0);
                        viewHolder.subTextView.setVisibility(View.GONE);
                        viewHolder.iconView.setVisibility(View.GONE);
                    } else if (category.getTitle().equalsIgnoreCase("Programming")) {
                        viewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        viewHolder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_programming_48dp, 0, 0);
                        viewHolder.subTextView.setVisibility(View.GONE);
                        viewHolder.iconView.setVisibility(View.GONE);
                    } else if (category.getTitle().equalsIgnoreCase("Skill Development")) {
                        viewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        viewHolder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_skill_development_48dp, 0, 0);
                        viewHolder.subTextView.setVisibility(View.GONE);
                        viewHolder.iconView.setVisibility(View.GONE);
                    } else if (category.getTitle().equalsIgnoreCase("Learn Other Topics")) {
                        viewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        viewHolder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_miscellaneous_48dp, 0, 0);
                        viewHolder.subTextView.setVisibility(View.GONE);
                        viewHolder.iconView.setVisibility(View.GONE);
                    }
                    viewHolder.titleView.setCompoundDrawablePadding(DimensUtils.dpToPx(JoinNewCourseActivity.this, 10));

                    viewHolder.containerLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // An id of "-1" makes the cell a reset: it restores the 2-column grid
                            // and refills the list from mainCategories. Any other id turns the
                            // grid into a horizontal strip scrolled to the tapped cell, clears
                            // child categories, loads that category's sub-categories and
                            // highlights it.
                            if (!category.getId().equalsIgnoreCase("-1")) {
                                mainCategoryName = categories.get(position).getTitle();

                                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(JoinNewCourseActivity.this);
                                linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                                mainCategoryRecycler.setLayoutManager(linearLayoutManager);
                                mainCategoryRecycler.scrollToPosition(position);
                                childCategories.clear();
                                childCategoryAdapter.notifyDataSetChanged();
                                loadSubCategoriesForMain(category.getId());
                                mainCategoryAdapter.setSelectedPosition(position);
                                mainCategoryAdapter.notifyDataSetChanged();
                                headingText.setText(R.string.select_a_sub_category);
                                Bundle bundle = new Bundle();
                                bundle.putString("Cat_Name", mainCategoryName);
                                analytics.logEvent("Main_Category_Click", bundle);
                            } else {
                                GridLayoutManager gridLayoutManager = new GridLayoutManager(JoinNewCourseActivity.this, 2);
                                mainCategoryRecycler.setLayoutManager(gridLayoutManager);
                                // The copy is taken before clear because categories can be the
                                // very list mainCategories refers to, as when the third tile
                                // builds this adapter. Clearing first would empty the source
                                // before it is copied back.
                                ArrayList<Category> all = new ArrayList<>(mainCategories);
                                categories.clear();

                                categories.addAll(all);
                                notifyDataSetChanged();
                            }

                        }
                    });
                    if (position == selectedPosition) {
                        viewHolder.containerLayout.setSelected(true);
                    } else {
                        viewHolder.containerLayout.setSelected(false);
                    }
                } else {
                    viewHolder.titleLayout.setVisibility(View.GONE);
                    viewHolder.titleView.setVisibility(View.GONE);

                }
            } else {
                // Strip shape: subtext and the large icon are hidden, and the cell wraps its
                // content.
                viewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                viewHolder.subTextView.setVisibility(View.GONE);
                viewHolder.iconView.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                viewHolder.titleLayout.setLayoutParams(params);
                if (!TextUtils.isEmpty(category.getTitle())) {

                    viewHolder.titleLayout.setVisibility(View.VISIBLE);
                    viewHolder.titleView.setVisibility(View.VISIBLE);
                    viewHolder.titleView.setText(category.getTitle());
                    if (category.getTitle().equalsIgnoreCase("Entrance Exams")) {
                        viewHolder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_entrance_24dp, 0, 0, 0);
                    } else if (category.getTitle().equalsIgnoreCase("Class 5 - Class 12") || category.getTitle().equalsIgnoreCase("Class 1 - Class 12")) {
                        viewHolder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_school_24dp, 0, 0, 0);

                    } else if (category.getTitle().equalsIgnoreCase("Other Categories")) {
                        viewHolder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_school_24dp, 0, 0, 0);

                    } else if (category.getTitle().equalsIgnoreCase("Graduation")) {
                        viewHolder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_graduation_24dp, 0, 0, 0);

                    } else if (category.getTitle().equalsIgnoreCase("Finance and Business")) {
                        viewHolder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_finance_24dp, 0, 0, 0);

                    } else if (category.getTitle().equalsIgnoreCase("Foreign Languages")) {
                        viewHolder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_foreign_languages_24dp, 0, 0, 0);

                    } else if (category.getTitle().equalsIgnoreCase("Programming")) {
                        viewHolder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_programming_24dp, 0, 0, 0);

                    } else if (category.getTitle().equalsIgnoreCase("Skill Development")) {
                        viewHolder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_skill_development_24dp, 0, 0, 0);

                    } else if (category.getTitle().equalsIgnoreCase("Learn Other Topics")) {
                        viewHolder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_miscellaneous_24dp, 0, 0, 0);

                    }
                    viewHolder.titleView.setCompoundDrawablePadding(DimensUtils.dpToPx(JoinNewCourseActivity.this, 20));

                    viewHolder.containerLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // In the strip, child categories are cleared before the id is checked,
                            // so even the reset cell drops them.
                            if (childCategories.size() != 0) {
                                childCategories.clear();
                                childCategoryAdapter.notifyDataSetChanged();
                            }

                            if (!category.getId().equalsIgnoreCase("-1")) {
                                mainCategoryName = categories.get(position).getTitle();

                                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(JoinNewCourseActivity.this);
                                linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                                mainCategoryRecycler.setLayoutManager(linearLayoutManager);
                                mainCategoryRecycler.scrollToPosition(position);

                                loadSubCategoriesForMain(category.getId());
                                mainCategoryAdapter.setSelectedPosition(position);
                                mainCategoryAdapter.notifyDataSetChanged();
                                headingText.setText(R.string.select_a_sub_category);
                            } else {
                                GridLayoutManager gridLayoutManager = new GridLayoutManager(JoinNewCourseActivity.this, 2);
                                mainCategoryRecycler.setLayoutManager(gridLayoutManager);
                                ArrayList<Category> all = new ArrayList<>(mainCategories);
                                categories.clear();

                                categories.addAll(all);
                                notifyDataSetChanged();
                            }

                        }
                    });
                    if (position == selectedPosition) {
                        viewHolder.containerLayout.setSelected(true);
                    } else {
                        viewHolder.containerLayout.setSelected(false);
                    }
                } else {
                    viewHolder.titleLayout.setVisibility(View.GONE);
                    viewHolder.titleView.setVisibility(View.GONE);

                }
            }
        }

        @Override
        public MainCategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_view_main_category, viewGroup, false);
            return new MainCategoryViewHolder(view);
        }


        @Override
        public int getItemCount() {
            return categories == null ? 0 : categories.size();
        }

        class MainCategoryViewHolder extends RecyclerView.ViewHolder {
            ImageView iconView;
            TextView subTextView;
            TextView titleView;
            LinearLayout containerLayout;
            LinearLayout titleLayout;


            MainCategoryViewHolder(View itemView) {
                super(itemView);
                subTextView = itemView.findViewById(R.id.tvCategorySubText);
                titleView = itemView.findViewById(R.id.tvCategoryName);
                titleLayout = itemView.findViewById(R.id.llCategoryName);
                iconView = itemView.findViewById(R.id.ivIconImage);
                containerLayout = itemView.findViewById(R.id.llContainer);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.closeButton:
                // The exit dialog is not cancelable and is kept in a field so onDestroy can
                // dismiss it. show() runs only while the activity is neither finishing nor
                // destroyed, which avoids a window on a dead activity.
                if (removedAllCourses) {
                    exitDialog = new Dialog(this);
                    exitDialog.setCancelable(false);
                    final ExitDialogBinding dialogBinding = ExitDialogBinding.inflate(getLayoutInflater());
                    dialogBinding.dismissButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exitDialog.dismiss();
                        }
                    });
                    exitDialog.setContentView(dialogBinding.getRoot());
                    // A transparent window background lets the dialog layout's own background set
                    // its visible shape.
                    exitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    try {
                        if (!isFinishing() && !isDestroyed())
                            exitDialog.show();
                    } catch (Exception ignored) {
                    }
                } else {
                    finish();
                }
                break;
            case R.id.btnViewCourses:
                // Opens HomeActivity on tab index 0. REORDER_TO_FRONT is added only when
                // REORDER_TASKS is granted, and this screen finishes either way.
                Intent intent = new Intent(JoinNewCourseActivity.this, HomeActivity.class);
                intent.putExtra("tab_index", 0); //Course Tab
                if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.REORDER_TASKS) == PackageManager.PERMISSION_GRANTED) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
                startActivity(intent);
                finish();
                break;
            case R.id.ivSearch:
                Bundle bundle = new Bundle();
                bundle.putString("Screen_Name", "Join New Courses");
                analytics.logEvent("ExploreCourses_search_icon", bundle);
                // Search is wired each time the icon is tapped. The setOn… listeners replace
                // earlier ones, while addTextChangedListener adds one more TextWatcher per tap.
                try {
                    searchOverlay = findViewById(R.id.trans_overlay);
                    searchCoursesRecycler.setLayoutManager(new LinearLayoutManager(JoinNewCourseActivity.this));
                    searchCoursesRecycler.setAdapter(searchCourseAdapter);
                    ImageView back = findViewById(R.id.ivBackButton);
                    ImageView searchButton = findViewById(R.id.ivSearch2);
                    searchEditText.setHint("What do you want to learn?");
                    searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // On the keyboard's search action, an empty keyword or a repeat of the
                            // last query reopens the keyboard instead of searching. Returning
                            // false lets the default editor handling run too.
                            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                                String keyword = searchEditText.getText().toString().trim();
                                if (!keyword.isEmpty() && !lastSearchQuery.equalsIgnoreCase(keyword)) {
                                    searchCoursesWithCategories(keyword);
                                    AppUtils.hideKeyboard(JoinNewCourseActivity.this, searchEditText);
                                } else {
                                    AppUtils.showKeyboard(JoinNewCourseActivity.this, searchEditText);
                                }
                            }
                            return false;
                        }
                    });
                    searchEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Any edit hides the no-results text, and the search prompt shows only
                            // while the field has text.
                            noResultsText.setVisibility(View.GONE);
                            if (s.length() > 0) {
                                searchPrompt.setVisibility(View.VISIBLE);
                            } else {
                                searchPrompt.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Searches automatically once a word longer than three characters is followed by a space
                            String keyword = s.toString().trim();
                            // Length counts the trailing space: "java " (5 characters) searches
                            // "java", "abc " (4) qualifies, and "ab " (3) does not. Any edit that
                            // does not end in a space, such as typing a letter after the space,
                            // clears the results and lastSearchQuery.
                            if (s.length() > 3 && s.charAt(s.length() - 1) == ' ') {
                                if (!lastSearchQuery.equalsIgnoreCase(keyword)) {
                                    searchCoursesWithCategories(keyword);
                                }
                            } else {
                                lastSearchQuery = "";
                                searchCourses.clear();
                                searchCategories.clear();
                                searchCourseAdapter.notifyDataSetChanged();
                                searchOverlay.setVisibility(View.GONE);
                            }
                        }
                    });
                    back.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Closing search resets the query and both result lists, so reopening
                            // starts empty and any keyword can be sent again.
                            lastSearchQuery = "";
                            searchEditText.setText("");
                            searchCourses.clear();
                            searchCategories.clear();
                            searchLayout.setVisibility(View.GONE);
                            searchCourseAdapter.notifyDataSetChanged();
                        }
                    });
                    searchButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The search button sends the trimmed text unless it equals the last
                            // query, ignoring case.
                            String keyword = searchEditText.getText().toString().trim();
                            if (!lastSearchQuery.equalsIgnoreCase(keyword)) {
                                searchCoursesWithCategories(keyword);
                                AppUtils.hideKeyboard(JoinNewCourseActivity.this, searchEditText);
                            }
                        }
                    });
                    searchLayout.setVisibility(View.VISIBLE);
                    AppUtils.showKeyboard(this, searchEditText);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tvSearchPrompt:
                // Same rule as the keyboard action: a non-empty new keyword is sent and the
                // keyboard hidden; otherwise the keyboard is shown.
                String keyword = searchEditText.getText().toString().trim();
                if (!keyword.isEmpty() && !lastSearchQuery.equalsIgnoreCase(keyword)) {
                    searchCoursesWithCategories(keyword);
                    AppUtils.hideKeyboard(JoinNewCourseActivity.this, searchEditText);
                } else {
                    AppUtils.showKeyboard(this, searchEditText);
                }
                break;
            case R.id.tvJoinLeave:
                analytics.logEvent("ExploreCourses_ChangeExam", null);
                startActivity(new Intent(this, LeaveCategoryActivity.class));
                break;
            case R.id.tvProceed:
                analytics.logEvent("Join_Multiple_Course_Click", null);
                // With an empty session token, enrollment is deferred by 2000 ms on mainHandler;
                // with a token, it starts immediately with the same message.
                if (TextUtils.isEmpty(userSession.getToken())) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            enrollCourses("Setting up your courses...");
                        }
                    }, 2000);
                } else
                    enrollCourses("Setting up your courses...");
                break;
            // The first two tiles set mainCategoryName, hide the main-category list, clear child
            // categories and load the sub-categories of a fixed main id. The separator is hidden
            // for entrance exams and shown for classes.
            case R.id.llContainer1:
                mainCategoryName = "Entrance Exams";
                separatorView.setVisibility(View.GONE);
                mainCategoryRecycler.setVisibility(View.GONE);
                childCategories.clear();
                childCategoryAdapter.notifyDataSetChanged();
                mainScroll.setVisibility(View.VISIBLE);
                loadSubCategoriesForMain("4");
                headingText.setText("Select your Exam");
                searchIcon.setVisibility(View.VISIBLE);
                Bundle bundle1 = new Bundle();
                bundle1.putString("Cat_Name", mainCategoryName);
                analytics.logEvent("Main_Category_Click", bundle1);

                break;
            case R.id.llContainer2:
                mainCategoryName = "Class 1 - Class 12";
                separatorView.setVisibility(View.VISIBLE);
                mainCategoryRecycler.setVisibility(View.GONE);
                childCategories.clear();
                childCategoryAdapter.notifyDataSetChanged();
                mainScroll.setVisibility(View.VISIBLE);
                loadSubCategoriesForMain("2");
                headingText.setText("Choose Your Class");
                searchIcon.setVisibility(View.VISIBLE);
                Bundle bundle2 = new Bundle();
                bundle2.putString("Cat_Name", mainCategoryName);
                analytics.logEvent("Main_Category_Click", bundle2);

                break;
            case R.id.llContainer3:
                // The third tile shows the main categories as a 2-column grid. A new
                // MainCategoryAdapter is built with no selection, and the sub-category list is
                // emptied first.
                mainScroll.setVisibility(View.VISIBLE);
                separatorView.setVisibility(View.VISIBLE);
                subCategories.clear();
                subCategoryAdapter.notifyDataSetChanged();
                mainCategoryRecycler.setVisibility(View.VISIBLE);
                mainCategoryAdapter = new MainCategoryAdapter(mainCategories, -1);
                GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
                mainCategoryRecycler.setLayoutManager(gridLayoutManager);
                mainCategoryRecycler.setAdapter(mainCategoryAdapter);
                searchIcon.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Back steps through the levels in order: close search, drop child categories, reset a picked
     * sub-category, reset a picked main category, and only then leave. The casts also hold
     * for grids, because GridLayoutManager extends LinearLayoutManager.
     */
    @Override
    public void onBackPressed() {
        // Both casts also hold for grids, because GridLayoutManager extends LinearLayoutManager. A
        // missing layout manager gives null, which the later checks test for.
        LinearLayoutManager parentLayoutManager = (LinearLayoutManager) this.mainCategoryRecycler.getLayoutManager();
        LinearLayoutManager subLayoutManager = (LinearLayoutManager) this.subCategoryRecycler.getLayoutManager();
        if (this.searchLayout.getVisibility() == View.VISIBLE)
            this.searchLayout.setVisibility(View.GONE);
        else if (this.childCategories.size() != 0) {
            this.childCategories.clear();
            this.childCategoryAdapter.notifyDataSetChanged();
            if (this.inSubCategoryView) {
                this.subCategories.clear();
                this.subCategoryAdapter.notifyDataSetChanged();
                this.mainExpandList.setVisibility(View.VISIBLE);
            } else if (this.subCategories.size() != 0) {
                this.subCategoryAdapter.setSelectedPosition(-1);
                this.subCategoryAdapter.notifyDataSetChanged();

                // The grid gets 3 columns when mainCategoryName is "Class 1 - Class 12" and 2
                // otherwise; for "Entrance Exams" that makes 2.
                GridLayoutManager gridLayoutManager = new GridLayoutManager(JoinNewCourseActivity.this, !mainCategoryName.equalsIgnoreCase("Class 1 - Class 12") ? 2 : 3);
                this.subCategoryRecycler.setLayoutManager(gridLayoutManager);
                this.subCategoryRecycler.setItemAnimator(new DefaultItemAnimator());
                this.headingText.setText(R.string.select_a_sub_category);
            } else {
                this.mainScroll.setVisibility(View.GONE);
                this.mainExpandList.setVisibility(View.GONE);
                this.emptyLayout.setVisibility(View.GONE);
                inSubCategoryView = false;
                this.scrollView2.scrollTo(0, 0);
                this.separatorView.setVisibility(View.VISIBLE);
                this.mainCategoryRecycler.setVisibility(View.GONE);
                this.subCategories.clear();
                this.subCategoryAdapter.notifyDataSetChanged();
                this.categoryCourses.clear();
                this.exploreCourseAdapter.notifyDataSetChanged();
                if (!TextUtils.isEmpty(defaultTitle))
                    this.headingText.setText(defaultTitle);
                else
                    this.headingText.setText(R.string.explore);
            }

        } else if (subLayoutManager != null && subLayoutManager.findFirstVisibleItemPosition() == 0 && this.subCategories.size() != 0 && (this.inSubCategoryView || this.subCategoryAdapter.getSelectedPosition() != -1)) {
            this.categoryCourses.clear();
            if (this.mainCategoryName.equalsIgnoreCase("Entrance Exams")) {
                this.separatorView.setVisibility(View.GONE);
            }
            this.emptyLayout.setVisibility(View.GONE);
            this.exploreCourseAdapter.notifyDataSetChanged();
            if (this.inSubCategoryView) {
                this.subCategories.clear();
                this.subCategoryAdapter.notifyDataSetChanged();
                this.mainExpandList.setVisibility(View.VISIBLE);
            } else {
                this.subCategoryAdapter.setSelectedPosition(-1);
                this.subCategoryAdapter.notifyDataSetChanged();

                GridLayoutManager gridLayoutManager = new GridLayoutManager(JoinNewCourseActivity.this, !mainCategoryName.equalsIgnoreCase("Class 1 - Class 12") ? 2 : 3);
                this.subCategoryRecycler.setLayoutManager(gridLayoutManager);
                this.subCategoryRecycler.setItemAnimator(new DefaultItemAnimator());
            }
            this.headingText.setText(R.string.select_a_sub_category);

        } else if (parentLayoutManager != null && parentLayoutManager.findFirstVisibleItemPosition() == 0 && this.mainCategoryAdapter.selectedPosition != -1) {
            this.separatorView.setVisibility(View.VISIBLE);
            this.subCategories.clear();
            this.subCategoryAdapter.notifyDataSetChanged();
            this.mainCategoryAdapter.setSelectedPosition(-1);
            this.mainCategoryAdapter.notifyDataSetChanged();
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
            this.mainCategoryRecycler.setLayoutManager(gridLayoutManager);
            this.mainCategoryRecycler.setItemAnimator(new DefaultItemAnimator());
            this.headingText.setText(R.string.explore);
        } else if (defaultSelection) {
            super.onBackPressed();
        } else {
            // On the browse path, a visible main scroll is collapsed to the top-level view first.
            // After that, back leaves only when a registration field is missing, so with all five
            // present the press does nothing.
            if (this.mainScroll.getVisibility() == View.VISIBLE) {
                this.mainScroll.setVisibility(View.GONE);
                this.mainExpandList.setVisibility(View.GONE);
                this.emptyLayout.setVisibility(View.GONE);
                inSubCategoryView = false;
                this.scrollView2.scrollTo(0, 0);
                this.separatorView.setVisibility(View.VISIBLE);
                this.mainCategoryRecycler.setVisibility(View.GONE);
                this.subCategories.clear();
                this.subCategoryAdapter.notifyDataSetChanged();
                this.categoryCourses.clear();
                this.exploreCourseAdapter.notifyDataSetChanged();
                if (!TextUtils.isEmpty(defaultTitle)) {
                    this.headingText.setText(defaultTitle);
                }
                else
                    this.headingText.setText(R.string.explore);
            } else if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName) || TextUtils.isEmpty(email) || TextUtils.isEmpty(password) || TextUtils.isEmpty(gender)) {
                super.onBackPressed();
            }
        }
    }

    /**
     * View references used across methods and the nested adapters; all are assigned by
     * findViewById in onCreate.
     */
    private ProgressWheel progressWheel;
    private EditText searchEditText;

    private RecyclerView mainCategoryRecycler;
    RecyclerView subCategoryRecycler;
    private RecyclerView enrolledCoursesRecycler;
    RecyclerView childCategoryRecycler;
    private RecyclerView searchCoursesRecycler;
    private TextView noResultsText;
    private RelativeLayout searchLayout;
    TextView emptyView;
    ExpandableListView mainExpandList;
    private ExpandableListView secondExpandList;
    private RelativeLayout placeholderLayout;
    NestedScrollView mainScroll;
    TextView headingText;
    private NestedScrollView scrollView2;
    private ImageView searchIcon;
    private TextView searchPrompt;
    private TextView enrollHeader;
    private TextView proceedButton;
}
