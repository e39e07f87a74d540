/*
 * Drives a course search and category picking screen: onCreate wires the views, reads intent
 * extras and picks a mode, either a fixed category load allowing 10 selections or a browse flow
 * over main and divided sub categories allowing 8. Typed queries, recent chips, autocomplete rows
 * and trending rows all open SearchResultActivity with request code 9000, and a RESULT_OK reply
 * finishes this screen. Category taps refill shared lists (subCategories, childCategories,
 * courses) that the adapters hold by reference, and onBackPressed unwinds them level by level.
 * Picked courses go to enrollCourses, whose staged loading messages run on two handlers, and
 * recent searches persist as JSON in shared preferences.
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
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valmerix.adapter.AutoCompleteAdapter;
import com.valmerix.adapter.CourseListAdapter;
import com.valmerix.adapter.CourseSelectionHelper;
import com.valmerix.asynctask.AlarmCancelTask;
import com.valmerix.callback.ItemClickCallback;
import com.valmerix.commerce.R;
import com.valmerix.commondialog.CommonDialog;
import com.valmerix.commondialog.SimpleDialog;
import com.valmerix.customViews.LoadingDialog;
import com.valmerix.databinding.ExitDialogBinding;
import com.valmerix.databinding.SearchActivityBinding;
import com.valmerix.datamodels.Category;
import com.valmerix.datamodels.Course;
import com.valmerix.datamodels.CourseSearchResult;
import com.valmerix.datamodels.CourseSubCategory;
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class SearchActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Sent as the "apiKey" parameter by each request this class builds, alongside the session
	 * token on all but signUp.
	 */
	private static final String API_KEY = "YOUR_API_KEY";
	/**
	 * Rebuilt from scratch by showRecentSearches, one bold chip per saved query.
	 */
	private FlowLayout recentSearchesLayout;
	private FirebaseAnalytics analytics;
	private SharedPreferences prefs;
	/**
	 * Preference key holding the recent queries as a JSON string array; saveRecentSearch writes
	 * it, onResume reads it back and the clear button removes it.
	 */
	private static final String PREF_RECENTS = "recent_searches";
	private Gson gson;
	private Typeface boldTypeface;
	ImageView searchIcon;
	private EditText searchEditText;
	private EditText searchPromptEdit;
	private int smallPadding;
	private int marginEnd;
	/**
	 * The adapters below are built on these same list objects, so every refill in this class is a
	 * clear or addAll on the list followed by notifyDataSetChanged; assigning a new list here
	 * would leave its adapter showing the old one.
	 */
	ArrayList<Category> subCategories;
	SubCategoryAdapter subCategoryAdapter;
	ArrayList<Category> childCategories;
	ChildCategoryAdapter childCategoryAdapter;
	/**
	 * Backs courseAdapter, and EnrollCourseAdapter also scans it by title when a selection is
	 * removed.
	 */
	ArrayList<Course> courses;
	/**
	 * Holds the results of searchCourses with already picked courses filtered out; tapping one
	 * moves it out of this list into the selection.
	 */
	private ArrayList<Course> searchResults;
	CourseListAdapter courseAdapter;
	private CourseListAdapter searchCourseAdapter;
	ArrayList<Category> searchCategories;
	private SearchCategoryAdapter searchCategoryAdapter;
	/**
	 * Parallel to selectedCourses: the search result click adds to both and the enroll chip click
	 * removes from both, so their sizes match; the ids are what enrollCourses joins and sends.
	 */
	private ArrayList<String> selectedCourseIds;
	private ArrayList<Course> selectedCourses;
	private EnrollCourseAdapter enrollCourseAdapter;
	/**
	 * Carries the staged loading messages, the delayed finish after enrolling and the delayed
	 * enroll on a missing token; enrollHandler carries only slowEnrollRunnable, so each can be
	 * cancelled on its own.
	 */
	Handler handler;
	private Handler enrollHandler;
	private Runnable setupAccountRunnable;
	private Runnable creatingProfileRunnable;
	private Runnable addingCoursesRunnable;
	private Runnable slowEnrollRunnable;
	ArrayList<Category> mainCategories;
	private MainCategoryAdapter mainCategoryAdapter;
	private RecyclerView mainCategoriesList;
	RecyclerView subCategoriesList;
	RecyclerView childCategoriesList;
	private RecyclerView enrolledCoursesList;
	ExpandableListView entranceExamList1;
	private ExpandableListView entranceExamList2;
	ProgressWheel progressWheel;
	private RelativeLayout placeholderLayout;
	private RelativeLayout searchLayout;
	TextView tryAgainText;
	private TextView placeholderText, proceedText, enrollHeader;
	private TextView searchPrompt;
	NestedScrollView scrollMain;
	private NestedScrollView scrollSecond;
	LinearLayout emptyLayout;
	TextView emptyView;
	private LinearLayout noInternetLayout;
	View separatorView;
	TextView welcomeText;
	private Dialog exitDialog;
	private ArrayList<String> trendingSearches;
	private ArrayList<String> autoCompleteItems;
	private ArrayList<String> recentSearches;
	/**
	 * Cap on how many search results can be picked; onCreate resets it to 10 in default selection
	 * mode and to 8 otherwise.
	 */
	private int maxCourses = 8;
	/**
	 * Counts enrollCourses calls in the current cycle: 1 for the first request, 2 after the single
	 * automatic retry, and reset to 1 when the user taps retry in the error dialog.
	 */
	private int enrollAttempts = 1;
	SessionManager userSession;
	/**
	 * Registration values from the intent; when all five are non-empty onCreate calls signUp, and
	 * onBackPressed refuses to leave while they are all present.
	 */
	private String firstName, lastName, email, password, gender, clickedLink;
	/**
	 * Restored into welcomeText by onBackPressed when it is non-empty; otherwise the explore
	 * string is used.
	 */
	private String defaultWelcomeText = "";
	/**
	 * Set by the category taps; onBackPressed reads it to pick three grid columns for
	 * CLASSES_CATEGORY_NAME and to hide the separator for "Entrance Exams".
	 */
	String mainCategoryName;
	private String categoryName;
	/**
	 * Only searchCourses stores a query here; the autocomplete watcher compares against it and
	 * resets it to "" whenever its trigger condition fails, and the search prompt tap shows the
	 * keyboard instead of repeating an equal query.
	 */
	private String lastQuery = "";
	boolean defaultSelection = true;
	/**
	 * True while loadSubCategories is showing its grouped expandable list, so a back press returns
	 * to that list instead of a two or three column grid.
	 */
	boolean selectingSubCategory;
	private boolean showAllCourses, isLeave;
	private boolean showCategoryNotification;
	private boolean showExitDialog;
	private boolean showCategoryCourses;

	private ListView trendingList;
	private AutoCompleteAdapter autoCompleteAdapter;
	private SearchActivityBinding binding;
	private LinearLayout recentSearchesContainer;

	/**
	 * Needs recentSearches from onResume and smallPadding and marginEnd from onCreate; onCreate
	 * runs first, so both are set by the time onResume calls this.
	 */
	private void showRecentSearches() {
		recentSearchesLayout.removeAllViews();

		// Horizontal padding is 15dp and vertical padding uses the 10dp smallPadding, giving chips
		// of 15dp by 10dp.
		int horizontalPadding = DimensUtils.dpToPx(15);
		// Each chip gets fresh layout params and styling since the views are recreated on every
		// call instead of recycled.
		for (String search : recentSearches) {
			TextView chip = new TextView(this);
			chip.setPadding(horizontalPadding, this.smallPadding, horizontalPadding, this.smallPadding);
			chip.setTextColor(ContextCompat.getColor(this, R.color.almost_black));
			FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
			params.setMarginEnd(marginEnd);
			chip.setLayoutParams(params);
			// Resolving the theme attribute with resolveRefs true yields the resource id of the
			// theme's selectable item background, which setBackgroundResource then applies as the
			// chip's touch feedback.
			TypedValue outValue = new TypedValue();
			getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
			chip.setTypeface(boldTypeface);
			chip.setBackgroundResource(outValue.resourceId);
			chip.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_recent_search, 0, 0, 0);
			chip.setCompoundDrawablePadding(this.smallPadding);
			chip.setEllipsize(TextUtils.TruncateAt.END);
			chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			chip.setGravity(Gravity.CENTER_VERTICAL);
			// A chip tap behaves like submitting its text: it fills the search box, places the
			// cursor after the last character, opens the results screen and saves the query again.
			chip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					searchEditText.setText(search);
					searchEditText.setSelection(search.length());
					Bundle args = new Bundle();
					args.putString("query", search);
					Intent i = new Intent(SearchActivity.this, SearchResultActivity.class);
					i.putExtras(args);
					// Request code 9000 is the one onActivityResult checks; a RESULT_OK reply for
					// it finishes this screen as well.
					startActivityForResult(i, 9000);
					// The query is already in recentSearches here, so saveRecentSearch does not
					// move it to the front; it only rewrites the stored JSON.
					saveRecentSearch(search);
				}
			});
			chip.setText(search);
			recentSearchesLayout.addView(chip);
		}
	}

	/**
	 * Order matters: the content view must be set before findViewById, the padding values are set
	 * before onResume builds chips, and the adapters are created before the first network calls
	 * can fill their lists.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		binding = SearchActivityBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		AppUtils.applyTheme(this);
		trendingSearches = new ArrayList<>();
		// Analytics, preferences, Gson and the bold typeface are fields because the listeners,
		// chips and callbacks below keep using them after onCreate returns.
		analytics = FirebaseAnalytics.getInstance(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		gson = new Gson();
		boldTypeface = Typeface.createFromAsset(getAssets(), "Lato-Bold.ttf");

		ImageView backButton = findViewById(R.id.ivBackButton);
		recentSearchesLayout = findViewById(R.id.flRecent);
		searchIcon = findViewById(R.id.ivSearch);
		searchEditText = findViewById(R.id.etSearch);
		searchPromptEdit = findViewById(R.id.etSearch1);
		ImageView clearRecentButton = findViewById(R.id.ivClearRecent);
		RecyclerView recommendedContentList = findViewById(R.id.rvRecommendedContent);
		RecyclerView recommendedTestsList = findViewById(R.id.rvRecommendedTests);
		recentSearchesContainer = findViewById(R.id.llRecentSearches);
		trendingList = findViewById(R.id.lvTrendingSearches);
		CardView cvJoinLeave = findViewById(R.id.cvJoinLeave);

		cvJoinLeave.setOnClickListener(this);
		backButton.setOnClickListener(this);
		searchIcon.setOnClickListener(this);
		clearRecentButton.setOnClickListener(this);

		searchEditText.setFilters(new InputFilter[]{DimensUtils.inputFilter});
		// onTextChanged fires for every edit, so this logs one analytics event per keystroke or
		// paste while the other two callbacks do nothing.
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				analytics.logEvent("Search_Screen_Typing", null);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// Only the IME search action is consumed; returning false for other actions leaves them to
		// the default handling.
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Trimming means a query of only spaces opens nothing, yet true is still
					// returned so the keyboard action counts as handled.
					String query = searchEditText.getText().toString().trim();
					if (!TextUtils.isEmpty(query)) {
						Bundle args = new Bundle();
						args.putString("query", query);
						Intent i = new Intent(SearchActivity.this, SearchResultActivity.class);
						i.putExtras(args);
						startActivityForResult(i, 9000);
						saveRecentSearch(query);
					}
					return true;
				}
				return false;
			}
		});
		autoCompleteItems = new ArrayList<>();
		// The bounds check guards taps on rows from a list the text watcher or a failed request
		// may have cleared in the meantime.
		autoCompleteAdapter = new AutoCompleteAdapter(this, autoCompleteItems, new ItemClickCallback() {
			@Override
			public void onItemClick(View v, int p) {
				if (p > -1 && p < autoCompleteItems.size()) {
					String query = autoCompleteItems.get(p);
					if (!TextUtils.isEmpty(query)) {
						Bundle args = new Bundle();
						args.putString("query", query);
						Intent i = new Intent(SearchActivity.this, SearchResultActivity.class);
						i.putExtras(args);
						startActivityForResult(i, 9000);
						saveRecentSearch(query);
					}
				}
			}
		});
		binding.rvAutoComplete.setLayoutManager(new LinearLayoutManager(this));
		binding.rvAutoComplete.setAdapter(autoCompleteAdapter);

		// for auto complete: query once a word has been completed with a space
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Fires only when the text is at least four characters long and its last character
				// is a space; "math " asks for "math", while "ab " or any text not ending in a
				// space falls to the else branch, which hides the panel and empties the
				// suggestions.
				if (s.length() > 0 && s.length() > 3 && s.charAt(s.length() - 1) == ' ') {
					String keyword = s.toString().trim();
					// A keyword equal to lastQuery, ignoring case, sends no request, so the panel
					// keeps its current rows.
					if (!lastQuery.equalsIgnoreCase(keyword))
						searchAutoComplete(keyword, binding.rlAutoComplete, binding.pwAutoComplete);
				} else {
					binding.rlAutoComplete.setVisibility(View.GONE);
					lastQuery = "";
					autoCompleteItems.clear();
					autoCompleteAdapter.notifyDataSetChanged();
				}
			}
		});

		// 10dp and 5dp converted to pixels once; showRecentSearches uses them for chip padding,
		// icon padding and the gap after each chip.
		smallPadding = DimensUtils.dpToPx(10);
		marginEnd = DimensUtils.dpToPx(5);
		// A link stored earlier; after a successful sign up or enrollment it is parsed as a deep
		// link and its key removed so it is handled once.
		clickedLink = prefs.getString("clicked_link", "");
		handler = new Handler();
		enrollHandler = new Handler();
		// Initialize the runnable objects
		setupAccountRunnable = new Runnable() {
			// setupAccountRunnable posts creatingProfileRunnable 1500 ms later, which posts
			// addingCoursesRunnable another 1500 ms on, so counting from enrollCourses the three
			// messages appear at about 1.5, 3 and 4.5 seconds, each replacing the text of the
			// shared LoadingDialog.
			@Override
			public void run() {
				LoadingDialog.show(SearchActivity.this, "Setting up account");
				handler.postDelayed(creatingProfileRunnable, 1500);
			}
		};

		creatingProfileRunnable = new Runnable() {
			@Override
			public void run() {
				LoadingDialog.show(SearchActivity.this, "Creating Your Profile");
				handler.postDelayed(addingCoursesRunnable, 1500);
			}
		};

		addingCoursesRunnable = new Runnable() {
			@Override
			public void run() {
				LoadingDialog.show(SearchActivity.this, "Adding your Courses");
			}
		};
		// Posted on enrollHandler by enrollCourses with a 10000 ms delay, so it appears only if
		// the request is still pending after ten seconds.
		slowEnrollRunnable = new Runnable() {
			@Override
			public void run() {
				LoadingDialog.show(SearchActivity.this, "Sorry, this is taking longer than usual. We'll keep trying to fetch your data.");
			}
		};
		userSession = new SessionManager(this);
		// With no extras at all these fields keep their Java defaults, so showCategoryNotification
		// stays false and no reminder alarm is set; with extras present it defaults to true.
		if (getIntent().getExtras() != null) {
			final Bundle bundle = getIntent().getExtras();
			firstName = bundle.getString("first_name", "");
			lastName = bundle.getString("last_name", "");
			email = bundle.getString("email_address", "");
			password = bundle.getString("password", "");
			gender = bundle.getString("gender", "");
			showAllCourses = bundle.getBoolean("show_all_courses", false);
			isLeave = bundle.getBoolean("is_leave", false);
			showCategoryNotification = bundle.getBoolean("category_notification", true);
			showCategoryCourses = bundle.getBoolean("show_category_courses", false);
			// The view courses block is toggled only when extras exist; without them it keeps its
			// layout visibility.
			if (!showAllCourses) {
				binding.llViewCourses.setVisibility(View.GONE);
			} else {
				binding.llViewCourses.setVisibility(View.VISIBLE);
			}
		}
		// hasExtra means the key is present, so getBoolean returns the stored value; an intent
		// without the key gets true.
		if (getIntent().hasExtra("default_selection")) {
			defaultSelection = getIntent().getExtras().getBoolean("default_selection", false);
		} else {
			defaultSelection = true;
		}
		courses = new ArrayList<>();
		selectedCourseIds = new ArrayList<>();
		selectedCourses = new ArrayList<>();
		subCategories = new ArrayList<>();
		childCategories = new ArrayList<>();
		searchResults = new ArrayList<>();
		mainCategories = new ArrayList<>();
		searchCategories = new ArrayList<>();
		// A tap adds the course only while fewer than maxCourses are picked; with 8 as the cap,
		// the ninth tap is ignored and the result stays in the list.
		searchCourseAdapter = new CourseListAdapter(false, searchResults, new ItemClickCallback() {
			@Override
			public void onItemClick(View v, int p) {
				if (p >= 0 && p < searchResults.size()) {
					Course course = searchResults.get(p);
					if (selectedCourseIds.size() < maxCourses) {
						selectedCourseIds.add(course.getCourseId());
						selectedCourses.add(course);
						proceedText.setVisibility(View.VISIBLE);
						// Label examples: one pick gives "Join 1 course", three give "Join 3
						// courses".
						if (selectedCourseIds.size() == 1) {
							proceedText.setText("Join 1 course");
						} else {
							proceedText.setText("Join " + selectedCourseIds.size() + " courses");
						}
						// Removing the tapped result keeps a course from being picked twice;
						// searchCourses also drops already picked ids from later results.
						searchResults.remove(p);
						searchCourseAdapter.notifyDataSetChanged();
						enrollCourseAdapter.notifyDataSetChanged();
						// Scrolling to the last index shows the course just appended to the
						// horizontal selection strip.
						enrolledCoursesList.scrollToPosition(selectedCourses.size() - 1);
					}
				}
			}
		});
		scrollMain = findViewById(R.id.mScroll);
		scrollSecond = findViewById(R.id.mScroll2);
		searchIcon = findViewById(R.id.ivSearch);
		welcomeText = findViewById(R.id.tvWelcomeBack);
		searchPrompt = findViewById(R.id.tvSearchPrompt);
		emptyView = findViewById(R.id.tvEmptyView);
		tryAgainText = findViewById(R.id.tvTryAgain);
		mainCategoriesList = findViewById(R.id.rvMainCategories);
		subCategoriesList = findViewById(R.id.rvSubCategories);
		enrolledCoursesList = findViewById(R.id.rvEnrolledCourses);
		childCategoriesList = findViewById(R.id.rvChildCategories);
		entranceExamList1 = findViewById(R.id.elvEntranceExams1);
		entranceExamList2 = findViewById(R.id.elvEntranceExams2);
		RecyclerView searchCategoriesView = findViewById(R.id.rvSearchCategories);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		searchCategoriesView.setLayoutManager(linearLayoutManager);
		// Built on searchCategories, which searchCourses refills; a tap loads that category
		// through loadSubCategoriesOrCourses.
		searchCategoryAdapter = new SearchCategoryAdapter(searchCategories);
		searchCategoriesView.setAdapter(searchCategoryAdapter);
		RecyclerView categoryCoursesView = findViewById(R.id.rvCategoryCourses);
		// A selected position of -1 makes SubCategoryAdapter bind items in the wide grid style;
		// once a position is set they shrink to chips.
		subCategoryAdapter = new SubCategoryAdapter(subCategories, -1, false);
		subCategoriesList.setAdapter(subCategoryAdapter);
		childCategoryAdapter = new ChildCategoryAdapter(childCategories, -1);
		childCategoriesList.setAdapter(childCategoryAdapter);
		// The course list sits inside a NestedScrollView, so its own nested scrolling is turned
		// off and the outer view does the scrolling.
		categoryCoursesView.setNestedScrollingEnabled(false);
		categoryCoursesView.setLayoutManager(new LinearLayoutManager(this));
		LinearLayoutManager enrolledLayoutManager = new LinearLayoutManager(this);
		enrolledLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		enrolledCoursesList.setLayoutManager(enrolledLayoutManager);
		enrollCourseAdapter = new EnrollCourseAdapter(selectedCourses);
		enrolledCoursesList.setAdapter(enrollCourseAdapter);
		noInternetLayout = findViewById(R.id.llNoInternet);
		emptyLayout = findViewById(R.id.llEmptyView);
		TextView exploreAllCoursesView = findViewById(R.id.tvExploreAllCourses);
		TextView titleView = findViewById(R.id.tvCategoryName3);
		// The small tags nest twice, shrinking the subtitle line well below the bold heading.
		titleView.setText(AppUtils.fromHtml("<b>Others</b><br><small><small>Graduation, Coding, Languages, Startups etc</small></small>"));
		progressWheel = findViewById(R.id.progress_wheel);
		placeholderLayout = findViewById(R.id.rlPlaceholder);
		searchLayout = findViewById(R.id.rlSearchLayout);
		placeholderText = findViewById(R.id.tvPlaceholder);
		proceedText = findViewById(R.id.tvProceed);
		enrollHeader = findViewById(R.id.tvEnrollHeader);
		searchEditText = findViewById(R.id.etSearch);
		separatorView = findViewById(R.id.separator);
		Button exploreAllCoursesButton = findViewById(R.id.btnViewCourses);
		CardView exploreAllCoursesCard = findViewById(R.id.cvExploreAllCourses);
		TextView joinLeaveText = findViewById(R.id.tvJoinLeave);
		binding.llContainer1.setOnClickListener(this);
		binding.llContainer2.setOnClickListener(this);
		binding.llContainer3.setOnClickListener(this);
		searchIcon.setOnClickListener(this);
		proceedText.setOnClickListener(this);
		searchPrompt.setOnClickListener(this);
		exploreAllCoursesButton.setOnClickListener(this);
		joinLeaveText.setOnClickListener(this);

		// The stored name defaults to "0"; empty text gives the exam or class wording, a name
		// containing "Class" or "class" such as "Class 10" gives the class wording, and anything
		// else, including "0", gives the exam wording.
		categoryName = prefs.getString("catName", "0");
		if (TextUtils.isEmpty(categoryName))
			joinLeaveText.setText(R.string.change_your_exam_class);
		else if (categoryName.contains("Class") || categoryName.contains("class"))
			joinLeaveText.setText(R.string.change_your_class);
		else
			joinLeaveText.setText(R.string.change_your_exam);

		// Default selection mode skips the main category list: it loads the fixed category id "30"
		// straight away and sets mainCategoryName to the classes label, so back presses use three
		// grid columns.
		if (defaultSelection) {
			scrollMain.setVisibility(View.VISIBLE);
			maxCourses = 10;
			courseAdapter = new CourseListAdapter(false, courses, new ItemClickCallback() {
				@Override
				public void onItemClick(View v, int p) {
					if (p > -1 && p < courses.size()) {
						Course course = courses.get(p);
						CourseNavigator.openCourse(SearchActivity.this, course.getCourseId());
					}
				}
			});
			categoryCoursesView.setAdapter(courseAdapter);
			mainCategoryName = "Class 1 - Class 12";
			loadSubCategoriesOrCourses("30", "Commerce", -1);
			defaultWelcomeText = getString(R.string.select_a_sub_category);
			welcomeText.setText(defaultWelcomeText);
		} else {
			// Browse mode fires both loads at once; the main categories wait in mainCategories
			// until llContainer3 shows them, while the divided sub categories fill the second
			// expandable list or the sub category grid.
			loadMainCategories();
			loadDividedSubCategories();
			searchIcon.setVisibility(View.VISIBLE);
			// In leave mode the welcome text is hidden, but defaultWelcomeText is still stored so
			// onBackPressed can restore it.
			if (!isLeave) {
				if (TextUtils.isEmpty(firstName)) {
					firstName = AppUtils.getDefaultFirstName(this);
				}
				welcomeText.setText(R.string.explore);
			} else {
				defaultWelcomeText = "Select the categories you want to join";
				welcomeText.setText(defaultWelcomeText);
				welcomeText.setVisibility(View.GONE);
			}
			maxCourses = 8;
			courseAdapter = new CourseListAdapter(false, courses, new ItemClickCallback() {
				@Override
				public void onItemClick(View v, int p) {
					if (p > -1 && p < courses.size()) {
						Course course = courses.get(p);
						CourseNavigator.openCourse(SearchActivity.this, course.getCourseId());
					}
				}
			});
			categoryCoursesView.setAdapter(courseAdapter);
		}

		// signUp runs only when all five registration values are non-empty; a missing gender alone
		// skips it.
		if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName) && !TextUtils.isEmpty(email) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(gender)) {
			signUp();
		}
		// The reminder is scheduled unless all courses are shown or the notification flag is off,
		// and only the registration keys are stripped from the copied extras before they ride
		// along on the broadcast.
		if (!showAllCourses && showCategoryNotification) {
			final Intent activityIntent = new Intent(this, SearchActivity.class);
			final Intent notificationIntent = new Intent(this, MyNotificationPublisher.class);
			if (getIntent().getExtras() != null) {
				final Bundle bundle = getIntent().getExtras();
				bundle.remove("first_name");
				bundle.remove("last_name");
				bundle.remove("password");
				bundle.remove("email_address");
				bundle.remove("gender");
				notificationIntent.putExtras(bundle);
			}
			notificationIntent.putExtra("intent", activityIntent);
			notificationIntent.putExtra("title", "Don't miss out on learning");
			notificationIntent.putExtra("text", "Please select a category and discover the new way of learning");
			// PendingIntent matching ignores extras, so enrollCourses can rebuild an intent for
			// the same receiver with request code 687 and cancel this alarm; FLAG_UPDATE_CURRENT
			// swaps in the newest extras.
			final PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 687, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			final AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
			if (alarmManager != null) {
				// Cancelling first keeps a single pending reminder when the screen is created
				// again; 30 * 60 * 1000 ms is 1,800,000 ms, thirty minutes from now.
				alarmManager.cancel(pendingIntent);
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (30 * 60 * 1000), pendingIntent);
			}
		}
		final String catId = prefs.getString("catId", "0");
		// The explore card needs the flag plus a stored id and name that are both non-empty and
		// not the "0" default; otherwise the card and its header and footer are hidden.
		if (showCategoryCourses && !TextUtils.isEmpty(catId) && !catId.equalsIgnoreCase("0") && !TextUtils.isEmpty(categoryName) && !categoryName.equalsIgnoreCase("0")) {
			exploreAllCoursesCard.setVisibility(View.VISIBLE);
			exploreAllCoursesView.setText("View courses of " + categoryName);
			exploreAllCoursesCard.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle args = new Bundle();
					args.putString("catId", catId);
					args.putString("catName", categoryName);
					startActivity(new Intent(SearchActivity.this, CategoryCourseActivity.class).putExtras(args));
				}
			});
		} else {
			exploreAllCoursesCard.setVisibility(View.GONE);
			binding.exploreCoursesHeader.setVisibility(View.GONE);
			binding.exploreCoursesFooter.setVisibility(View.GONE);
		}
		// Trending queries load in both modes, after the category work above has been started.
		loadTopSearchQueries();
	}

	/**
	 * A non-empty reply replaces the shown courses and hides the main and sub category lists; an
	 * empty reply only shows the empty view with the category name, leaving any earlier courses in
	 * the list.
	 */
	final void loadCategoryCourses(String catIds, String catName) {
		CommonParams params = new CommonParams.Builder()
				.add("token", userSession.getToken())
				.add("apiKey", API_KEY)
				.add("CategoryIds", catIds)
				.build();
		AppLogger.logDebug(SearchActivity.class.getSimpleName(), "ApiParams: CategoryIds=" + catIds);
		RestClient.getNewApiInterface().getCategoriesCoursesList(params.getMap())
				.enqueue(new ResponseResolver<ArrayList<Course>>(this, true, "GetCategoriesCoursesList", params.toString()) {
					@Override
					public void success(ArrayList<Course> response) {
						if (response.size() != 0) {
							separatorView.setVisibility(View.VISIBLE);
							mainCategoriesList.setVisibility(View.GONE);
							subCategories.clear();
							subCategoryAdapter.notifyDataSetChanged();
							courses.clear();
							emptyLayout.setVisibility(View.GONE);
							courses.addAll(response);
							courseAdapter.notifyDataSetChanged();
							welcomeText.setText(catName);
						} else {
							emptyLayout.setVisibility(View.VISIBLE);
							emptyView.setText(getString(R.string.courses_not_added_yet, catName));
						}
					}

					@Override
					public void failure(APIError error) {
						// Retry repeats the call with the same ids and name; cancel leaves the
						// screen as it is.
						CommonDialog.getInstance(SearchActivity.this).showDialog("Error", error.getMessage(), getString(com.payu.phonepe.R.string.retry), getString(com.payu.phonepe.R.string.cancel), false, new CommonDialog.CommonDialogListener() {
							@Override
							public void onPositiveClick() {
								loadCategoryCourses(catIds, catName);
							}

							@Override
							public void onNegativeClick() {}
						});
					}
				});
	}

	/**
	 * Fetches the groups for the fixed main category id "4", the same id llContainer1 passes to
	 * loadSubCategories, but shows them in the second expandable list and does not touch
	 * welcomeText or selectingSubCategory.
	 */
	private void loadDividedSubCategories() {
		CommonParams params = new CommonParams.Builder()
				.add("token", userSession.getToken())
				.add("apiKey", API_KEY)
				.add("MainCategoryId", "4")
				.build();
		RestClient.getNewApiInterface().getDividedSubCategoriesList(params.getMap())
				.enqueue(new ResponseResolver<ArrayList<SubCategoryDivided>>(this, true, "GetSubCategoriesListDivided", params.toString()) {
					@Override
					public void success(ArrayList<SubCategoryDivided> groups) {
						if (groups.size() != 0) {
							// Two or more groups go to the expandable list; one group is flattened
							// into the two column grid; zero groups change nothing.
							if (groups.size() > 1) {
								DividedSubCategoryAdapter listAdapter = new DividedSubCategoryAdapter(groups);
								entranceExamList2.setVisibility(View.VISIBLE);
								entranceExamList2.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
									@Override
									public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
										// Consuming every group click keeps the groups from
										// collapsing, since all are expanded below.
										return true;
									}
								});
								entranceExamList2.setAdapter(listAdapter);
								// Each group has one child row, so expanding them all shows every
								// group's grid at once.
								for (int i = 0; i < listAdapter.getGroupCount(); i++)
									entranceExamList2.expandGroup(i);
							} else {
								entranceExamList2.setVisibility(View.GONE);
								ArrayList<Category> categories = groups.get(0).getSubCategoryList();
								// A single group with no categories returns early, leaving the
								// previous grid and courses in place.
								if (categories.size() == 0) {
									return;
								}
								subCategories.clear();
								subCategories.addAll(categories);
								courses.clear();
								emptyLayout.setVisibility(View.GONE);
								courseAdapter.notifyDataSetChanged();
								// A two column grid with no selected position makes
								// SubCategoryAdapter bind the wide style.
								GridLayoutManager gridLayoutManager = new GridLayoutManager(SearchActivity.this, 2);
								subCategoriesList.setLayoutManager(gridLayoutManager);
								subCategoriesList.setItemAnimator(new DefaultItemAnimator());
								subCategoryAdapter.setSelectedPosition(-1);
								subCategoryAdapter.notifyDataSetChanged();
							}
						}
					}

					@Override
					public void failure(APIError error) {
						CommonDialog.getInstance(SearchActivity.this).showDialog("Error", error.getMessage(), getString(com.payu.phonepe.R.string.retry), getString(com.payu.phonepe.R.string.cancel), false, new CommonDialog.CommonDialogListener() {
							@Override
							public void onPositiveClick() {
								loadDividedSubCategories();
							}

							@Override
							public void onNegativeClick() {}
						});
					}
				});
	}

	/**
	 * Shows the shared placeholder and spinner while the request runs; success hides both, failure
	 * keeps the placeholder with either the no internet view or the error text.
	 */
	private void loadMainCategories() {
		placeholderLayout.setVisibility(View.VISIBLE);
		placeholderText.setText(AppUtils.getLoadingMessage(this));
		progressWheel.startSpinning();
		progressWheel.setVisibility(View.VISIBLE);
		noInternetLayout.setVisibility(View.GONE);
		CommonParams params = new CommonParams.Builder()
				.add("token", userSession.getToken())
				.add("apiKey", API_KEY)
				.build();
		RestClient.getNewApiInterface().getMainCategories(params.getMap())
				.enqueue(new ResponseResolver<ArrayList<Category>>(this, "GetMainCategoriesList", params.toString()) {
					@Override
					public void success(ArrayList<Category> categories) {
						progressWheel.stopSpinning();
						progressWheel.setVisibility(View.GONE);
						placeholderLayout.setVisibility(View.GONE);
						if (categories.size() != 0) {
							// Sorted ascending by orderBy; the first two entries after sorting are
							// then skipped, so six categories keep the four at sorted positions 2
							// to 5.
							Collections.sort(categories, new Comparator<Category>() {
								public int compare(Category a, Category b) {
									return Integer.compare(a.getOrderBy(), b.getOrderBy());
								}
							});
							// Appends to mainCategories without clearing it; MainCategoryAdapter
							// is only created on the llContainer3 tap, so no notify is needed
							// here.
							mainCategories.addAll(categories.subList(2, categories.size()));
							analytics.logEvent("ChooseCatScr1_view", null);
						}
					}

					@Override
					public void failure(APIError error) {
						progressWheel.stopSpinning();
						progressWheel.setVisibility(View.GONE);
						placeholderLayout.setVisibility(View.VISIBLE);
						// A missing connection gets the inline try again action; any other error
						// shows its message and a retry dialog.
						if (error.isNoInternet()) {
							noInternetLayout.setVisibility(View.VISIBLE);
							tryAgainText.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) { loadMainCategories();
								}
							});
						}
						else {
							placeholderText.setText(error.getMessage());
							noInternetLayout.setVisibility(View.GONE);
							CommonDialog.getInstance(SearchActivity.this).showDialog("Error", error.getMessage(), getString(com.payu.phonepe.R.string.retry), getString(com.payu.phonepe.R.string.cancel), false, new CommonDialog.CommonDialogListener() {
								@Override
								public void onPositiveClick() {
									loadMainCategories();
								}
								@Override
								public void onNegativeClick() { }
							});
						}
					}
				});
	}

	/**
	 * Registers the account from the intent values, then on success either jumps to HomeActivity
	 * or stays on this screen depending on the reply.
	 */
	private void signUp() {
		String installReferrer = prefs.getString("install_referrer", "");
		// The two parts join without a separator check: a referrer "abc" and link "L" give
		// "Referrer: abc URL: L", a link alone gives " URL: L" with its leading space, and neither
		// gives an empty string.
		StringBuilder registrationUrlBuilder = new StringBuilder();
		if (!TextUtils.isEmpty(installReferrer)) {
			registrationUrlBuilder.append("Referrer: ");
			registrationUrlBuilder.append(installReferrer);
		}
		if (!TextUtils.isEmpty(clickedLink)) {
			registrationUrlBuilder.append(" URL: ");
			registrationUrlBuilder.append(clickedLink);
		}
		String registrationUrl = registrationUrlBuilder.toString();
		CommonParams params = new CommonParams.Builder()
				.add("apiKey", API_KEY)
				.add("FullName", firstName + " " + lastName)
				.add("Email", email)
				.add("Password", password)
				.add("Gender", gender)
				.add("PhoneNumber", "")
				.add("AppVersion", 309)
				.add("registrationUrl", registrationUrl)
				.add("AndroidAdvertiserId", prefs.getString("AndroidAdvertiserId", ""))
				.build();
		RestClient.getNewApiInterface().signUp(params.getMap())
				.enqueue(new ResponseResolver<UserData>(this, "Signup", params.toString()) {
					@Override
					public void success(UserData data) {
						// The counter and the new_account flag are written for any successful
						// reply, before the user id is checked.
						int accountsCreated = prefs.getInt("accounts_created", 0);
						prefs.edit().putInt("accounts_created", accountsCreated + 1).apply();
						prefs.edit().putBoolean("new_account", true).apply();
						// Only a reply with a positive user id counts as an account; null data or
						// an id of 0 or less shows the credentials warning and finishes on OK.
						if (data != null && data.getUserId() > 0) {
							analytics.logEvent("SignUp_signup_successful", null);
							AppUtils.onAccountCreated(SearchActivity.this);
							SessionManager.getInstance(SearchActivity.this).saveUserData(data);
							// When the reply does not ask for courses, the activity stays open
							// after saving the user data.
							if (data.isShowCourses()) {
								if (LoadingDialog.isShowing()) {
									LoadingDialog.dismiss();
								}
								CourseSelectionHelper.setSelectionCount(0);
								finish();
								Intent i = new Intent(SearchActivity.this, HomeActivity.class);
								// NEW_TASK with CLEAR_TASK starts HomeActivity as the root of a
								// fresh task, so back from home does not return here.
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(i);
								// The deep link is handled after HomeActivity is started, and its
								// preference key is removed so it is not handled again later.
								if (!TextUtils.isEmpty(clickedLink)) {
									Uri deeplink = Uri.parse(clickedLink);
									AppUtils.handleDeepLink(deeplink, SearchActivity.this, "Explore Course");
									prefs.edit().remove("clicked_link").apply();
								}
							}
						} else {
							SimpleDialog.getInstance(SearchActivity.this).showDialog(getString(R.string.warning), getString(R.string.error_credentials), getString(R.string.okay), false, new SimpleDialog.SimpleDialogCallback() {
								@Override
								public void onButtonClick() {
									finish();
								}
							});
						}
					}

					@Override
					public void failure(APIError error) {
						// Status 402 gets a two button dialog; both choices finish this screen,
						// and OK also opens LoginActivity with the email already filled in.
						if (error.getStatusCode() == 402) {
							// account already exists: offer to log in instead
							CommonDialog.getInstance(SearchActivity.this).showDialog(getString(R.string.error), error.getMessage(), getString(R.string.okay), getString(com.payu.phonepe.R.string.cancel), false, new CommonDialog.CommonDialogListener() {
								@Override
								public void onPositiveClick() {
									startActivity(new Intent(SearchActivity.this, LoginActivity.class).putExtra("email", email));
									finish();
								}

								@Override
								public void onNegativeClick() {
									finish();
								}
							});
						} else {
							// Any other failure shows the message and finishes on OK.
							SimpleDialog.getInstance(SearchActivity.this).showDialog(getString(R.string.error), error.getMessage(), getString(R.string.okay), false, new SimpleDialog.SimpleDialogCallback() {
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
	 * Drives the autocomplete panel and its own spinner, not the main placeholder and loader.
	 */
	private void searchAutoComplete(final String query, final RelativeLayout autoCompleteLayout, final ProgressWheel autoCompleteProgress) {
		// The panel and spinner are shown before the request so the user sees loading at once.
		autoCompleteProgress.startSpinning();
		autoCompleteLayout.setVisibility(View.VISIBLE);
		autoCompleteProgress.setVisibility(View.VISIBLE);
		CommonParams params = new CommonParams.Builder()
				.add("apiKey", API_KEY)
				.add("token", SessionManager.getInstance(this).getToken())
				.add("query", query)
				.build();
		RestClient.getNewApiInterface().searchCourseAutoComplete(params.getMap())
				.enqueue(new ResponseResolver<ArrayList<CourseSearchResult>>(this, "Search_Course_AutoComplete", params.toString()) {
					@Override
					public void success(ArrayList<CourseSearchResult> courseResults) {
						autoCompleteProgress.stopSpinning();
						autoCompleteProgress.setVisibility(View.GONE);
						// At most ten titles are kept: 25 results give the first 10, 4 results
						// give all 4.
						if (courseResults.size() != 0) {
							autoCompleteItems.clear();
							int size = Math.min(courseResults.size(), 10);
							for (int i = 0; i < size; i++) {
								autoCompleteItems.add(courseResults.get(i).getTitle());
							}
							autoCompleteAdapter.notifyDataSetChanged();
						}
						else
						{
							autoCompleteItems.clear();
							autoCompleteAdapter.notifyDataSetChanged();
						}
					}

					@Override
					public void failure(APIError error) {
						// Failure hides the spinner and empties the rows, but the panel itself
						// stays visible until the text watcher hides it.
						autoCompleteProgress.stopSpinning();
						autoCompleteProgress.setVisibility(View.GONE);
						autoCompleteItems.clear();
						autoCompleteAdapter.notifyDataSetChanged();
					}
				});
	}

	/**
	 * Fills the course and category results used by the course picking layout, not the separate
	 * results screen.
	 */
	private void searchCourses(final String query) {
		// Stored before the request returns, so tapping the prompt again with the same text only
		// shows the keyboard.
		lastQuery = query;
		CommonParams params = new CommonParams.Builder()
				.add("apiKey", API_KEY)
				.add("query", query)
				.add("token", userSession.getToken())
				.build();
		RestClient.getNewApiInterface().searchCourseWithCategories(params.getMap())
				.enqueue(new ResponseResolver<CourseWithCategories>(this, "Search_Course_With_Categories", params.toString()) {
					@Override
					public void success(CourseWithCategories courseWithCategories) {
						searchPrompt.setVisibility(View.GONE);
						if (courseWithCategories.getCourses().size() != 0)
						{
							ArrayList<Course> filteredCourses = courseWithCategories.getCourses();
							// Removing through the iterator avoids the
							// ConcurrentModificationException a remove during a for-each would
							// throw.
							Iterator<Course> iterator = filteredCourses.iterator();
							while (iterator.hasNext()) {
								Course course = iterator.next();
								if (selectedCourseIds.contains(course.getCourseId())) {
									iterator.remove();
								}
							}
							searchResults.clear();
							searchResults.addAll(filteredCourses);
						} else {
							searchResults.clear();
						}
						searchCourseAdapter.notifyDataSetChanged();
						// Categories are replaced independently of courses, so a reply may show
						// categories with no courses or the reverse.
						if (courseWithCategories.getCategories().size() != 0) {
							searchCategories.clear();
							searchCategories.addAll(courseWithCategories.getCategories());
						}
						else
						{
							searchCategories.clear();
						}
						searchCategoryAdapter.notifyDataSetChanged();
					}

					@Override
					public void failure(APIError error) {
						// Failure brings the prompt back and empties both result lists.
						searchPrompt.setVisibility(View.VISIBLE);
						searchResults.clear();
						searchCategories.clear();
						searchCategoryAdapter.notifyDataSetChanged();
						searchCourseAdapter.notifyDataSetChanged();
					}
				});
	}

	/**
	 * Same reply handling as loadDividedSubCategories, but it drives the first expandable list,
	 * sets the heading and sets selectingSubCategory, which onBackPressed relies on; failures are
	 * ignored.
	 */
	final void loadSubCategories(String catId) {
		CommonParams params = new CommonParams.Builder()
				.add("token", userSession.getToken())
				.add("apiKey", API_KEY)
				.add("MainCategoryId", catId)
				.build();
		RestClient.getNewApiInterface().getDividedSubCategoriesList(params.getMap())
				.enqueue(new ResponseResolver<ArrayList<SubCategoryDivided>>(this, true, "GetSubCategoriesListDivided", params.toString()) {
					@Override
					public void success(ArrayList<SubCategoryDivided> groups) {
						if (groups.size() != 0) {
							// Grouped replies mark selectingSubCategory true, so a later tap in a
							// group copies that group into subCategories.
							if (groups.size() > 1) {
								DividedSubCategoryAdapter listAdapter = new DividedSubCategoryAdapter(groups);
								entranceExamList1.setVisibility(View.VISIBLE);
								entranceExamList1.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
									@Override
									public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
										return true;
									}
								});
								entranceExamList1.setAdapter(listAdapter);
								for (int i = 0; i < listAdapter.getGroupCount(); i++)
									entranceExamList1.expandGroup(i);
								welcomeText.setText("Select your Exam");
								selectingSubCategory = true;
							} else {
								entranceExamList1.setVisibility(View.GONE);
								ArrayList<Category> categories = groups.get(0).getSubCategoryList();
								if (categories.size() == 0) {
									return;
								}
								subCategories.clear();
								subCategories.addAll(categories);
								courses.clear();
								emptyLayout.setVisibility(View.GONE);
								courseAdapter.notifyDataSetChanged();
								GridLayoutManager gridLayoutManager = new GridLayoutManager(SearchActivity.this, 2);
								subCategoriesList.setLayoutManager(gridLayoutManager);
								subCategoriesList.setItemAnimator(new DefaultItemAnimator());
								subCategoryAdapter.setSelectedPosition(-1);
								subCategoryAdapter.notifyDataSetChanged();
								welcomeText.setText(R.string.select_a_sub_category);
								// A single group shows a plain grid, so back presses treat it as a
								// normal sub category list.
								selectingSubCategory = false;
							}
						}
					}

					@Override
					public void failure(APIError error) {
					}
				});
	}

	/**
	 * The pos argument becomes the highlighted position in the child list when children are
	 * returned; callers pass -1 for none.
	 */
	final void loadSubCategoriesOrCourses(String catId, final String catName, final int pos) {
		CommonParams params = new CommonParams.Builder()
				.add("token", userSession.getToken())
				.add("apiKey", API_KEY)
				.add("CategoryId", catId)
				.build();
		AppLogger.logInfo("CategoryId11", catId);
		RestClient.getNewApiInterface().getSubCategoriesOrCoursesList(params.getMap())
				.enqueue(new ResponseResolver<ArrayList<CourseSubCategory>>(this, true, "Enroll_GetSubCategoriesOrCoursesList", params.toString()) {
					@Override
					public void success(ArrayList<CourseSubCategory> categoryOrCourse) {
						// As in CourseSubCategoryCallback, the first item decides: a course id means
						// courses, otherwise an id means sub categories. Neither retries the same id
						// through the category course list.
						boolean isCourses = categoryOrCourse.size() != 0 && !TextUtils.isEmpty(categoryOrCourse.get(0).getCourseId());
						// Each child is rebuilt as a Category from its id, title and order, and
						// the list is replaced; courses already shown are left as they are.
						if (!isCourses && categoryOrCourse.size() != 0 && !TextUtils.isEmpty(categoryOrCourse.get(0).getId())) {
							childCategories.clear();
							separatorView.setVisibility(View.VISIBLE);
							mainCategoriesList.setVisibility(View.GONE);
							for (CourseSubCategory item : categoryOrCourse)
								childCategories.add(new Category(item.getId(), item.getCategoryTitle(), item.getOrderBy()));
							childCategoryAdapter.setSelectedPosition(pos);
							childCategoryAdapter.notifyDataSetChanged();
							welcomeText.setText(catName);
						} else if (isCourses) {
							separatorView.setVisibility(View.VISIBLE);
							mainCategoriesList.setVisibility(View.GONE);
							courses.clear();
							emptyLayout.setVisibility(View.GONE);
							// Each item is rebuilt as a Course from its title, image, course id,
							// name, document, video and quiz counts and enrolled value.
							for (CourseSubCategory item : categoryOrCourse)
								courses.add(new Course(item.getTitle(), item.getImage(), item.getCourseId(), item.getName(), item.getDocCount(), item.getVidCount(), item.getQuizCount(), item.getEnrolled()));
							courseAdapter.notifyDataSetChanged();
							welcomeText.setText(catName);
						} else {
							// An empty reply, or one whose first item has neither a course id nor
							// an id, falls back to loadCategoryCourses with the same id and name.
							loadCategoryCourses(catId, catName);
						}
					}

					// Failures are ignored, so the screen keeps its current lists.
					@Override
					public void failure(APIError error) {
					}
				});
	}

	/**
	 * The loaded queries also feed saveRecentSearch, which never stores a query that is trending.
	 */
	private void loadTopSearchQueries() {
		CommonParams params = new CommonParams.Builder()
				.add("token", SessionManager.getInstance(this).getToken())
				.add("apiKey", API_KEY)
				.build();
		RestClient.getNewApiInterface().getTopSearchQueries(params.getMap())
				.enqueue(new ResponseResolver<ArrayList<String>>(this, "GetTopSearchQueries", params.toString()) {
					@Override
					public void success(ArrayList<String> topSearchQueries) {
						// An empty reply hides the trending section just as a failure does.
						if (topSearchQueries.size() != 0) {
							trendingSearches.clear();
							trendingSearches.addAll(topSearchQueries);
							binding.llTrending.setVisibility(View.VISIBLE);
							// The adapter takes its own copy, so later changes to trendingSearches
							// show only after a new adapter is set.
							trendingList.setAdapter(new TrendingSearchAdapter(trendingSearches));
							DimensUtils.setListViewHeight(trendingList);
							analytics.logEvent("Search_trending_view", null);
						} else {
							binding.llTrending.setVisibility(View.GONE);
						}
					}

					@Override
					public void failure(APIError error) {
						binding.llTrending.setVisibility(View.GONE);
					}
				});
	}

	/**
	 * The message only sets the first loading text; the staged runnables replace it while the
	 * request runs.
	 */
	private void enrollCourses(String message) {
		LoadingDialog.show(this, message);
		// The picked ids go as one comma joined string: ids "12" and "40" become "12,40".
		CommonParams params = new CommonParams.Builder()
				.add("token", userSession.getToken())
				.add("apiKey", API_KEY)
				.add("CourseIdListCommaSeprated", TextUtils.join(",", selectedCourseIds))
				.build();
		// Both timers start before the request is sent; every outcome removes them, so late
		// messages cannot replace the dialog after a reply.
		handler.postDelayed(setupAccountRunnable, 1500);
		enrollHandler.postDelayed(slowEnrollRunnable, 10000);
		RestClient.getNewApiInterface().enrollMultipleCourses(params.getMap())
				.enqueue(new ResponseResolver<StatusMessage>(this, "EnrollMultipleCourses", params.toString()) {
					@Override
					public void success(StatusMessage data) {
						Intent notificationIntent = new Intent(SearchActivity.this, MyNotificationPublisher.class);
						// Same receiver class and request code 687 as the reminder set in
						// onCreate, so this cancels that alarm despite the missing extras.
						PendingIntent pendingIntent = PendingIntent.getBroadcast(SearchActivity.this, 687, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						AlarmManager alarmManager = (AlarmManager) SearchActivity.this.getSystemService(Context.ALARM_SERVICE);
						if (alarmManager != null) {
							alarmManager.cancel(pendingIntent);
						}
						new AlarmCancelTask(SearchActivity.this).execute();
						// All three stage runnables are removed because the chain may already have
						// moved past setupAccountRunnable when the reply arrives.
						handler.removeCallbacks(setupAccountRunnable);
						handler.removeCallbacks(creatingProfileRunnable);
						handler.removeCallbacks(addingCoursesRunnable);
						enrollHandler.removeCallbacks(slowEnrollRunnable);
						// The one second delay keeps the loading dialog up briefly before it is
						// dismissed and the screen is replaced by HomeActivity.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (LoadingDialog.isShowing()) {
									LoadingDialog.dismiss();
								}
								CourseSelectionHelper.setSelectionCount(0);
								finish();
								Intent i = new Intent(SearchActivity.this, HomeActivity.class);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(i);
								if (!TextUtils.isEmpty(clickedLink)) {
									Uri deeplink = Uri.parse(clickedLink);
									AppUtils.handleDeepLink(deeplink, SearchActivity.this, "Explore Course");
									prefs.edit().remove("clicked_link").apply();
								}
							}
						}, 1000);
					}

					@Override
					public void failure(APIError error) {
						// Cleared before deciding on a retry, since the retry call posts a fresh
						// set of timers.
						handler.removeCallbacks(setupAccountRunnable);
						handler.removeCallbacks(creatingProfileRunnable);
						handler.removeCallbacks(addingCoursesRunnable);
						enrollHandler.removeCallbacks(slowEnrollRunnable);
						// The first failure raises the count to 2 and retries at once with a
						// longer message; the second failure shows the dialog, and no third
						// automatic attempt happens.
						if (enrollAttempts < 2) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									enrollAttempts++;
									enrollCourses("This is taking a bit longer, please wait...");
								}
							});
						} else if (enrollAttempts == 2) {
							LoadingDialog.dismiss();
							CommonDialog.getInstance(SearchActivity.this).showDialog("Error", error.getMessage(), getString(com.payu.phonepe.R.string.retry), getString(com.payu.phonepe.R.string.cancel), false, new CommonDialog.CommonDialogListener() {
								@Override
								public void onPositiveClick() {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Resetting to 1 lets a user retry fail once more
											// silently before the dialog returns.
											enrollAttempts = 1;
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
				});
	}

	/**
	 * Passes the current mainCategoryName along with the tapped category's id and name.
	 */
	final void openJoinCourse(final String catId, final String catName) {
		Bundle args = new Bundle();
		args.putString("catId", catId);
		args.putString("catName", catName);
		args.putString("mainCatName", mainCategoryName);
		Intent i = new Intent(this, JoinNewCourseActivity2.class);
		i.putExtras(args);
		startActivity(i);
	}

	/**
	 * Set as mainCategoryName by llContainer2, and the only main category name that onBackPressed
	 * gives three grid columns.
	 */
	private static final String CLASSES_CATEGORY_NAME = "Class 1 - Class 12";

	/**
	 * Expects recentSearches to be loaded already, which onResume does before any of the search
	 * entry points can be used.
	 */
	private void saveRecentSearch(String text) {
		// A query already saved keeps its place rather than moving to the front, and a trending
		// query is never saved.
		if (!recentSearches.contains(text) && !trendingSearches.contains(text))
			recentSearches.add(0, text);
		// At most one item is added per call, so dropping index 5 keeps the cap: [a,b,c,d,e] plus
		// f becomes [f,a,b,c,d,e], then e is removed.
		if (recentSearches.size() > 5) {
			recentSearches.remove(5);
		}
		// The whole list is rewritten as JSON on every call, even when nothing was added.
		prefs.edit().putString(PREF_RECENTS, gson.toJson(recentSearches)).apply();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the results screen started with 9000 can close this one, and only with RESULT_OK.
		if (requestCode == 9000 && resultCode == RESULT_OK)
			finish();
	}

	/**
	 * Unwinds one level per press, checked in order: the search layout, the child categories, a
	 * sub category list scrolled to its first item, a main list scrolled to its first item, and
	 * finally the mode dependent exit.
	 */
	@Override
	public void onBackPressed() {
		// The casts work for grids too because GridLayoutManager extends LinearLayoutManager; a
		// list whose manager was never set yields null and its branch is skipped.
		LinearLayoutManager topLayoutManager = (LinearLayoutManager) mainCategoriesList.getLayoutManager();
		LinearLayoutManager subLayoutManager = (LinearLayoutManager) subCategoriesList.getLayoutManager();
		if (searchLayout.getVisibility() == View.VISIBLE) {
			searchLayout.setVisibility(View.GONE);
		} else if (childCategories.size() != 0) {
			// With children showing, a grouped sub category view returns to the expandable list;
			// otherwise the grid comes back if there are sub categories, or the whole screen
			// resets to its starting text.
			childCategories.clear();
			childCategoryAdapter.notifyDataSetChanged();
			if (selectingSubCategory) {
				subCategories.clear();
				subCategoryAdapter.notifyDataSetChanged();
				entranceExamList1.setVisibility(View.VISIBLE);
			} else {
				// Clearing the selection and switching back to a grid makes SubCategoryAdapter
				// bind the wide style again.
				if (subCategories.size() != 0) {
					subCategoryAdapter.setSelectedPosition(-1);
					subCategoryAdapter.notifyDataSetChanged();
					int spanCount = 2;
					// Lists under CLASSES_CATEGORY_NAME use three columns. All others use two.
					if (mainCategoryName.equalsIgnoreCase(CLASSES_CATEGORY_NAME)) {
						spanCount = 3;
					}
					GridLayoutManager gridLayoutManager = new GridLayoutManager(this, spanCount);
					subCategoriesList.setLayoutManager(gridLayoutManager);
					subCategoriesList.setItemAnimator(new DefaultItemAnimator());
					welcomeText.setText(R.string.select_a_sub_category);
				} else {
					// Resets to the main choice: scroll view hidden, lists emptied and the default
					// or explore heading restored.
					scrollMain.setVisibility(View.GONE);
					entranceExamList1.setVisibility(View.GONE);
					emptyLayout.setVisibility(View.GONE);
					selectingSubCategory = false;
					scrollSecond.scrollTo(0, 0);
					separatorView.setVisibility(View.VISIBLE);

					mainCategoriesList.setVisibility(View.GONE);

					subCategories.clear();
					subCategoryAdapter.notifyDataSetChanged();
					courses.clear();
					courseAdapter.notifyDataSetChanged();
					if (!TextUtils.isEmpty(defaultWelcomeText)) {
						welcomeText.setText(defaultWelcomeText);
					} else {
						welcomeText.setText(R.string.explore);
					}
				}
			}
		}
		else if (subLayoutManager != null && (subLayoutManager.findFirstVisibleItemPosition() == 0) && subCategories.size() != 0) {
			// Reached only while the sub category list shows its first item; courses are cleared
			// but the sub categories remain unless the grouped view is returning.
			courses.clear();
			// The separator is hidden only for "Entrance Exams", matching what llContainer1 does
			// when that category is opened.
			if (mainCategoryName.equalsIgnoreCase("Entrance Exams"))
				separatorView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.GONE);
			courseAdapter.notifyDataSetChanged();

			// In grouped mode the sub categories are dropped and the expandable list shown again;
			// otherwise they go back to a grid with two or three columns.
			if (selectingSubCategory) {
				subCategories.clear();
				subCategoryAdapter.notifyDataSetChanged();
				entranceExamList1.setVisibility(View.VISIBLE);
			} else {
				subCategoryAdapter.setSelectedPosition(-1);
				subCategoryAdapter.notifyDataSetChanged();
				int spanCount = 2;
				if (mainCategoryName.equalsIgnoreCase(CLASSES_CATEGORY_NAME))
					spanCount = 3;
				GridLayoutManager gridLayoutManager = new GridLayoutManager(this, spanCount);
				subCategoriesList.setLayoutManager(gridLayoutManager);
				subCategoriesList.setItemAnimator(new DefaultItemAnimator());
			}

			welcomeText.setText(R.string.select_a_sub_category);
		} else if (topLayoutManager != null && (topLayoutManager.findFirstVisibleItemPosition() == 0)) {
			separatorView.setVisibility(View.VISIBLE);

			subCategories.clear();
			subCategoryAdapter.notifyDataSetChanged();
			mainCategoryAdapter.setSelectedPosition(-1);
			mainCategoryAdapter.notifyDataSetChanged();
			GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
			mainCategoriesList.setLayoutManager(gridLayoutManager);
			mainCategoriesList.setItemAnimator(new DefaultItemAnimator());

			welcomeText.setText(R.string.explore);
		} else {
			// Default selection mode has no browse levels left, so the press leaves the screen
			// normally.
			if (defaultSelection) {
				super.onBackPressed();
			} else {
				// In browse mode a visible scroll view is reset first, so leaving takes a further
				// press.
				if (scrollMain.getVisibility() == View.VISIBLE) {
					scrollMain.setVisibility(View.GONE);
					entranceExamList1.setVisibility(View.GONE);
					emptyLayout.setVisibility(View.GONE);
					selectingSubCategory = false;
					scrollSecond.scrollTo(0, 0);
					separatorView.setVisibility(View.VISIBLE);

					mainCategoriesList.setVisibility(View.GONE);

					subCategories.clear();
					subCategoryAdapter.notifyDataSetChanged();
					courses.clear();
					courseAdapter.notifyDataSetChanged();
					if (!TextUtils.isEmpty(defaultWelcomeText)) {
						welcomeText.setText(defaultWelcomeText);
					} else {
						welcomeText.setText(R.string.explore);
					}
				} else {
					// While all five registration values are present the press does nothing;
					// leaving is allowed only when at least one is empty.
					if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName) || TextUtils.isEmpty(email) || TextUtils.isEmpty(password) || TextUtils.isEmpty(gender)) {
						super.onBackPressed();
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Same behaviour as the keyboard search action: a trimmed non-empty query opens the
			// results screen and is saved.
			case R.id.ivSearch: {
				String query = searchEditText.getText().toString().trim();
				if (!TextUtils.isEmpty(query)) {
					Bundle args = new Bundle();
					args.putString("query", query);
					Intent i = new Intent(this, SearchResultActivity.class);
					i.putExtras(args);
					startActivityForResult(i, 9000);
					saveRecentSearch(query);
				}

				break;
			}
			// Passing 0 for both animations closes the screen without a transition.
			case R.id.ivBackButton:
				finish();
				overridePendingTransition(0, 0);
				break;
			// Opens the exam grouping with the fixed id "4", hides the separator and logs the
			// category name.
			case R.id.llContainer1: {
				mainCategoryName = "Entrance Exams";
				separatorView.setVisibility(View.GONE);
				mainCategoriesList.setVisibility(View.GONE);
				childCategories.clear();
				childCategoryAdapter.notifyDataSetChanged();
				scrollMain.setVisibility(View.VISIBLE);
				loadSubCategories("4");
				welcomeText.setText("Select your Exam");
				searchIcon.setVisibility(View.VISIBLE);
				Bundle bundle = new Bundle();
				bundle.putString("Cat_Name", mainCategoryName);
				analytics.logEvent("Main_Category_Click", bundle);
				break;
			}
			// Opens the class grouping with the fixed id "2" and sets mainCategoryName to
			// CLASSES_CATEGORY_NAME for three column grids on back.
			case R.id.llContainer2: {
				mainCategoryName = CLASSES_CATEGORY_NAME;
				separatorView.setVisibility(View.VISIBLE);
				mainCategoriesList.setVisibility(View.GONE);
				childCategories.clear();
				childCategoryAdapter.notifyDataSetChanged();
				scrollMain.setVisibility(View.VISIBLE);
				loadSubCategories("2");
				welcomeText.setText("Choose Your Class");
				searchIcon.setVisibility(View.VISIBLE);
				Bundle bundle = new Bundle();
				bundle.putString("Cat_Name", mainCategoryName);
				analytics.logEvent("Main_Category_Click", bundle);
				break;
			}
			// Shows the main category grid; a new adapter is built over mainCategories on every
			// tap, so the highlight starts at -1 again.
			case R.id.llContainer3: {
				scrollMain.setVisibility(View.VISIBLE);
				separatorView.setVisibility(View.VISIBLE);
				subCategories.clear();
				subCategoryAdapter.notifyDataSetChanged();

				mainCategoriesList.setVisibility(View.VISIBLE);
				mainCategoryAdapter = new MainCategoryAdapter(mainCategories, -1);
				GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
				mainCategoriesList.setLayoutManager(gridLayoutManager);
				mainCategoriesList.setAdapter(mainCategoryAdapter);
				searchIcon.setVisibility(View.VISIBLE);
				break;

			}
			case R.id.ivClose :
                if (showExitDialog) {
                    // The dialog cannot be cancelled by back or an outside tap; only its dismiss
                    // button closes it.
                    exitDialog = new Dialog(this);
                    exitDialog.setCancelable(false);
                    ExitDialogBinding dialogBinding = ExitDialogBinding.inflate(getLayoutInflater());
                    dialogBinding.dismissButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            exitDialog.dismiss();
                        }
                    });
                    exitDialog.setContentView(dialogBinding.getRoot());
                    // A transparent window background lets the inflated layout draw its own shape.
                    exitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    // Showing is skipped once the activity is finishing or destroyed, and any
                    // exception from show is swallowed so the tap does nothing.
                    try {
                        if(!isFinishing() && !isDestroyed()) {
                            exitDialog.show();
                        }
                    } catch (Exception ignored) {}
                } else {
                    finish();
                }
				break;
			// Both the text and the card open LeaveCategoryActivity.
			case R.id.tvJoinLeave:
			case R.id.cvJoinLeave:
				startActivity(new Intent(this, LeaveCategoryActivity.class));
				break;
			case R.id.btnViewCourses:
				Intent homeIntent = new Intent(this, HomeActivity.class);
				homeIntent.putExtra("tab_index", 0);
				// REORDER_TO_FRONT is set only when the REORDER_TASKS permission is granted;
				// either way HomeActivity opens on tab 0 and this screen finishes.
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.REORDER_TASKS) == PackageManager.PERMISSION_GRANTED) {
					homeIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				}
				startActivity(homeIntent);
				finish();
				break;
			case R.id.tvProceed:
				analytics.logEvent("Join_Multiple_Course_Click", null);
				// With no session token yet the enroll call waits 2000 ms on the main handler;
				// with a token it runs at once.
				if (TextUtils.isEmpty(userSession.getToken())) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							enrollCourses("Setting up your courses...");
						}
					}, 2000);
				} else {
					enrollCourses("Setting up your courses...");
				}
				break;
			case R.id.tvSearchPrompt: {
				String query = searchPromptEdit.getText().toString().trim();
				// An empty query or the same one as the last search only shows the keyboard; a new
				// query searches and hides it.
				if (query.isEmpty() || lastQuery.equalsIgnoreCase(query)) {
					AppUtils.showKeyboard(this, searchPromptEdit);
				} else {
					searchCourses(query);
					AppUtils.hideKeyboard(this, searchPromptEdit);
				}
				break;
			}
			case R.id.ivClearRecent:
				// The stored list and key are cleared and the container hidden; the old chips stay
				// inside the hidden layout until showRecentSearches rebuilds it.
				recentSearches.clear();
				recentSearchesContainer.setVisibility(View.GONE);
				prefs.edit().remove(PREF_RECENTS).apply();
				break;
		}
	}

	@Override
	public void onDestroy() {
		// Drops pending stage messages and delayed steps, dismisses the shared loading dialog and
		// resets the selection count, so none outlives this screen.
		handler.removeCallbacksAndMessages(null);
		enrollHandler.removeCallbacksAndMessages(null);
		LoadingDialog.dismiss();
		CourseSelectionHelper.setSelectionCount(0);
		if (exitDialog != null) {
			exitDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Runs on every return to this screen, so chips saved from the results flow appear when the
	 * user comes back.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The default is the JSON of an empty list, so a missing key parses to an empty list
		// rather than null.
		String recentsJson = prefs.getString(PREF_RECENTS, gson.toJson(new ArrayList<>()));
		recentSearches = gson.fromJson(recentsJson, new TypeToken<ArrayList<String>>() {}.getType());
		// An empty list leaves the container at its current visibility and shows no chips.
		if (recentSearches.size() != 0) {
			recentSearchesContainer.setVisibility(View.VISIBLE);
			showRecentSearches();
		}
	}

	/**
	 * Binds differently by layout manager: a grid gives wide tiles with large icons and subtitles
	 * for known titles, anything else gives compact chips with small leading icons; taps narrow
	 * the list to a horizontal strip and load sub categories.
	 */
	private class MainCategoryAdapter extends RecyclerView.Adapter<MainCategoryAdapter.MainCategoryViewHolder> {

		private int selectedPosition;
		ArrayList<Category> categories;

		MainCategoryAdapter(ArrayList<Category> categories, int selectedPosition) {
			this.categories = categories;
			this.selectedPosition = selectedPosition;
		}

		@Override
		public MainCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view_main_category, parent, false);
			return new MainCategoryViewHolder(view);
		}

		@Override
		public void onBindViewHolder(MainCategoryViewHolder holder, final int position) {
			Category category = categories.get(position);
			// The grid check comes first because every GridLayoutManager is also a
			// LinearLayoutManager.
			if (mainCategoriesList.getLayoutManager() instanceof GridLayoutManager) {
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				holder.nameLayout.setLayoutParams(layoutParams);
				if (!TextUtils.isEmpty(category.getTitle())) {
					holder.nameLayout.setVisibility(View.VISIBLE);
					holder.nameText.setVisibility(View.VISIBLE);
					holder.nameText.setText(category.getTitle());
					if (category.getTitle().equalsIgnoreCase("Entrance Exams")) {
						holder.iconView.setVisibility(View.VISIBLE);
						holder.iconView.setImageResource(R.drawable.ic_entrance_48dp);
						holder.subText.setText("JEE, CAT, GATE, NEET, UPSC & more");
						holder.subText.setVisibility(View.VISIBLE);
					} else if (category.getTitle().equalsIgnoreCase("Class 5 - Class 12") || category.getTitle().equalsIgnoreCase("Class 1 - Class 12")) {
						holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
						holder.nameText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
						holder.iconView.setVisibility(View.VISIBLE);
						holder.iconView.setImageResource(R.drawable.ic_school_48dp);
						holder.subText.setText("All Subjects and Branches");
						holder.subText.setVisibility(View.VISIBLE);
					} else if (category.getTitle().equalsIgnoreCase("Other Categories")) {
						holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
						holder.nameText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
						holder.iconView.setVisibility(View.VISIBLE);
						holder.iconView.setImageResource(R.drawable.ic_school_48dp);
						holder.subText.setText("Everything else that's not here");
						holder.subText.setVisibility(View.VISIBLE);
					} else if (category.getTitle().equalsIgnoreCase("Graduation")) {
						holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
						holder.nameText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_graduation_48dp, 0, 0);
						holder.subText.setVisibility(View.GONE);
						holder.iconView.setVisibility(View.GONE);
					} else if (category.getTitle().equalsIgnoreCase("Finance and Business")) {
						holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
						holder.nameText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_finance_48dp, 0, 0);
						holder.subText.setVisibility(View.GONE);
						holder.iconView.setVisibility(View.GONE);
					} else if (category.getTitle().equalsIgnoreCase("Foreign Languages")) {
						holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
						holder.nameText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_foreign_languages_48dp, 0, 0);
						holder.subText.setVisibility(View.GONE);
						holder.iconView.setVisibility(View.GONE);
					} else if (category.getTitle().equalsIgnoreCase("Programming")) {
						holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
						holder.nameText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_programming_48dp, 0, 0);
						holder.subText.setVisibility(View.GONE);
						holder.iconView.setVisibility(View.GONE);
					} else if (category.getTitle().equalsIgnoreCase("Skill Development")) {
						holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
						holder.nameText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_skill_development_48dp, 0, 0);
						holder.subText.setVisibility(View.GONE);
						holder.iconView.setVisibility(View.GONE);
					} else if (category.getTitle().equalsIgnoreCase("Learn Other Topics")) {
						holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
						holder.nameText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_miscellaneous_48dp, 0, 0);
						holder.subText.setVisibility(View.GONE);
						holder.iconView.setVisibility(View.GONE);
					}
					// Titles matching none of the cases keep whatever text size and icons the
					// recycled holder last had.
					holder.nameText.setCompoundDrawablePadding(DimensUtils.dpToPx(SearchActivity.this, 10));
					holder.containerLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// An id of "-1" goes back to the two column grid; any other id
							// switches to a horizontal strip scrolled to the tap and loads that
							// category's sub categories.
							if (!category.getId().equalsIgnoreCase("-1")) {
								mainCategoryName = categories.get(position).getTitle();
								LinearLayoutManager linearLayoutManager = new LinearLayoutManager(SearchActivity.this);
								linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
								mainCategoriesList.setLayoutManager(linearLayoutManager);
								mainCategoriesList.scrollToPosition(position);
								childCategories.clear();
								childCategoryAdapter.notifyDataSetChanged();
								loadSubCategories(category.getId());
								mainCategoryAdapter.setSelectedPosition(position);
								mainCategoryAdapter.notifyDataSetChanged();
								welcomeText.setText(R.string.select_a_sub_category);
								Bundle bundle = new Bundle();
								bundle.putString("Cat_Name", mainCategoryName);
								analytics.logEvent("Main_Category_Click", bundle);
							} else {
								GridLayoutManager gridLayoutManager = new GridLayoutManager(SearchActivity.this, 2);
								mainCategoriesList.setLayoutManager(gridLayoutManager);
								// The adapter is built over mainCategories itself, so a copy is
								// taken before clearing; clearing first would empty the source and
								// refill nothing.
								ArrayList<Category> all = new ArrayList<>(mainCategories);
								categories.clear();
								categories.addAll(all);
								notifyDataSetChanged();
							}
						}
					});
					// The selected state is set on every bind so recycled holders do not keep
					// another item's highlight.
					if (position == selectedPosition) {
						holder.containerLayout.setSelected(true);
					} else {
						holder.containerLayout.setSelected(false);
					}
				} else {
					holder.nameLayout.setVisibility(View.GONE);
					holder.nameText.setVisibility(View.GONE);
				}
			} else {
				// Compact mode resets size, subtitle and icon first, since a holder may have been
				// bound in grid mode before.
				holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				holder.subText.setVisibility(View.GONE);
				holder.iconView.setVisibility(View.GONE);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				holder.nameLayout.setLayoutParams(layoutParams);
				if (!TextUtils.isEmpty(category.getTitle())) {
					holder.nameLayout.setVisibility(View.VISIBLE);
					holder.nameText.setVisibility(View.VISIBLE);
					holder.nameText.setText(category.getTitle());
					if (category.getTitle().equalsIgnoreCase("Entrance Exams")) {
						holder.nameText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_entrance_24dp, 0, 0, 0);
					} else if (category.getTitle().equalsIgnoreCase("Class 5 - Class 12") || category.getTitle().equalsIgnoreCase("Class 1 - Class 12")) {
						holder.nameText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_school_24dp, 0, 0, 0);
					} else if (category.getTitle().equalsIgnoreCase("Other Categories")) {
						holder.nameText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_school_24dp, 0, 0, 0);
					} else if (category.getTitle().equalsIgnoreCase("Graduation")) {
						holder.nameText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_graduation_24dp, 0, 0, 0);
					} else if (category.getTitle().equalsIgnoreCase("Finance and Business")) {
						holder.nameText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_finance_24dp, 0, 0, 0);
					} else if (category.getTitle().equalsIgnoreCase("Foreign Languages")) {
						holder.nameText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_foreign_languages_24dp, 0, 0, 0);
					} else if (category.getTitle().equalsIgnoreCase("Programming")) {
						holder.nameText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_programming_24dp, 0, 0, 0);
					} else if (category.getTitle().equalsIgnoreCase("Skill Development")) {
						holder.nameText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_skill_development_24dp, 0, 0, 0);
					} else if (category.getTitle().equalsIgnoreCase("Learn Other Topics")) {
						holder.nameText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_miscellaneous_24dp, 0, 0, 0);
					}
					holder.nameText.setCompoundDrawablePadding(DimensUtils.dpToPx(SearchActivity.this, 20));
					holder.containerLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Unlike the grid branch, the strip branch clears children only when
							// some are shown, and it logs no analytics event.
							if (childCategories.size() != 0) {
								childCategories.clear();
								childCategoryAdapter.notifyDataSetChanged();
							}
							if (!category.getId().equalsIgnoreCase("-1")) {
								mainCategoryName = categories.get(position).getTitle();
								LinearLayoutManager linearLayoutManager = new LinearLayoutManager(SearchActivity.this);
								linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
								mainCategoriesList.setLayoutManager(linearLayoutManager);
								mainCategoriesList.scrollToPosition(position);
								loadSubCategories(category.getId());
								mainCategoryAdapter.setSelectedPosition(position);
								mainCategoryAdapter.notifyDataSetChanged();
								welcomeText.setText(R.string.select_a_sub_category);
							} else {
								GridLayoutManager gridLayoutManager = new GridLayoutManager(SearchActivity.this, 2);
								mainCategoriesList.setLayoutManager(gridLayoutManager);
								ArrayList<Category> all = new ArrayList<>(mainCategories);
								categories.clear();
								categories.addAll(all);
								notifyDataSetChanged();
							}
						}
					});
					if (position == selectedPosition) {
						holder.containerLayout.setSelected(true);
					} else {
						holder.containerLayout.setSelected(false);
					}
				} else {
					holder.nameLayout.setVisibility(View.GONE);
					holder.nameText.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public int getItemCount() {
			return categories == null ? 0 : categories.size();
		}

		void setSelectedPosition(int selectedPosition) {
			this.selectedPosition = selectedPosition;
		}

		class MainCategoryViewHolder extends RecyclerView.ViewHolder {

			LinearLayout containerLayout;
			TextView nameText;
			TextView subText;
			LinearLayout nameLayout;
			ImageView iconView;
			MainCategoryViewHolder(View itemView) {
				super(itemView);
				subText = itemView.findViewById(R.id.tvCategorySubText);
				nameText = itemView.findViewById(R.id.tvCategoryName);
				nameLayout = itemView.findViewById(R.id.llCategoryName);
				iconView = itemView.findViewById(R.id.ivIconImage);
				containerLayout = itemView.findViewById(R.id.llContainer);
			}
		}
	}

	/**
	 * Used both for the main sub category list and, with isEntranceExam true, for the grids inside
	 * DividedSubCategoryAdapter; layout follows the selected position and taps load courses or the
	 * next level.
	 */
	class SubCategoryAdapter extends RecyclerView.Adapter<SubCategoryAdapter.SubCategoryViewHolder> {

		private boolean isEntranceExam;
		ArrayList<Category> categories;
		private int selectedPosition;

		SubCategoryAdapter(ArrayList<Category> categories, int selectedPosition, boolean isEntranceExam) {
			this.categories = categories;
			this.selectedPosition = selectedPosition;
			this.isEntranceExam = isEntranceExam;
		}

		@Override
		public SubCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view_sub_category, parent, false);
			return new SubCategoryViewHolder(view);
		}

		@Override
		public void onBindViewHolder(SubCategoryViewHolder holder, final int position) {
			final Category category = categories.get(position);
			String categoryName = category.getTitle();
			// Class names get an ordinal look: "Class 1", "Class 2" and "Class 3" become 1st, 2nd
			// and 3rd, and any other name containing "Class" falls to the default branch.
			if(categoryName.contains("Class")) {
				switch (categoryName) {
					case "Class 1":
						holder.title.setText(AppUtils.fromHtml("<b><big>" + 1 + "</big</b><sup><small><small>st</small></small></sup>"));
						break;
					case "Class 2":
						holder.title.setText(AppUtils.fromHtml("<b><big>" + 2 + "</big</b><sup><small><small>nd</small></small></sup>"));
						break;
					case "Class 3":
						holder.title.setText(AppUtils.fromHtml("<b><big>" + 3 + "</big</b><sup><small><small>rd</small></small></sup>"));
						break;
					default:
						// substring(5) drops the five letters of "Class", so "Class 10" keeps "
						// 10" with its leading space and is shown with a th superscript.
						holder.title.setText(AppUtils.fromHtml("<b><big>" + categoryName.substring(5) + "</big</b><sup><small><small>th</small></small></sup>"));
						break;
				}
			} else {
				holder.title.setText(categoryName);
			}
			// -1 means nothing is picked, so items bind wide and two lines high for the grid; any
			// picked position binds narrow single line chips for the horizontal strip.
			if (selectedPosition == -1) {
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				holder.container.setLayoutParams(layoutParams);
				holder.title.setMinLines(2);
				holder.title.setMinWidth(DimensUtils.dpToPx(SearchActivity.this, 220));
			} else {
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				holder.container.setLayoutParams(layoutParams);
				holder.title.setMinWidth(DimensUtils.dpToPx(75));
				holder.title.setMinLines(1);
			}
			holder.title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the nested grids in the expandable lists set this, so a tap there
					// switches mainCategoryName to "Entrance Exams".
					if (isEntranceExam)
						mainCategoryName = "Entrance Exams";
					separatorView.setVisibility(View.VISIBLE);
					// Compared with the main list's selection, not this adapter's, so tapping the
					// already selected item keeps its children.
					if(position != subCategoryAdapter.getSelectedPosition()) {
						childCategories.clear();
						childCategoryAdapter.notifyDataSetChanged();
					}
					Bundle bundle = new Bundle();
					bundle.putString("Cat_Name", category.getTitle());
					analytics.logEvent("Sub_Category_Click", bundle);
					// With all courses shown, a tap fills the course list directly; otherwise the
					// next level decides between children and courses.
					if (showAllCourses) {
						if (scrollMain.getVisibility() == View.GONE) {
							scrollMain.setVisibility(View.VISIBLE);
						}

						// The tapped grid's list (subCategories itself once it shows) replaces the
						// sub-category list.
						if(selectingSubCategory) {
							// When this adapter is the main one its list is subCategories itself,
							// so the copy keeps clear from emptying the source before addAll.
							ArrayList<Category> tapped = new ArrayList<>(SubCategoryAdapter.this.categories);
							subCategories.clear();
							subCategories.addAll(tapped);
							subCategoryAdapter.notifyDataSetChanged();
							entranceExamList1.setVisibility(View.GONE);
						}

						// Switching to a horizontal strip scrolled to the tap keeps the choice
						// visible while the courses load below.
						LinearLayoutManager layoutManager = new LinearLayoutManager(SearchActivity.this);
						layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
						subCategoriesList.setLayoutManager(layoutManager);
						subCategoriesList.scrollToPosition(position);
						// The highlight is stored on the main adapter, the one whose list now
						// holds these categories.
						loadCategoryCourses(category.getId(), category.getTitle());
						subCategoryAdapter.setSelectedPosition(position);
						subCategoryAdapter.notifyDataSetChanged();
					} else {
						// The tapped position is passed on and becomes the child list's highlight
						// when children come back.
						loadSubCategoriesOrCourses(category.getId(), category.getTitle(), position);
					}
				}
			});
			if (position == selectedPosition) {
				holder.title.setSelected(true);
			} else {
				holder.title.setSelected(false);
			}
		}

		@Override
		public int getItemCount() {
			return categories == null ? 0 : categories.size();
		}

		void setSelectedPosition(int selectedPosition) {
			this.selectedPosition = selectedPosition;
		}

		/**
		 * Read by the click handler to tell whether the tapped item is already the selected one.
		 */
		int getSelectedPosition() {
			return selectedPosition;
		}

		class SubCategoryViewHolder extends RecyclerView.ViewHolder {
			final TextView title;
			LinearLayout container;
			SubCategoryViewHolder(View itemView) {
				super(itemView);
				title = itemView.findViewById(R.id.tvSubCategoryName);
				container = itemView.findViewById(R.id.llSubCategoryName);
			}
		}
	}

	/**
	 * Shows the categories returned with a course search; a tap loads that category's children or
	 * courses with no highlight.
	 */
	private class SearchCategoryAdapter extends RecyclerView.Adapter<SearchCategoryAdapter.SearchCategoryViewHolder> {

		ArrayList<Category> categories;

		SearchCategoryAdapter(ArrayList<Category> categories) {
			this.categories = categories;
		}

		@Override
		public SearchCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(SearchActivity.this).inflate(R.layout.item_view_search_category, parent, false);
			return new SearchCategoryViewHolder(view);
		}

		@Override
		public void onBindViewHolder(SearchCategoryViewHolder holder, final int position) {
			final Category category = categories.get(position);
			holder.title.setText(category.getTitle());
			holder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadSubCategoriesOrCourses(category.getId(), category.getTitle(), -1);
				}
			});
		}

		@Override
		public int getItemCount() {
			return categories == null ? 0 : categories.size();
		}

		class SearchCategoryViewHolder extends RecyclerView.ViewHolder {
			TextView title;
			LinearLayout container;
			SearchCategoryViewHolder(View view) {
				super(view);
				title = view.findViewById(R.id.tvCourseCategory);
				container = view.findViewById(R.id.llCourseCategory);
			}
		}
	}

	/**
	 * Shows the picked courses as short chips; a tap removes the course from the selection and
	 * updates the label, header and shared selection count.
	 */
	private class EnrollCourseAdapter extends RecyclerView.Adapter<EnrollCourseAdapter.EnrollCourseViewHolder> {
		ArrayList<Course> courses;

		EnrollCourseAdapter(ArrayList<Course> courses) {
			this.courses = courses;
		}

		@Override
		public EnrollCourseAdapter.EnrollCourseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view_enroll_course, parent, false);
			return new EnrollCourseViewHolder(v);
		}

		@Override
		public void onBindViewHolder(final EnrollCourseViewHolder holder, int position) {
			String title;
			final Course course = courses.get(position);
			title = course.getTitle();
			// Titles longer than 15 characters keep their first 13 and gain an ellipsis: a 20
			// character title shows as 14 characters.
			if (!TextUtils.isEmpty(title) && title.length() > 15) {
				title = title.substring(0, 13) + AppUtils.fromHtml("&#8230;");
			}
			holder.title.setText(title);
			holder.title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both parallel lists drop the course together, then CourseSelectionHelper
					// gets the new size.
					selectedCourseIds.remove(course.getCourseId());
					selectedCourses.remove(course);
					CourseSelectionHelper.setSelectionCount(selectedCourses.size());

					enrollCourseAdapter.notifyDataSetChanged();
					enrolledCoursesList.scrollToPosition(selectedCourses.size() - 1);
					// The label follows the new count; at zero it reads "Join 0 courses" but is
					// hidden below.
					if (selectedCourseIds.size() == 1) {
						proceedText.setText("Join 1 course");
					} else {
						proceedText.setText("Join " + selectedCourseIds.size() + " courses");
					}
					// Matching is by title ignoring case, so every course in the main list with
					// that title is unselected and the list refreshed.
					for (Course c : SearchActivity.this.courses) {
						if (c.getTitle().equalsIgnoreCase(course.getTitle())) {
							course.setFlag(false);
							CourseSelectionHelper.unselectCourse(c);
							courseAdapter.notifyDataSetChanged();
						}
					}
					// The header and the join button are hidden once nothing is left to enroll.
					if (selectedCourses.size() == 0) {
						enrollHeader.setVisibility(View.GONE);
						proceedText.setVisibility(View.GONE);
					} else {
						enrollHeader.setVisibility(View.VISIBLE);
						proceedText.setVisibility(View.VISIBLE);
					}
				}
			});
		}

		@Override
		public int getItemCount() {
			return courses == null ? 0 : courses.size();
		}

		class EnrollCourseViewHolder extends RecyclerView.ViewHolder {

			final TextView title;

			EnrollCourseViewHolder(View itemView) {
				super(itemView);
				title = itemView.findViewById(R.id.tvCategoryName);
			}
		}
	}

	/**
	 * Lists the children returned by loadSubCategoriesOrCourses; its sizing follows
	 * childCategoriesList's layout manager and a tap loads courses or the level below.
	 */
	class ChildCategoryAdapter extends RecyclerView.Adapter<ChildCategoryAdapter.SubCategoryViewHolder> {

		ArrayList<Category> categories;
		private int selectedPosition;

		ChildCategoryAdapter(ArrayList<Category> categories, int selectedPosition) {
			this.categories = categories;
			this.selectedPosition = selectedPosition;
		}

		@Override
		public SubCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view_sub_category, parent, false);
			return new SubCategoryViewHolder(view);
		}

		@Override
		public void onBindViewHolder(SubCategoryViewHolder holder, final int position) {
			final Category category = categories.get(position);
			String categoryName = category.getTitle();
			holder.title.setText(categoryName);
			RecyclerView.LayoutManager layoutManager = childCategoriesList.getLayoutManager();
			// Grid managers get wide two line items; any other LinearLayoutManager gets compact
			// ones; with no manager neither branch runs and the holder keeps its earlier params.
			if (layoutManager instanceof GridLayoutManager) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				holder.container.setLayoutParams(params);
				holder.title.setMinWidth(DimensUtils.dpToPx(SearchActivity.this, 220));
				holder.title.setMinLines(2);
			} else if (layoutManager instanceof LinearLayoutManager) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				holder.container.setLayoutParams(params);
				holder.title.setMinWidth(0);
				holder.title.setMinLines(1);
			}
			// A tap may replace this same list with a further level of children, since
			// loadSubCategoriesOrCourses refills childCategories.
			holder.title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("Cat_Name", category.getTitle());
					analytics.logEvent("Child_Category_Click", bundle);
					// With all courses shown the tap goes straight to the course list instead of
					// asking for another level.
					if (showAllCourses) {
						loadCategoryCourses(category.getId(), category.getTitle());
					} else {
						loadSubCategoriesOrCourses(category.getId(), category.getTitle(), position);
					}
				}
			});
			if (position == selectedPosition) {
				holder.title.setSelected(true);
			} else {
				holder.title.setSelected(false);
			}

		}

		@Override
		public int getItemCount() {
			return categories == null ? 0 : categories.size();
		}

		void setSelectedPosition(int selectedPosition) {
			this.selectedPosition = selectedPosition;
		}

		class SubCategoryViewHolder extends RecyclerView.ViewHolder {
			final TextView title;
			LinearLayout container;

			SubCategoryViewHolder(View itemView) {
				super(itemView);
				title = itemView.findViewById(R.id.tvSubCategoryName);
				container = itemView.findViewById(R.id.llSubCategoryName);
			}
		}
	}

	/**
	 * Each group has exactly one child row holding a two column grid of all that group's
	 * categories, so getChild returns the whole list whatever the child position.
	 */
	class DividedSubCategoryAdapter extends BaseExpandableListAdapter {
		private final ArrayList<SubCategoryDivided> groups;

		DividedSubCategoryAdapter(ArrayList<SubCategoryDivided> list) {
			groups = list;
		}

		@Override
		public ArrayList<Category> getChild(int groupPosition, int childPosition) {
			return groups.get(groupPosition).getSubCategoryList();
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * A new SubCategoryAdapter is built on every call, even for a recycled row, so the grid
		 * always shows the current group's list.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(SearchActivity.this).inflate(R.layout.item_recyclerview_list, parent, false);
			}
			RecyclerView mSubCategoryList = convertView.findViewById(R.id.rvSubCategories);
			ArrayList<Category> categories = getChild(groupPosition, childPosition);
			// isEntranceExam is true here, so taps in these grids set mainCategoryName to
			// "Entrance Exams".
			SubCategoryAdapter mSubCategoryAdapter = new SubCategoryAdapter(categories, -1, true);
			mSubCategoryList.setLayoutManager(new GridLayoutManager(SearchActivity.this, 2));
			mSubCategoryList.setAdapter(mSubCategoryAdapter);
			mSubCategoryList.setItemAnimator(new DefaultItemAnimator());
			return convertView;
		}

		/**
		 * Always one, matching the single grid row per group.
		 */
		@Override
		public int getChildrenCount(int groupPosition) {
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

		/**
		 * The group header shows the group's heading centred at 18sp.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(SearchActivity.this).inflate(R.layout.item_view_test_group, parent, false);
			}
			TextView lblListHeader = convertView.findViewById(R.id.tvChapterName);
			lblListHeader.setText(getGroup(groupPosition).getCatTitleHeading());
			lblListHeader.setGravity(Gravity.CENTER_HORIZONTAL);
			lblListHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Rows are not selectable because taps are handled inside each nested grid.
		 */
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
	}

	/**
	 * Lists trending queries in a ListView; a tap fills the search box and opens the results
	 * screen marked as trending.
	 */
	class TrendingSearchAdapter extends BaseAdapter {

		private final ArrayList<String> items;

		/**
		 * Copies the queries so the rows do not change if trendingSearches is refilled later.
		 */
		TrendingSearchAdapter(ArrayList<String> items) {
			this.items = new ArrayList<>(items);
		}

		@Override
		public String getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view_trending_search, parent, false);
			}

			final String item = getItem(position);

			TextView titleView = convertView.findViewById(R.id.text1);
			titleView.setText(item);
			// Unlike the other entry points this tap does not call saveRecentSearch, which would
			// skip a trending query anyway.
			titleView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					searchEditText.setText(item);
					searchEditText.setSelection(item.length());
					Bundle args = new Bundle();
					args.putString("query", item);
					// The isTrending flag is the only extra that tells the results screen where
					// the query came from.
					args.putBoolean("isTrending", true);
					Intent i = new Intent(SearchActivity.this, SearchResultActivity.class);
					i.putExtras(args);
					startActivityForResult(i, 9000);
					analytics.logEvent("Search_trending_click", null);
				}
			});
			return convertView;
		}
	}
}
