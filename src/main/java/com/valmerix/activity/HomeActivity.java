/*
 * Runs the signed-in home screen: a three-page ViewPager (learn, discuss, profile) with a tab
 * strip, a side drawer whose entries mostly route through onClick, and a header with title, streak
 * flame, wallet amount and notification badge. onCreate reads several SharedPreferences files and
 * the cached UserData, then bindViews either offers a logout when no valid user is cached or
 * builds the pager, tabs, drawer, upsell banners and reminders. Requests through RestClient and
 * ResponseResolver then fill the badge, the favourite-course panel, the level and the class-invite
 * dialogs. Local broadcasts for purchase, profile, level, password and expiry, plus a connectivity
 * broadcast, update the shared subscribed, userData and userLevel fields while registered between
 * onCreate/onResume and onPause/onDestroy. The launch count from the rater preferences decides
 * which banner, exit sheet and invite notification appear.
 */
package com.valmerix.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.valmerix.adapter.FavoriteCourseAdapter;
import com.valmerix.adapter.HomePagerAdapter;
import com.valmerix.asynctask.InfinityDataTask;
import com.valmerix.callback.ItemClickCallback;
import com.valmerix.commerce.R;
import com.valmerix.commondialog.CommonDialog;
import com.valmerix.commondialog.SimpleDialog;
import com.valmerix.constant.AppConstants;
import com.valmerix.databinding.ActivityHomeBinding;
import com.valmerix.databinding.DialogDarkModeBinding;
import com.valmerix.databinding.DialogJoinErrorBinding;
import com.valmerix.databinding.DialogJoinInviteBinding;
import com.valmerix.databinding.DialogJoinSuccessBinding;
import com.valmerix.databinding.DialogNeedHelpBinding;
import com.valmerix.databinding.DialogSwitchAppBinding;
import com.valmerix.datamodels.ClassInforFromLinkModel;
import com.valmerix.datamodels.Course;
import com.valmerix.datamodels.CourseDictionary;
import com.valmerix.datamodels.LevelDetails;
import com.valmerix.datamodels.StatusMessage;
import com.valmerix.datamodels.UserData;
import com.valmerix.fragment.DiscussFragment;
import com.valmerix.fragment.LearnFragment;
import com.valmerix.fragment.ProfileFragment;
import com.valmerix.leaderboardgroupchat.LeaderBoardGroupActivity;
import com.valmerix.retrofit2.APIError;
import com.valmerix.retrofit2.CommonParams;
import com.valmerix.retrofit2.ResponseResolver;
import com.valmerix.retrofit2.RestClient;
import com.valmerix.service.EditProfileReminder;
import com.valmerix.service.MyNotificationPublisher;
import com.valmerix.sqlite.CacheContract;
import com.valmerix.sqlite.CoursesContract;
import com.valmerix.sqlite.DatabaseContract;
import com.valmerix.sqlite.StreakContract;
import com.valmerix.util.ActivityTracker;
import com.valmerix.util.AppLogger;
import com.valmerix.util.AppUtils;
import com.valmerix.util.CourseNavigator;
import com.valmerix.util.DimensUtils;
import com.valmerix.util.LocaleHelper;
import com.valmerix.util.SessionManager;
import com.valmerix.viewmodels.CourseViewModel;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The class-level suppression covers the commit() calls below, which write preferences
 * synchronously on the main thread instead of queueing the write.
 */
@SuppressLint("ApplySharedPref")
public class HomeActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Overlay and upsell views: box1View, box3View, box4View and boxBottomLeft3View are sized to a
	 * third of the screen width in setupTabIcons, and infinity2View, infinity3View and
	 * retryFailureView are the top, bottom and failure banners whose visibility bindViews picks
	 * from the launch count.
	 */
	private View box1View, box3View, box4View, boxBottomLeft3View, infinity2View, infinity3View, retryFailureView, middleScreenView;
	/**
	 * timerView shows the countdown from startOfferTimer; walletAmountView and shareAppView change
	 * text and visibility with the subscribed flag in updateHeader and in
	 * contentPurchasedReceiver.
	 */
	public TextView shareAppView, applyCouponView, timerView, bottomAdTextView, adMainText3View, walletAmountView, adMainText2View;
	/**
	 * The single pending title-toggle task; startTitleBlink removes it before posting a new one
	 * and onPause removes it, so only one toggle chain runs on handler at a time.
	 */
	private Runnable titleBlinkRunnable;
	/**
	 * Countdown for the top banner offer; it is cancelled before a replacement starts and in
	 * onPause after its remaining time has been saved.
	 */
	private CountDownTimer offerTimer;
	private Handler handler;
	/**
	 * rootLayout holds the full-screen banner; its visibility also gates the level-up popup, which
	 * only shows while it is GONE.
	 */
	private RelativeLayout infinitySubscriptionLayout, checkPricingLayout, rootLayout;
	/**
	 * favoriteScreenCount mirrors the show_favorite_screen1 preference and grows with each course
	 * click in the favourite panel; userLevel is the latest level from the profile data or a
	 * level_updated broadcast.
	 */
	private int favoriteScreenCount, userLevel;
	/**
	 * launchCount is read once from the apprater preferences in onCreate; remainingOfferSeconds is
	 * updated on every tick of offerTimer and saved by onPause when non-zero.
	 */
	private long launchCount, remainingOfferSeconds;
	/**
	 * categoryId comes from the catId preference (default "0"); inviteToken comes from the
	 * launching intent's token extra and is sent both to look up the class and to join it.
	 */
	private String categoryId, inviteToken;
	/**
	 * subscribed starts from the cached UserData and is flipped by the purchase and expiry
	 * broadcasts; showInfinityPopup comes from the launching intent (default true) and, when
	 * false, keeps the fullscreen, top and retry banners hidden.
	 */
	private boolean subscribed, showInfinityPopup;
	private ConnectivityManager.NetworkCallback networkCallback;
	/**
	 * Shared by the offline, language, invite-code, dark-mode, coupon-result and feedback dialogs,
	 * so opening one replaces the reference to the previous one; styleDialogButtons and onDestroy
	 * act on whichever is current.
	 */
	private AlertDialog alertDialog;
	/**
	 * Bottom sheet built by onBackPressed for the streak or level-up exit prompt; onDestroy
	 * dismisses it.
	 */
	private BottomSheetDialog exitSheet;
	/**
	 * appPrefs is the default preference file; the others are the named files apprater,
	 * user_level, show_demo and pref_streak_cache, all opened in onCreate before bindViews reads
	 * them.
	 */
	private SharedPreferences appPrefs, appraterPrefs, levelPrefs, showDemoPrefs, streakPrefs;
	/**
	 * Shared by the switch-app prompt and the class invite, success and error dialogs; the dismiss
	 * helpers and onDestroy close whichever was created last.
	 */
	private Dialog dialog;

	/**
	 * Registered in onResume and unregistered in onPause, so an expiry broadcast is only handled
	 * while the screen is in the foreground; it changes just the flag and the header label.
	 */
	private final BroadcastReceiver subscriptionExpiredReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			subscribed = false;
			editProfileView.setText(R.string.upgrade);
		}
	};
	/**
	 * Twelve-hour pattern with seconds and an AM/PM marker in the US locale; the offer timer's
	 * saved timestamp and the profile reminder's start date are both written and parsed back with
	 * this same instance.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
	/**
	 * Registered in onCreate and kept until onDestroy. It reloads the user from SessionManager and
	 * refreshes the header only for a positive id; the switchTab extra defaults to true, so a
	 * broadcast without it still moves the pager to the profile page at index 2.
	 */
	private BroadcastReceiver profileUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			userData = sessionManager.getUserData();
			if(userData != null && userData.getUserId() > 0) {
				userLevel = userData.getLevelNew();
				updateHeader();
			}

			boolean isFromSubscription = intent.getBooleanExtra("switchTab", true);

			if(isFromSubscription) {
				// The tab-open event is logged with the screen that was current before the switch.
				AppUtils.logProfileTabOpened(HomeActivity.this, currentScreenName);
				viewPager.setCurrentItem(2);
			}
		}
	};
	/**
	 * Handles content_purchased while registered (onResume to onDestroy). It saves subscribed as
	 * true into the stored UserData, hides every upsell view and the wallet line, clears the
	 * bottom padding the banners added to the pager, and rebuilds the pager and tabs so the new
	 * fragments receive isSubscribed true and setupTabIcons skips the extra subscription tab.
	 */
	private final BroadcastReceiver contentPurchasedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			subscribed = true;
			userData = sessionManager.getUserData();
			userData.setSubscribed(true);
			sessionManager.saveUserData(userData);
			rootLayout.setVisibility(View.GONE);
			// The banners add a 40px bottom padding to the pager; it is reset here because they
			// are all hidden now.
			viewPager.setPadding(0, 0, 0, 0);
			infinity2View.setVisibility(View.GONE);
			infinity3View.setVisibility(View.GONE);
			retryFailureView.setVisibility(View.GONE);
			walletAmountView.setVisibility(View.GONE);

			checkPricingLayout.setVisibility(View.GONE);
			shareAppView.setText("Share App");
			infinitySubscriptionLayout.setVisibility(View.GONE);
			editProfileView.setText(R.string.infinity_member);
			setupViewPager();
			setupTabIcons();
		}
	};
	// Shows or dismisses the offline dialog on connectivity changes
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast built by buildConnectivityIntent carries true when a network becomes
			// available and false when one is lost; intents without the extra are ignored.
			if(intent.hasExtra("noConnectivity")) {
				if(intent.getBooleanExtra("noConnectivity", true)) {
					// True: an open offline dialog is closed and a toast says the connection is
					// back; when no dialog is showing nothing happens.
					if(alertDialog != null && alertDialog.isShowing()) {
						alertDialog.dismiss();
						Toast.makeText(HomeActivity.this, "Back Online", Toast.LENGTH_SHORT).show();
					}
				} else {
					// False: a new offline dialog is built each time into the shared alertDialog
					// field, with one button to open downloaded content and one to close.
					View dialogView = LayoutInflater.from(HomeActivity.this).inflate(R.layout.dialog_offline, null);
					TextView viewDownloadsView = dialogView.findViewById(R.id.tvPositive);
					TextView closeDialogView = dialogView.findViewById(R.id.tvNegative);
					alertDialog = new AlertDialog.Builder(HomeActivity.this)
					.setTitle("You're offline!")
					.setMessage("View your downloads without internet")
					.setCancelable(true)
					.setView(dialogView)
					.create();
					viewDownloadsView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							alertDialog.dismiss();
							startActivity(new Intent(HomeActivity.this, OfflineContentActivity.class));
						}
					});
					closeDialogView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Closing rebuilds the pager from scratch: the adapter is detached,
							// new fragments are created, and the tabs are re-linked and restyled,
							// so each page gets fresh fragment instances.
							viewPager.setAdapter(null);
							setupViewPager();
							tabLayout.setupWithViewPager(viewPager);
							setupTabIcons();
							alertDialog.dismiss();
						}
					});
					try {
						// show() is only attempted while the activity is alive; showing on a
						// finishing window can throw, which the catch absorbs.
						if(!isFinishing() && !isDestroyed()) {
							alertDialog.show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	/**
	 * Handles level_updated while registered (onResume to onDestroy). A zero or absent level is
	 * ignored. The old level is the cached user_level preference, or the session user's level when
	 * the cache holds -1; the dialog appears only for a strict rise, e.g. cached 4 and broadcast 6
	 * shows a two-level jump while 4 and 4 shows nothing. The new level is not written to the
	 * cache here.
	 */
	private BroadcastReceiver levelUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.hasExtra("level")) {
				int newLevel = intent.getIntExtra("level", 0);
				if(newLevel != 0) {
					userLevel = newLevel;
					int oldLevel = levelPrefs.getInt("user_level", -1);
					if(oldLevel == -1 && sessionManager.getUserData() != null)
						oldLevel = sessionManager.getUserData().getLevelNew(); //if cache data is not present
					if(oldLevel > -1 && userLevel > oldLevel) {
						showLevelUpDialog(userLevel, oldLevel);
					}
				}
			}
		}
	};
	/**
	 * Switches the drawer entry from set to change password and marks the in-memory user, so the
	 * next tap on that entry opens the change-password screen instead of the set-password flow.
	 */
	private BroadcastReceiver passwordSetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			changePasswordView.setText(R.string.change_password);

			if(userData != null)
				userData.setPasswordSet(true);
		}
	};
	private ViewPager viewPager;
	private RelativeLayout toolbarLayout, streakLayout, demoLearnLayout, demoDiscussLayout, demoProfileLayout, notificationLayout;
	private AppBarLayout appBarLayout;
	private LocalBroadcastManager localBroadcastManager;
	private DrawerLayout drawerLayout;
	private TabLayout tabLayout;
	/**
	 * Kept so setupTabIcons and setupViewPager can remove the previous listener before adding a
	 * new one when the pager is rebuilt.
	 */
	private TabLayout.OnTabSelectedListener tabSelectedListener;
	private ViewPager.OnPageChangeListener pageChangeListener;
	private ActivityHomeBinding binding;
	private SessionManager sessionManager;
	private UserData userData;
	/**
	 * Static so setTitleText can reach it without an instance; it holds the title of the screen
	 * that bound it most recently.
	 */
	private static TextView titleView;
	private ListView favoriteCoursesList;
	/**
	 * scrollToLearn comes from the scrollTo extra and is passed to every fragment in
	 * setupViewPager; backPending is set when a back press closes the drawer and is cleared at the
	 * end of every back press.
	 */
	private boolean scrollToLearn, backPending;
	private LinearLayout menuLayout;
	/**
	 * Facebook SDK callback manager; onActivityResult forwards every result to it.
	 */
	private CallbackManager callbackManager;
	/**
	 * The text the title blink toggles back to; being static it carries over to the next instance,
	 * where onResume restarts the blink when it is non-empty.
	 */
	private static String lastTitle;
	public TextView moreView, quoteView, firstNameView, notificationCountView, editProfileView, changePasswordView;
	private ImageView searchImageView, streakImageView, closeImageView;
	private FirebaseAnalytics analytics;
	/**
	 * Name of the last shown tab, passed to the tab-open loggers as the previous screen before
	 * being replaced.
	 */
	private String currentScreenName;
	/**
	 * Static: read from the catName preference in onCreate and overwritten by setTitleText; "0" or
	 * empty means no category is chosen, which disables the title and skips the category banners
	 * and streak reminders.
	 */
	private static String categoryName;
	/**
	 * First word of the user's name, filled by updateHeader and used in the favourite panel
	 * greeting; empty until then.
	 */
	private String firstName = "";
	/**
	 * Static time of the previous back press, so a second press within 2000 ms exits even when the
	 * first one reached an earlier instance.
	 */
	private static long lastBackPressTime;

	/**
	 * Wraps the base context with LocaleHelper before any resource is read, so strings load in the
	 * saved language; this runs only when an activity is created, which is why the language picker
	 * restarts through the splash screen.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.wrapContext(newBase));
	}

	/**
	 * Builds the screen in a fixed order: the theme is applied before the layout is inflated, the
	 * network callback and preference files come next, the cached user sets subscribed, and only
	 * then does bindViews run, since it reads all of these. Network work (infinity data after more
	 * than 15 launches, the user level, class info for an invite token) starts after the views
	 * exist because its callbacks write into them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyTheme(this);
		binding = ActivityHomeBinding.inflate(getLayoutInflater());
		View view = binding.getRoot();
		setContentView(view);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		registerNetworkCallback();
		callbackManager = CallbackManager.Factory.create();
		handler = new Handler();
		showDemoPrefs = getSharedPreferences("show_demo", MODE_PRIVATE);
		levelPrefs = getSharedPreferences("user_level", MODE_PRIVATE);
		levelPrefs.getInt("content", 0);
		levelPrefs.getInt("test", 0);
		appraterPrefs = getSharedPreferences("apprater", MODE_PRIVATE);
		appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		streakPrefs = getSharedPreferences("pref_streak_cache", MODE_PRIVATE);
		// The "0" defaults mark that no category is chosen; later checks compare against that
		// string.
		categoryId = appPrefs.getString("catId", "0");
		categoryName = appPrefs.getString("catName", "0");
		analytics = FirebaseAnalytics.getInstance(this);

		FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
		sessionManager = new SessionManager(this);
		userData = sessionManager.getUserData();
		// A missing cached user counts as not subscribed.
		subscribed = userData != null && userData.isSubscribed();
		scrollToLearn = getIntent().getBooleanExtra("scrollTo", false);
		showInfinityPopup = getIntent().getBooleanExtra("showInfinityPopup", true);
		ActivityTracker.start(this);
		if(userData != null) {
			// Crash reports are tagged with the user's id, name and email only when a cached user
			// exists.
			firebaseCrashlytics.setUserId(String.valueOf(userData.getUserId()));
			firebaseCrashlytics.setCustomKey("Name", userData.getName());
			firebaseCrashlytics.setCustomKey("Email", userData.getEmail());
		}
		launchCount = appraterPrefs.getLong("launch_count", 0);
		bindViews();
		AppUtils.onHomeCreated(this);
		localBroadcastManager.registerReceiver(profileUpdatedReceiver, new IntentFilter("profile_updated"));

		// fetchInfinityData starts its task only when the local list holds no infinity data yet.
		if(launchCount > 15)
			fetchInfinityData();
		loadUserLevel();

		// Without extras the token stays null; an empty token is treated the same way and no
		// lookup is made.
		if(getIntent().getExtras() != null) {
			inviteToken = getIntent().getExtras().getString("token", "");
		}

		if (inviteToken != null && !inviteToken.isEmpty()) {
			fetchClassInfoByToken();
			AppLogger.log("inviteToken", inviteToken);
		}

		// Prompt to switch to the main app when it is installed
		if(!DimensUtils.isMainApp() && AppUtils.isPackageInstalled(this, "com.valmerix")) {
			// The prompt is modal: back and outside taps do not close it, only its two buttons.
			dialog = new Dialog(HomeActivity.this);
			DialogSwitchAppBinding switchAppBinding = DialogSwitchAppBinding.inflate(getLayoutInflater());
			switchAppBinding.tvSwitchApp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						// When no launch intent is available the start call throws and the store
						// listing for that package is tried instead; a device with no handler for
						// it gets a toast.
						Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.valmerix");
						startActivity(launchIntent);
					} catch (Exception e) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							PackageManager manager = getPackageManager();
							intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.valmerix"));
							if (intent.resolveActivity(manager) != null) {
								startActivity(intent);
							} else {
								Toast.makeText(HomeActivity.this, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
							}
						} catch (Exception e1) { }
					}

					dialog.dismiss();
				}
			});
			switchAppBinding.tvCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setContentView(switchAppBinding.getRoot());
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			try {
				if(!isDestroyed() && !isFinishing())
					dialog.show();
			} catch (Exception e) { }
		}
	}

	/**
	 * Looks up every view, then splits on the cached user: without a positive user id it only
	 * shows an error whose button logs out; otherwise it fills the header, requests the badge
	 * count, builds the pager and tabs, wires the drawer and click targets to onClick, and decides
	 * which favourite panel, banners, coupon entry, reminders and notifications apply. The click
	 * handlers that use drawerLayout are attached in that same branch.
	 */
	private void bindViews() {
		streakLayout = findViewById(R.id.rlStreak);
		box1View = findViewById(R.id.box1);
		box3View = findViewById(R.id.box3);
		box4View = findViewById(R.id.box4);
		boxBottomLeft3View = findViewById(R.id.boxBottomLeft3);
		infinity2View = findViewById(R.id.infinity2);
		infinity3View = findViewById(R.id.infinity3);
		retryFailureView = findViewById(R.id.retryFailure);
		middleScreenView = findViewById(R.id.middle_screen);
		ImageView drawerButton = findViewById(R.id.ivNavButton);
		searchImageView = findViewById(R.id.ivSearch);
		streakImageView = findViewById(R.id.ivStreak);
		ImageView ivDiscuss = findViewById(R.id.ivDiscuss);
		ImageView hideDialogView = findViewById(R.id.ivHideDialog);
		ImageView streakView = findViewById(R.id.ivStreak);
		closeImageView = findViewById(R.id.ivClose);
		TextView done1View = findViewById(R.id.tvDone1);
		TextView done3View = findViewById(R.id.tvDone3);
		TextView done4View = findViewById(R.id.tvDone4);
		titleView = findViewById(R.id.tvTitle);
		changePasswordView = findViewById(R.id.tvChangePassword);
		TextView reportProblemView = findViewById(R.id.tvReportProblem);
		shareAppView = findViewById(R.id.tvShareApp);
		TextView userNameView = findViewById(R.id.tvUserName);
		TextView joinNewCoursesView = findViewById(R.id.tvJoinNewCourses);
		TextView ratedContentView = findViewById(R.id.tvRatedContent);
		TextView savedListView = findViewById(R.id.tvSavedList);
		TextView unAttemptedTestView = findViewById(R.id.tvUnAttemptedTest);
		notificationCountView = findViewById(R.id.tvNotificationCount);
		TextView markedForReviewView = findViewById(R.id.tvMarkedForReview);
		TextView switchToMainAppView = findViewById(R.id.tvSwitchToValmerix);
		TextView faqsView = findViewById(R.id.tvFaqs);
		TextView messagesView = findViewById(R.id.tvMessages);
		TextView joinLeaveView = findViewById(R.id.tvJoinLeave);
		TextView streakMenuView = findViewById(R.id.tvValmeRixStreak);
		TextView darkModeView = findViewById(R.id.tvDarkMode);
		timerView = findViewById(R.id.tvTimer2);
		applyCouponView = findViewById(R.id.tvApplyCoupon);
		moreView = findViewById(R.id.tvMore);
		bottomAdTextView = findViewById(R.id.tvAdMainText31);
		adMainText3View = findViewById(R.id.tvAdMainText3);
		TextView tvStreakCount = findViewById(R.id.tvStreakCount);
		firstNameView = findViewById(R.id.tvFirstName);
		quoteView = findViewById(R.id.tvQuoteMessage);
		walletAmountView = findViewById(R.id.tvWalletAmount);
		editProfileView = findViewById(R.id.tvEditProfile);
		adMainText2View = findViewById(R.id.tvAdMainText2);
		demoLearnLayout = findViewById(R.id.rlDemoLearn);
		demoDiscussLayout = findViewById(R.id.rlDemoDiscuss);
		demoProfileLayout = findViewById(R.id.rlDemoProfile);
		notificationLayout = findViewById(R.id.rlNotification);
		TextView logoutView = findViewById(R.id.tvLogout);

		infinitySubscriptionLayout = findViewById(R.id.rlInfinitySubscription);
		checkPricingLayout = findViewById(R.id.rlCheckPricing);
		rootLayout = findViewById(R.id.rlRoot);
		LinearLayout headerLayout = findViewById(R.id.llHeader);
		LinearLayout chooseLanguageLayout = findViewById(R.id.llChooseLanguage);
		menuLayout = findViewById(R.id.llMenuLayout);
		appBarLayout = findViewById(R.id.homeAppBarLayout);
		viewPager = findViewById(R.id.pager);
		tabLayout = findViewById(R.id.tabs);
		toolbarLayout = findViewById(R.id.toolbar);
		favoriteCoursesList = findViewById(R.id.lvFavoriteCourses);
		switchToMainAppView.setVisibility(View.VISIBLE);
		if(userData == null || userData.getUserId() <= 0) {
			SimpleDialog.getInstance(this)
			.showDialog("Error", getString(R.string.something_went_wrong), getString(com.payu.phonepe.R.string.retry), false, new SimpleDialog.SimpleDialogCallback() {
				@Override
				public void onButtonClick() {
					logout();
				}
			});
		} else {
			updateHeader();
			refreshNotificationCount();
			setupViewPager();
			tabLayout.setupWithViewPager(viewPager);
			setupTabIcons();
			drawerLayout = findViewById(R.id.mDrawerLayout);
			drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
				@Override
				public void onDrawerSlide(View drawerView, float slideOffset) {
					super.onDrawerSlide(drawerView, slideOffset);
					if(slideOffset == 1)
						analytics.logEvent("SideBar_SideBar_Swipe", null);

				}
			});
			drawerButton.setVisibility(View.VISIBLE);
			infinitySubscriptionLayout.setOnClickListener(this);
			drawerButton.setOnClickListener(this);
			searchImageView.setOnClickListener(this);
			notificationLayout.setOnClickListener(this);
			ivDiscuss.setOnClickListener(this);
			hideDialogView.setOnClickListener(this);
			changePasswordView.setOnClickListener(this);
			reportProblemView.setOnClickListener(this);
			done1View.setOnClickListener(this);
			done3View.setOnClickListener(this);
			done4View.setOnClickListener(this);
			headerLayout.setOnClickListener(this);
			chooseLanguageLayout.setOnClickListener(this);
			logoutView.setOnClickListener(this);
			joinNewCoursesView.setOnClickListener(this);
			shareAppView.setOnClickListener(this);
			ratedContentView.setOnClickListener(this);
			savedListView.setOnClickListener(this);
			binding.sideMenu.tvMyProfile.setOnClickListener(this);
			unAttemptedTestView.setOnClickListener(this);
			markedForReviewView.setOnClickListener(this);
			messagesView.setOnClickListener(this);
			faqsView.setOnClickListener(this);
			applyCouponView.setOnClickListener(this);
			joinLeaveView.setOnClickListener(this);
			moreView.setOnClickListener(this);
			binding.sideMenu.tvMore2.setOnClickListener(this);
			checkPricingLayout.setOnClickListener(this);
			binding.content.fab.setOnClickListener(this);
			bottomAdTextView.setOnClickListener(this);
			infinity2View.setOnClickListener(this);
			infinity3View.setOnClickListener(this);
			retryFailureView.setOnClickListener(this);
			streakView.setOnClickListener(this);
			switchToMainAppView.setOnClickListener(this);
			binding.sideMenu.tvNeedHelp.setOnClickListener(this);
			streakMenuView.setOnClickListener(this);
			darkModeView.setOnClickListener(this);
			titleView.setOnClickListener(this);
			binding.sideMenu.tvShareUniqueId.setOnClickListener(this);

			// The favourite panel is offered only until the user has opened courses from it twice,
			// i.e. while show_favorite_screen1 is below 2.
			favoriteScreenCount = appPrefs.getInt("show_favorite_screen1", 0);
			if (favoriteScreenCount < 2) {
				final CourseViewModel viewModel = new CourseViewModel(HomeActivity.this);
				// Enrolled courses come first from the view model; a null or empty result falls
				// back to the network request in loadFavoriteCourses.
				viewModel.loadCourses("enrolled_courses");
				viewModel.getCourses().observe(HomeActivity.this, new Observer<ArrayList<Course>>() {
					@Override
					public void onChanged(ArrayList<Course> courses) {
						if (courses == null || courses.size() == 0) {
							loadFavoriteCourses();
						} else {
							ArrayList<Course> purchasedCourses = new ArrayList<>(courses);
							final ArrayList<Course> list = new ArrayList<>();
							// At most five courses are listed: 8 enrolled courses show the first
							// 5, while 3 show all 3.
							int size = Math.min(purchasedCourses.size(), 5);
							for (int i = 0; i < size; i++) {
								list.add(purchasedCourses.get(i));
							}

							final FavoriteCourseAdapter favoriteCourseAdapter = new FavoriteCourseAdapter(HomeActivity.this, list, true, new ItemClickCallback() {
								@Override
								public void onItemClick(View view, int position) {
									analytics.logEvent("Middle_screen_course_click", null);
									Course course = list.get(position);
									CourseNavigator.openCourse(HomeActivity.this, course.getCourseId());
									// Each click raises the count and saves it, and the panel
									// hides 500 ms after the course screen has been started.
									favoriteScreenCount++;
									new Handler().postDelayed(new Runnable() {
										public void run() {
											middleScreenView.setVisibility(View.GONE);
										}
									}, 500);
									appPrefs.edit().putInt("show_favorite_screen1", favoriteScreenCount).apply();
								}
							});
							favoriteCoursesList.setAdapter(favoriteCourseAdapter);
							DimensUtils.setListViewHeight(favoriteCoursesList);
							middleScreenView.setVisibility(View.VISIBLE);
							analytics.logEvent("Middle_screen_visible", null);
							closeImageView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									analytics.logEvent("Middle_screen_dismiss", null);
									middleScreenView.setVisibility(View.GONE);
								}
							});
							firstNameView.setText(String.format("All set %s!", firstName));
							quoteView.setText("Start with your favourite course");
						}
					}
				});
			}

			// The retry banner needs the failed_status flag, no subscription and upsells allowed
			// by the intent; tapping it clears the flag.
			if(appPrefs.getBoolean("failed_status", false) && !subscribed && showInfinityPopup) {
				retryFailureView.setVisibility(View.VISIBLE);
				adMainText3View.setText(String.format("StudyHub Infinity for %s", categoryName));
			} else {
				retryFailureView.setVisibility(View.GONE);
			}

			// Only one banner path is taken per creation, checked in this order. Fullscreen: count
			// 3 or a multiple of 8, with a category, no subscription, upsells allowed and the
			// favourite panel hidden, except multiples of 20; e.g. 16 shows it and 40 shows
			// nothing, since the later branches are skipped. Top banner: a multiple of 7 with a
			// category, e.g. 14 or 21. Bottom banner: a multiple of 6 but not of 20 with no retry
			// banner, e.g. 12 or 18.
			long count = appraterPrefs.getLong("launch_count", 0);
			if((count == 3 || count%8 == 0) && !subscribed && showInfinityPopup && !TextUtils.isEmpty(categoryName) && !categoryName.equalsIgnoreCase("0") && middleScreenView.getVisibility() == View.GONE) { // fullscreen subscription banner
				if(count%20 != 0)
					showFullscreenBanner();
			} else if(count%7 == 0 && !subscribed && showInfinityPopup && !TextUtils.isEmpty(categoryName) && !categoryName.equalsIgnoreCase("0")) {
				// top banner with slide-up animation
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						adMainText2View.setText(getString(R.string.all_you_need).replace("Category", categoryName));
						viewPager.setPadding(0, 0, 0, 40);
						infinity2View.setVisibility(View.VISIBLE);
						infinity2View.startAnimation(AnimationUtils.loadAnimation(HomeActivity.this, R.anim.anim_slide_up));
						analytics.logEvent("LearnTab_top_banner_activity_ad_visible", null);
						startOfferTimer();
					}
				}, 1500);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if(PackageManager.PERMISSION_GRANTED == checkCallingOrSelfPermission(Manifest.permission.VIBRATE)) {
							Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
							if (vibrator != null) {
								vibrator.vibrate(50);
							}
						}
					}
				}, 2500);
			} else if(count%6 == 0 && !subscribed && retryFailureView.getVisibility() == View.GONE && count%20 != 0) {
				// Bottom padding of 40px is added while this banner shows and removed when it is
				// tapped or hidden.
				viewPager.setPadding(0, 0, 0, 40);
				infinity3View.setVisibility(View.VISIBLE);
				analytics.logEvent("LearnTab_bottom_floating_activity_visibl", null);
			}

			// The coupon entry stays until a referral is applied. A stored install referrer that
			// is not a URL is sent as a coupon code each time the screen is created, until one
			// succeeds.
			if(!appPrefs.getBoolean("referral_applied", false)) {
				applyCouponView.setVisibility(View.VISIBLE);
				String installReferrer = appPrefs.getString("install_referrer", "");
				if(!TextUtils.isEmpty(installReferrer) && !URLUtil.isValidUrl(installReferrer))
					applyInstallReferrer(installReferrer);
			} else {
				applyCouponView.setVisibility(View.GONE);
			}

			// Invite notifications go only to users without a subscription, on specific launch
			// counts.
			if (!subscribed) {
				scheduleInviteNotifications(count);
			}

			// Logs how the user arrived (facebook, google, login or signup) once; the marker is
			// cleared right after, so later creations log nothing.
			String method = appPrefs.getString("home_method", "");
            switch (method) {
                case "facebook":
                    analytics.logEvent("Learn_view_From_Facebook", null);
                    break;
                case "google":
                    analytics.logEvent("Learn_view_From_Google", null);
                    break;
                case "login":
                    analytics.logEvent("Learn_view_From_Login", null);
                    break;
                case "signup":
                    analytics.logEvent("Learn_view_From_SignUp", null);
                    break;
            }
			appPrefs.edit().putString("home_method", "").apply();

			// A category name containing Class or class gets the change-class label; any other
			// non-empty name, "0" included, gets the exam label.
			if(!TextUtils.isEmpty(categoryName)) {
				if(categoryName.contains("Class") || categoryName.contains("class"))
					joinLeaveView.setText(R.string.change_your_class);
				else
					joinLeaveView.setText(R.string.change_your_exam);
			} else {
				joinLeaveView.setText(R.string.change_your_exam_class);
			}

			// Streak reminders are rescheduled on every creation, while group reminders are
			// scheduled only while their flag is unset.
			scheduleStreakNotifications();
			scheduleGroupNotifications();
		}

	}

	/**
	 * Static entry point that writes the shared title view, makes the text both the blink's
	 * fallback and the current category name, and re-enables the title so a tap opens the drawer.
	 * It relies on a live instance having bound titleView.
	 */
	public static void setTitleText(String titleText){
		titleView.setText(titleText);
		lastTitle = titleText;
		categoryName = titleText;
		titleView.setEnabled(true);
	}

	/**
	 * Closes the shared dialog field, which holds the invite dialog while it is open.
	 */
	private void dismissInviteDialog(View v) {
		dialog.dismiss();
	}
	/**
	 * Starts the join request and closes the invite dialog at once; the result later arrives in a
	 * separate success or error dialog.
	 */
	private void joinClassAndDismiss(ClassInforFromLinkModel classInforFromLinkModel,
			View view) {
		joinClass(classInforFromLinkModel);
		dialog.dismiss();
	}
	private void dismissInviteErrorDialog(View v) {
		dialog.dismiss();
	}

	/**
	 * Runs the whole sign-out inside one try block, so an exception at any step skips the rest,
	 * including the move to the splash screen. The streak is saved first, while the streak
	 * preferences still exist; then notifications, the Facebook login, reminders and caches are
	 * cleared, the session and preference files wiped, the content-provider tables emptied and the
	 * messaging token deleted, before the splash screen opens with a logout extra and this screen
	 * finishes.
	 */
	private void logout() {
		try {
			Date date = new Date(System.currentTimeMillis());
			DateFormat appDateFormat = AppConstants.DATE_FORMAT;
			String currentDate = appDateFormat.format(date);

			// Falls back to today when no streak date is stored, so the save always has a date to
			// parse.
			String streakDate = streakPrefs.getString("streak_date", currentDate);
			Date savedDate = appDateFormat.parse(streakDate);
			AppUtils.saveStreakOnLogout(this, savedDate);

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if(notificationManager != null)
				notificationManager.cancelAll();

			if(AccessToken.getCurrentAccessToken() != null)
				LoginManager.getInstance().logOut();

			cancelProfileReminder();
			AppUtils.cancelScheduledReminders(this);
			AppUtils.cancelScheduledNotifications(this);
			AppUtils.clearCachedData(this);

			sessionManager.clearSession();
			streakPrefs.edit().clear().apply();
			getSharedPreferences("user_data", MODE_PRIVATE).edit().clear().apply();
			getSharedPreferences("phonenumber", MODE_PRIVATE).edit().clear().apply();
			getSharedPreferences("profile_alarm", MODE_PRIVATE).edit().clear().apply();
			getSharedPreferences("personal_chat_alarm", MODE_PRIVATE).edit().clear().apply();
			getSharedPreferences("user_level", MODE_PRIVATE).edit().clear().apply();
			getSharedPreferences("pref_weak_topic", MODE_PRIVATE).edit().clear().apply();
			getSharedPreferences("message_sent_pref", MODE_PRIVATE).edit().clear().apply();
			getSharedPreferences("test_attempt_pref", MODE_PRIVATE).edit().clear().apply();
			getSharedPreferences("question_view_pref", MODE_PRIVATE).edit().clear().apply();
			getSharedPreferences("doc_video_view_pref", MODE_PRIVATE).edit().clear().apply();
			// Only the listed keys are removed from the default preferences; other keys in that
			// file remain after logout.
			appPrefs.edit().remove("dynamic_test_count").apply();
			appPrefs.edit().remove("infinity_time_long").apply();
			// new_account is set to false rather than removed.
			appPrefs.edit().putBoolean("new_account", false).apply();
			appPrefs.edit().remove("failed_status").apply();
			appPrefs.edit().remove("recommended_tests").apply();
			appPrefs.edit().remove("infinity_back_pressed").apply();
			appPrefs.edit().remove("skip_test_instructions").apply();
			appPrefs.edit().remove("catId").apply();
			appPrefs.edit().remove("catName").apply();
			appPrefs.edit().remove("initial_course_notification").apply();
			appPrefs.edit().remove("banner_data").apply();
			appPrefs.edit().remove("total_emoney").apply();
			appPrefs.edit().remove("progress_date").apply();
			appPrefs.edit().remove("user_activation_read_doc").apply();
			appPrefs.edit().remove("user_activation_attempt_test").apply();
			appPrefs.edit().remove("user_activation_watch_video").apply();
			appPrefs.edit().remove("user_activation_dynamic_test").apply();
			appPrefs.edit().remove("user_activation_explore_course").apply();
			appPrefs.edit().remove("user_activation_complete").apply();
			appPrefs.edit().remove("pref_has_opened_edit_profile").apply();
			appPrefs.edit().remove("one_tap_cancel_count").apply();
			levelPrefs.edit().clear().apply();

			AppUtils.clearOfflineData(this);

			getContentResolver().delete(DatabaseContract.CourseEntry.CONTENT_URI, null, null);
			getContentResolver().delete(DatabaseContract.ContentEntry.CONTENT_URI, null, null);
			getContentResolver().delete(DatabaseContract.TestEntry.CONTENT_URI, null, null);
			getContentResolver().delete(CacheContract.CacheEntry.CONTENT_URI, null, null);
			getContentResolver().delete(StreakContract.StreakEntry.CONTENT_URI, null, null);
			getContentResolver().delete(CoursesContract.ListEntry.CONTENT_URI, null, null);

			FirebaseMessaging.getInstance().deleteToken();

			analytics.logEvent("Splash_Screen_View", null);
			startActivity(new Intent(this, SplashActivity.class).putExtra("logout", true));
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes the header and drawer from userData and the subscribed flag; it dereferences
	 * userData, and both callers here check for a user with a positive id first.
	 */
	private void updateHeader() {
		if(!TextUtils.isEmpty(userData.getName())) {
			// A name with more than one space-separated word contributes only its first word; a
			// single-word name is used whole.
			firstName = userData.getName().split(" ").length > 1 ? userData.getName().split(" ")[0] : userData.getName();
			bottomAdTextView.setText(getString(R.string.why_wait_long).replace("Name", firstName));
		}

		// A disabled title ignores taps, so the title only opens the drawer once a category is
		// set.
		if(!TextUtils.isEmpty(categoryName) && !categoryName.equalsIgnoreCase("0")) {
			titleView.setText(categoryName);
			lastTitle = categoryName;
			titleView.setEnabled(true);
		} else {
			titleView.setEnabled(false);
		}

		try {
			//get current date
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			cal.set(Calendar.HOUR_OF_DAY, 0);
			Date date = new Date(cal.getTimeInMillis());
			//get previous date
			Date lastDate = new Date(date.getTime() - 86400000L);
			DateFormat appDateFormat = AppConstants.DATE_FORMAT;
			String previousDay = appDateFormat.format(lastDate);
			String currentDate = appDateFormat.format(date);

			// fetch the date
			Cursor c = getContentResolver().query(Uri.withAppendedPath(StreakContract.StreakEntry.CONTENT_URI, currentDate),
												  new String[]{
													  "date",
													  "streak_count"
												  }, null, null, null
			);
			if (c != null && c.moveToFirst()) { //current date cursor
				// Index 1 is streak_count in the projection above.
				if(c.getInt(1) != 0) {
					streakImageView.setImageResource(R.drawable.ic_flame_red_24dp);
				} else {
					streakImageView.setImageResource(R.drawable.ic_fire_black_24dp);
				}
				c.close();
			} else { //previous date cursor
				if (c != null)
					c.close();
				c = getContentResolver().query(Uri.withAppendedPath(StreakContract.StreakEntry.CONTENT_URI, previousDay),
											   new String[]{
												   "date",
												   "streak_count"
											   }, null, null, null
				);
				if (c != null && c.moveToFirst()) {
					if(c.getInt(1) != 0) {
						streakImageView.setImageResource(R.drawable.ic_flame_red_24dp);
					} else {
						streakImageView.setImageResource(R.drawable.ic_fire_black_24dp);
					}
					c.close();
				} else {
					if (c != null)
						c.close();
					streakImageView.setImageResource(R.drawable.ic_fire_black_24dp);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Wallet Money
		String walletMoney = appPrefs.getString("total_emoney", "");
		// The wallet line shows only for non-subscribers with a stored amount other than empty or
		// "0", e.g. "150" shows and "0" hides it.
		if(!TextUtils.isEmpty(walletMoney) && !walletMoney.equalsIgnoreCase("0") && !subscribed) {
			walletAmountView.setText(String.format("StudyHub Money: ₹%s", walletMoney));
			walletAmountView.setVisibility(View.VISIBLE);
			walletAmountView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AppUtils.logSubscriptionClick(HomeActivity.this, "Sidebar Total EMoney");
					Bundle bundle = new Bundle();
					bundle.putString("catId", categoryId);
					bundle.putString("catName", categoryName);
					bundle.putString("courseId", "0");
					bundle.putString("source", "StudyHub Money SideBar");
					bundle.putString("ad_text", walletAmountView.getText().toString());

					bundle.putBoolean("apply_emoney", true);
					Intent intent = new Intent(HomeActivity.this, SubscriptionPaymentActivity.class);
					intent.putExtras(bundle);
					// The reorder flag brings an existing payment screen to the front instead of
					// stacking a new one; it is added only when REORDER_TASKS is granted.
					if(ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.REORDER_TASKS) == PackageManager.PERMISSION_GRANTED)
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
			});
		} else {
			walletAmountView.setVisibility(View.GONE);
		}

		if(subscribed) {
			checkPricingLayout.setVisibility(View.GONE);
			editProfileView.setText(R.string.infinity_member);
			shareAppView.setText(R.string.share_app);
		} else {
			checkPricingLayout.setVisibility(View.VISIBLE);
			editProfileView.setText(R.string.upgrade);
			shareAppView.setText(R.string.refer_app_and_earn);
		}
		if(userData.isPasswordSet()) {
			changePasswordView.setText(R.string.change_password);
		} else {
			changePasswordView.setText(R.string.set_password);
		}
	}

	/**
	 * Asks the server for the unread count and shows it on the bell badge: 1 to 9 as the number,
	 * 10 or more as "9+". With zero unread the badge still shows "1" while notification_viewed is
	 * unset and launchCount is above 1; otherwise it hides. A positive count also clears
	 * read_all_notifications. A failed request leaves the badge as it is.
	 */
	private void refreshNotificationCount() {
		CommonParams commonParams = new CommonParams.Builder()
		.add("token", sessionManager.getToken())
		.add("apiKey", "YOUR_API_KEY")
		.build();

		RestClient.getNewApiInterface().getNotificationCount(commonParams.getMap()).enqueue(new ResponseResolver<Integer>(this, "GetNotificationCount", sessionManager.getToken() + " YOUR_API_KEY") {
			@Override
			public void success(Integer count) {
				if (count > 0) {
					notificationCountView.setVisibility(View.VISIBLE);
					appPrefs.edit().putBoolean("read_all_notifications", false).apply();
					if (count <= 9) {
						notificationCountView.setText(String.valueOf(count));
					} else {
						notificationCountView.setText("9+");
					}
				} else if (!appPrefs.getBoolean("notification_viewed", false) && launchCount > 1) {
					notificationCountView.setVisibility(View.VISIBLE);
					notificationCountView.setText("1");
				} else {
					notificationCountView.setVisibility(View.GONE);
				}
			}

			@Override
			public void failure(APIError error) { }
		});
	}

	/**
	 * Network fallback for the favourite panel: requests enrolled courses with progress and, for a
	 * non-empty list, fills and shows the same panel as the view-model path in bindViews with at
	 * most five courses. An empty or failed response does nothing.
	 */
	private void loadFavoriteCourses() {
		CommonParams commonParams = new CommonParams.Builder().add("apiKey", "YOUR_API_KEY").add("UserId", sessionManager.getUserId()).add("ShowCourseProgress", 1).add("token", sessionManager.getToken()).build();
		RestClient.getNewApiInterface().getEnrolledCourses(commonParams.getMap()).enqueue(new ResponseResolver<CourseDictionary>(this, "Course_Enrolled", commonParams.toString()) {
			@Override
			public void success(final CourseDictionary response) {
				if (response == null || response.getPurchasedCourses() == null || response.getPurchasedCourses().size() == 0)
					return;

				final ArrayList<Course> purchasedCourses = response.getPurchasedCourses();
				final ArrayList<Course> list = new ArrayList<>();
				int size = Math.min(purchasedCourses.size(), 5);
				for (int i = 0; i < size; i++) {
					list.add(purchasedCourses.get(i));
				}

				final FavoriteCourseAdapter favoriteCourseAdapter = new FavoriteCourseAdapter(HomeActivity.this, list, true, new ItemClickCallback() {
					@Override
					public void onItemClick(View view, int position) {
						analytics.logEvent("Middle_screen_course_click", null);
						Course course = list.get(position);
						CourseNavigator.openCourse(HomeActivity.this, course.getCourseId());
						favoriteScreenCount++;
						new Handler().postDelayed(new Runnable() {
							public void run() {
								middleScreenView.setVisibility(View.GONE);
							}
						}, 500);

						appPrefs.edit().putInt("show_favorite_screen1", favoriteScreenCount).apply();
					}
				});
				favoriteCoursesList.setAdapter(favoriteCourseAdapter);
				DimensUtils.setListViewHeight(favoriteCoursesList);
				middleScreenView.setVisibility(View.VISIBLE);
				analytics.logEvent("Middle_screen_visible", null);
				closeImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						analytics.logEvent("Middle_screen_dismiss", null);
						middleScreenView.setVisibility(View.GONE);
					}
				});
				firstNameView.setText(String.format("All set %s!", firstName));
				quoteView.setText("Start with your favourite course");
			}

			@Override
			public void failure(APIError error) { }
		});
	}

	/**
	 * Fetches level details; when a new level is present it shows the level-up dialog for a rise
	 * over the cached level, or over the session level when no cache exists, then stores content
	 * read, tests attempted, correct answers and the level with commit(). The profile fragment's
	 * level text is updated directly once the pager has an adapter. onBackPressed reads the stored
	 * correct_answers for its level-up exit sheet.
	 */
	private void loadUserLevel() {
		CommonParams commonParams = new CommonParams.Builder()
		.add("apiKey", "YOUR_API_KEY")
		.add("token", sessionManager.getToken())
		.add("UserId", sessionManager.getUserId())
		.build();

		RestClient.getNewApiInterface().getUserLevelDetails(commonParams.getMap()).enqueue(new ResponseResolver<LevelDetails>(this, "UserLevelDetails", commonParams.toString()) {

			@SuppressLint("ApplySharedPref")
			@Override
			public void success(LevelDetails levelDetails) {
				if (levelDetails.getNewLevel() != null) {
					int levelNew = levelDetails.getNewLevel().getLevel();
					int oldLevel = levelPrefs.getInt("user_level", -1);
					if (oldLevel == -1 && sessionManager.getUserData() != null)
						oldLevel = sessionManager.getUserData().getLevelNew(); //if cache data is not present
					if (oldLevel > -1 && levelNew > oldLevel) {
						showLevelUpDialog(levelNew, oldLevel);
					}

					levelPrefs.edit().putInt("content", levelDetails.getConRead()).commit();
					levelPrefs.edit().putInt("test", levelDetails.getTestAttempted()).commit();
					levelPrefs.edit().putInt("correct_answers", levelDetails.getTotalCorrectQuestions()).commit();
					// user_level becomes the baseline that this method and levelUpdatedReceiver
					// compare the next level against.
					levelPrefs.edit().putInt("user_level", levelNew).commit();

					HomePagerAdapter pagerAdapter = (HomePagerAdapter) viewPager.getAdapter();
					if (pagerAdapter != null) {
						ProfileFragment fragment = (ProfileFragment) pagerAdapter.getFragment(2);
						if (fragment.levelView != null) {
							fragment.levelView.setText(String.valueOf(levelNew));
						}
					}
				}
			}

			@Override
			public void failure(APIError error) {

			}
		});
	}

	/**
	 * Single handler for the toolbar, drawer, banners and demo overlays, keyed by view id. Drawer
	 * cases set section; after the switch the drawer closes unless the case was one of the two
	 * More expanders, and a non-empty section is logged as SideBar_Option_Click with Option_Name.
	 * Cases that leave section empty, such as the banners and toolbar icons, log only their own
	 * events.
	 */
	@Override
	public void onClick(View view) {
		final int id = view.getId();
		String section = "";
        switch (id) {
			case R.id.fab: {
				Intent intent = new Intent(this, TimeTrackingActivity.class);
				startActivity(intent);
				break;
			}
			// Opens the payment screen with the banner text, then hides the banner and removes the
			// pager padding 1 s later. The click event logged depends on whether the offer timer
			// is showing.
			case R.id.infinity2:
				openSubscription("Learn Tab Top Ad", adMainText2View.getText().toString());
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						viewPager.setPadding(0, 0, 0, 0);
						infinity2View.setVisibility(View.GONE);
					}
				}, 1000);
				if(timerView.getVisibility() == View.VISIBLE)
					analytics.logEvent("LearnTab_top_banner_price_timer_click", null);
				else
					analytics.logEvent("LearnTab_top_banner_activity_ad_click", null);
				break;
			case R.id.infinity3:
				openSubscription("Home Screen Bottom Ad", bottomAdTextView.getText().toString());
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						viewPager.setPadding(0, 0, 0, 0);
						infinity3View.setVisibility(View.GONE);
					}
				}, 1000);
				analytics.logEvent("LearnTab_bottom_floating_activity_click", null);
				break;
			case R.id.ivDiscuss:
				startActivity(new Intent(this, DiscussActivity.class));
				break;
			case R.id.ivHideDialog:
				viewPager.setPadding(0, 0, 0, 0);
				infinity3View.setVisibility(View.GONE);
				break;
            // The nav button and the title share this case; the title only reaches it while
            // enabled, i.e. with a category set.
            case R.id.ivNavButton:
			case R.id.tvTitle:
				analytics.logEvent("SideBar_Button_Click", null);
				drawerLayout.openDrawer(GravityCompat.START);
				break;
			case R.id.ivSearch: {
				// Screen_Name records the page the search started from; any other index leaves it
				// empty.
				int currentTab = viewPager.getCurrentItem();
				String Screen_Name = "";
				switch (currentTab) {
					case 0:
						Screen_Name = "Learn Tab";
						break;
					case 1:
						Screen_Name = "Discuss Tab";
						break;
					case 2:
						Screen_Name = "My Profile Tab";
						break;
				}
				Bundle eventParams = new Bundle();
				eventParams.putString("Screen_Name", Screen_Name);
				Bundle bundle = new Bundle();
				bundle.putBoolean("default_selection", false);
				bundle.putBoolean("show_all_courses", true);
				bundle.putBoolean("show_category_courses", true);
				analytics.logEvent("Search_Icon_Click", eventParams);
				startActivity(new Intent(this, SearchActivity.class).putExtras(bundle).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
				break;
			}
			// Has no break, so after setting its section it continues into the streak icon case;
			// the event logged there depends on the current page, not on which view was tapped.
			case R.id.tvValmeRixStreak:
				section = "StudyHub Streaks";
			case R.id.ivStreak:
				if (viewPager.getCurrentItem() == 1) {
					analytics.logEvent("Discuss_titlebar_streaks", null);
				} else {
					analytics.logEvent("MyProfile_titlebar_streaks", null);
				}
				startActivity(new Intent(this, StreakDetailsActivity.class));
				break;
			// Preselects Hindi when the saved language is hi and English otherwise. A choice saves
			// the language, logs it, and restarts through the splash screen while finishing this
			// one, because attachBaseContext only applies the language when an activity is
			// created.
			case R.id.llChooseLanguage: {
				final String[] items = {"English", "हिंदी"};
				int checkedItem = 0;
				String language = LocaleHelper.getLanguage(HomeActivity.this);
				if(language.equalsIgnoreCase("hi"))
					checkedItem = 1;
				alertDialog = new AlertDialog.Builder(this)
				.setTitle("Choose App Language")
				.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								LocaleHelper.setLanguage(HomeActivity.this, "en");
								analytics.logEvent("App_Language_English", null);
								break;
							case 1:
								LocaleHelper.setLanguage(HomeActivity.this, "hi");
								analytics.logEvent("App_Language_Hindi", null);
								break;
						}
						dialog.dismiss();
						startActivity(new Intent(HomeActivity.this, SplashActivity.class));
						finish();
					}
				})
				.setCancelable(true).create();
				try {
					if(!isFinishing() && !isDestroyed())
						alertDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				section = "Choose a Language";
				break;
			}
			// With a stored wallet amount the payment screen opens with apply_emoney true and the
			// wallet line's text as ad_text; otherwise apply_emoney is false and no ad_text is
			// sent. Both paths log the same source.
			case R.id.llHeader: {
				if (subscribed) {
					section = "infinity member";
				} else {
					section = "Upgrade";
				}

				String walletMoney = appPrefs.getString("total_emoney", "");
				if (!TextUtils.isEmpty(walletMoney) && !walletMoney.equalsIgnoreCase("0")) {
					AppUtils.logSubscriptionClick(HomeActivity.this, "Sidebar Total EMoney");
					Bundle bundle = new Bundle();
					bundle.putString("catId", categoryId);
					bundle.putString("catName", categoryName);
					bundle.putString("courseId", "0");
					bundle.putString("source", "StudyHub Money SideBar");
					bundle.putString("ad_text", walletAmountView.getText().toString());

					bundle.putBoolean("apply_emoney", true);
					Intent intent = new Intent(this, SubscriptionPaymentActivity.class);
					intent.putExtras(bundle);
					if (ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.REORDER_TASKS) == PackageManager.PERMISSION_GRANTED)
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				} else {
					AppUtils.logSubscriptionClick(this, "Sidebar Total EMoney");
					Bundle bundle = new Bundle();
					bundle.putString("catId", categoryId);
					bundle.putString("catName", categoryName);
					bundle.putString("source", "StudyHub Money SideBar");

					bundle.putBoolean("apply_emoney", false);
					bundle.putString("courseId", "0");
					Intent intent = new Intent(this, SubscriptionPaymentActivity.class);
					intent.putExtras(bundle);
					if (ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.REORDER_TASKS) == PackageManager.PERMISSION_GRANTED)
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
				break;
			}
			// Clearing failed_status keeps the retry banner from returning on the next creation.
			case R.id.retryFailure:
				openSubscription("Home Screen Failure Popup", adMainText3View.getText().toString());
				retryFailureView.setVisibility(View.GONE);
				appPrefs.edit().putBoolean("failed_status", false).apply();
				break;
			case R.id.rlCheckPricing:
				openSubscription("SideBar Check Pricing", "StudyHub Pricing");
				section = "Pricing Plans";
				break;
			case R.id.rlInfinitySubscription:
				openSubscription("Side Bar Infinity Option", getString(R.string.switch_to_valmerix_infinity));
				section = "Switch to StudyHub Infinity";
				break;
			// The event depends on the current page; the badge hides at once because the list is
			// being opened.
			case R.id.rlNotification:
				if(viewPager.getCurrentItem() == 0) {
					analytics.logEvent("LearnScr_notification_icon_click", null);
				} else {
					analytics.logEvent("Discuss_Notification_Click", null);
				}
				startActivity(new Intent(this, NotificationActivity.class));
				notificationCountView.setVisibility(View.GONE);
				break;
			// Only the main app build accepts codes here; other builds get the switch-app prompt.
			// The shared answer layout is reused with only the invite-code field visible. A blank
			// code sends nothing and the dialog just closes; a non-empty one goes to
			// applyInviteCode.
			case R.id.tvApplyCoupon: {
				if(DimensUtils.isMainApp()) {
					View layout = LayoutInflater.from(this).inflate(R.layout.dialog_answer, null);
					EditText messageField = layout.findViewById(R.id.etUserInput);
					final EditText inviteCodeField = layout.findViewById(R.id.etApplyInviteCode);
					inviteCodeField.setVisibility(View.VISIBLE);
					messageField.setVisibility(View.GONE);
					LinearLayout titleLayout = layout.findViewById(R.id.llTitle);
					titleLayout.setVisibility(View.GONE);
					final Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Lato-Bold.ttf");
					alertDialog = new AlertDialog.Builder(this).setTitle("Apply Invite Code")
					.setView(layout)
					.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							String inviteCode = inviteCodeField.getText().toString().trim();

							if(!TextUtils.isEmpty(inviteCode)) {
								applyInviteCode(inviteCode);
							}
						}
					}).setNegativeButton(com.payu.phonepe.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();

					try {
						if(!isFinishing() && !isDestroyed()) {
							alertDialog.show();
							// The framework title view is looked up by its system id to apply the
							// bold font, and a null result is tolerated. Button styling follows
							// show() because the dialog's buttons exist only after it is shown.
							final TextView alertTitle = alertDialog.findViewById(getResources().getIdentifier("alertTitle", "id", "android"));
							if(alertTitle != null)
								alertTitle.setTypeface(font);
							styleDialogButtons();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else
					switchToMainApp();
				section = "Apply Invite Coupon";
				break;
			}
			// Request code 4432 is matched in onActivityResult, which relabels the entry on
			// RESULT_OK.
			case R.id.tvChangePassword:
				if (userData.isPasswordSet()) {
					startActivity(new Intent(this, ChangePasswordActivity.class));
					section = "Change Password";
				} else {
					startActivityForResult(new Intent(this, SetPasswordActivity.class), 4432);
					section = "Set Password";
				}
				break;
			// The radio for the saved mode is checked before the listener is attached, so that
			// preselection does not fire it. A choice saves the mode, applies it through
			// AppCompatDelegate and closes the dialog; the listener reads alertDialog at click
			// time, when it already holds this dialog.
			case R.id.tvDarkMode: {
				DialogDarkModeBinding darkModeBinding = DialogDarkModeBinding.inflate(getLayoutInflater());
				String nightMode = AppUtils.getDarkMode(this);

                switch (nightMode) {
                    case "dark_mode_system":
                        darkModeBinding.rbFollowSystem.setChecked(true);
                        break;
                    case "dark_mode_no":
                        darkModeBinding.rbNo.setChecked(true);
                        break;
                    case "dark_mode_yes":
                        darkModeBinding.rbYes.setChecked(true);
                        break;
                }

				darkModeBinding.rgDarkMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
							case R.id.rbFollowSystem:
								analytics.logEvent("App_dark_mode_system", null);
								AppUtils.setDarkMode(HomeActivity.this, "dark_mode_system");
								AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
								break;
							case R.id.rbNo:
								analytics.logEvent("App_dark_mode_off", null);
								AppUtils.setDarkMode(HomeActivity.this, "dark_mode_no");
								AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
								break;
							case R.id.rbYes:
								analytics.logEvent("App_dark_mode_on", null);
								AppUtils.setDarkMode(HomeActivity.this, "dark_mode_yes");
								AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
								break;
						}
						alertDialog.dismiss();
					}
				});

				alertDialog = new AlertDialog.Builder(HomeActivity.this)
				.setTitle("Set Dark Mode")
				.setView(darkModeBinding.getRoot()).create();

				try {
					if(!isFinishing() && !isDestroyed()) {
						alertDialog.show();
						analytics.logEvent("App_dark_mode_view", null);
					}
				} catch (Exception e) {}
				section = "Night Mode";
				break;
			}
			// Each Done hides its overlay and records that demo as seen in the show_demo
			// preferences, under the same key passed to AppUtils.showDemo for that page.
			case R.id.tvDone1: {
				demoLearnLayout.setVisibility(View.GONE);
				SharedPreferences.Editor demoLearn = showDemoPrefs.edit();
				demoLearn.putBoolean("demo_learn_tab", true);
				demoLearn.apply();
				break;
			}
			case R.id.tvDone3: {
				demoDiscussLayout.setVisibility(View.GONE);
				SharedPreferences.Editor demoDiscuss = showDemoPrefs.edit();
				demoDiscuss.putBoolean("demo_discuss_tab", true);
				demoDiscuss.apply();
				break;
			}
			case R.id.tvDone4: {
				demoProfileLayout.setVisibility(View.GONE);
				SharedPreferences.Editor demoProfile = showDemoPrefs.edit();
				demoProfile.putBoolean("demo_profile_tab", true);
				demoProfile.apply();
				break;
			}
			case R.id.tvFaqs:
				startActivity(new Intent(this, FAQActivity.class));
				section = "Frequently Asked Questions";
				break;
			case R.id.tvInfinity:
				openSubscription("Side Bar Top Text", getString(R.string.valmerix_infinity_member));
				break;
			case R.id.tvJoinLeave: {
				Intent changeClassIntent = new Intent(this, LeaveCategoryActivity.class);
				startActivity(changeClassIntent);
				section = "Change your Exam/Class";
				break;
			}
			case R.id.tvJoinNewCourses: {
				// Opens course exploration with the same three flags the search icon sends.
				analytics.logEvent("ExploreCourses_view", null);
				Bundle bundle = new Bundle();
				bundle.putBoolean("default_selection", false);
				bundle.putBoolean("show_all_courses", true);
				bundle.putBoolean("show_category_courses", true);
				Intent exploreCourseIntent = new Intent(this, JoinNewCourseActivity.class);
				exploreCourseIntent.putExtras(bundle);
				startActivity(exploreCourseIntent);
				section = "Explore Courses";
				break;
			}
			// After a yes, the sign-out request is sent without waiting for it, since its
			// callbacks do nothing, and the local logout runs at once.
			case R.id.tvLogout:
				CommonDialog.getInstance(HomeActivity.this).showDialog(null, getString(R.string.msg_logout), getString(R.string.yes), getString(R.string.no), false, new CommonDialog.CommonDialogListener() {
					@Override
					public void onNegativeClick() {
					}

					@Override
					public void onPositiveClick() {
						CommonParams commonParams = new CommonParams.Builder()
						.add("token", sessionManager.getToken())
						.add("apiKey", "YOUR_API_KEY")
						.build();

						RestClient.getNewApiInterface().signOut(commonParams.getMap()).enqueue(new ResponseResolver<StatusMessage>(HomeActivity.this, "SignOut", commonParams.toString()) {
							@Override
							public void success(StatusMessage response) {}

							@Override
							public void failure(APIError error) {}
						});

						logout();
					}
				});
				section = "Logout";
				break;
			case R.id.tvMarkedForReview:
				startActivity(new Intent(this, MarkedForReviewActivity.class));
				section = "Marked for Review";
				break;
			case R.id.tvMessages:
				if(DimensUtils.isMainApp()) {
					startActivity(new Intent(this, DiscussActivity.class));
				} else
					switchToMainApp();
				section = "My Messages";
				break;
			// Expanding More keeps the drawer open, because the check after the switch skips
			// closing for this section, and hides the expander itself.
			case R.id.tvMore:
				menuLayout.setVisibility(View.VISIBLE);
				moreView.setVisibility(View.GONE);
				section = "More";
				break;
			case R.id.tvMore2:
				binding.sideMenu.llMore2.setVisibility(View.VISIBLE);
				binding.sideMenu.tvMore2.setVisibility(View.GONE);
				section = "More 2";
				break;
			case R.id.tvMyProfile:
				analytics.logEvent("Sidebar_myProfile_click", null);
				viewPager.setCurrentItem(2);
				section = "My Profile";
				break;
			case R.id.tvNeedHelp:
				showHelpDialog();
				section = "Need Help";
				break;
			case R.id.tvRatedContent:
				section = "My Rated Content";
				break;
			case R.id.tvReportProblem: {
				Intent reportProblem = new Intent(this, FeedbackActivity.class);
				reportProblem.putExtra("hide", true);
				reportProblem.putExtra("title", "Please describe the problem");
				startActivity(reportProblem);
				section = "Report A Problem";
				break;
			}
			case R.id.tvSavedList:
				startActivity(new Intent(this, SavedListActivity.class));
				section = "My Saved List";
				break;
			// Subscribers open the payment screen with scrollTo set; others get the plain share
			// flow. Subscription is read from SessionManager here, not from the subscribed field.
			case R.id.tvShareApp:
				if (sessionManager.getUserData() != null && sessionManager.getUserData().isSubscribed()) {
					AppUtils.logSubscriptionClick(this, "SideBar Refer and Earn");
					Bundle bundle = new Bundle();
					bundle.putString("catId", categoryId);
					bundle.putString("catName", categoryName);
					bundle.putString("courseId", "0");
					bundle.putBoolean("scrollTo", true);
					Intent intent = new Intent(this, SubscriptionPaymentActivity.class);
					intent.putExtras(bundle);
					if (ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.REORDER_TASKS) == PackageManager.PERMISSION_GRANTED)
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				} else
					AppUtils.shareApp(this);
				section = "Share App and Earn";
				break;
			// Shares the stored advertiser id as plain text through a chooser; nothing happens
			// when no app can receive it.
			case R.id.tvShareUniqueId: {
				String advId = appPrefs.getString("AndroidAdvertiserId", "");
				Intent i = new Intent();
				i.setAction(Intent.ACTION_SEND);
				i.putExtra(Intent.EXTRA_TEXT, "Advertiser Id: " + advId);
				i.setType("text/plain");
				if (i.resolveActivity(getPackageManager()) != null) {
					startActivity(Intent.createChooser(i, "Share using"));
				}
				break;
			}
			case R.id.tvSwitchToValmerix: {
				Intent switchIntent = new Intent(Intent.ACTION_VIEW);
				PackageManager packageManager = getPackageManager();
				switchIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.valmerix"));
				if (switchIntent.resolveActivity(packageManager) != null) {
					startActivity(switchIntent);
				} else {
					Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
				}
				section = "Switch to SH";
				break;
			}
			case R.id.tvUnAttemptedTest:
				startActivity(new Intent(this, UnAttemptedTestActivity.class));
				section = "My Unattempted Tests";
				break;
			default:
				break;
		}
		// drawerLayout is assigned in the same branch of bindViews that attaches these click
		// listeners.
		if (drawerLayout.isDrawerOpen(GravityCompat.START) && !section.equalsIgnoreCase("more") && !section.equalsIgnoreCase("More 2"))
			drawerLayout.closeDrawer(GravityCompat.START);
		if (!TextUtils.isEmpty(section)) {
			Bundle bundle = new Bundle();
			bundle.putString("Option_Name", section);
			analytics.logEvent("SideBar_Option_Click", bundle);
		}
	}

	/**
	 * Picks one outcome per press in this order: close an open drawer, finish when a back was
	 * pending, defer to the registered BackDialogListener, show a streak or level-up exit sheet,
	 * or require a second press within 2 s. The streak sheet needs under 10 streak minutes and a
	 * launch count not divisible by 3; the level-up sheet needs a count divisible by 3 and at
	 * least 10 minutes. A count divisible by 3 with under 10 minutes goes straight to the
	 * double-press rule.
	 */
	@Override
	public void onBackPressed() {
		boolean showDialog = true;
		// The stored duration is divided by 60 and then treated as minutes: 420 becomes 7, so the
		// sheet shows 3 minutes to go and 70 on the progress bar.
		long streakDuration = streakPrefs.getLong("streak_duration", 0);
		streakDuration /= 60;

		// the streak only counts when its date is today
		String streakDateString = streakPrefs.getString("streak_date", "");
		Date currentDate = new Date(System.currentTimeMillis());
		// A streak dated another day counts as zero minutes; with no stored date, or one that
		// fails to parse, the stored duration is used as is.
		if(!TextUtils.isEmpty(streakDateString)) {
			try {
				Date streakDate = AppConstants.DATE_FORMAT.parse(streakDateString);
				Calendar streakCal = Calendar.getInstance();
				streakCal.setTimeInMillis(streakDate.getTime());
				Calendar currentCal = Calendar.getInstance();
				currentCal.setTimeInMillis(currentDate.getTime());

				if(currentCal.get(Calendar.DATE) != streakCal.get(Calendar.DATE) || currentCal.get(Calendar.MONTH) != streakCal.get(Calendar.MONTH) || currentCal.get(Calendar.YEAR) != streakCal.get(Calendar.YEAR)) {
					showDialog = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if(!showDialog)
			streakDuration = 0;

		if(drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
			backPending = true;
		} else if (backPending) {
			finish();
		} else if(backDialogListener != null && backDialogListener.shouldOpenBackDialog()) {
			backDialogListener.openBackDialog();
		} else {
			if (streakDuration < 10 && launchCount%3 != 0) {
				final int minutesRemaining = (int) (10 - streakDuration);
				exitSheet = new BottomSheetDialog(this);
				View exitView = LayoutInflater.from(this).inflate(R.layout.dialog_exit_streaks, null);
				TextView continueView = exitView.findViewById(R.id.tvContinue);
				TextView quitTextView = exitView.findViewById(R.id.tvQuit);
				TextView timeRemaining = exitView.findViewById(R.id.tvTimeRemaining);
				TextView message = exitView.findViewById(R.id.tvMessage);
				ProgressBar progressBar = exitView.findViewById(com.payu.phonepe.R.id.progressBar);
				progressBar.setProgress((int)((streakDuration*100)/10));
				timeRemaining.setText(minutesRemaining + " MINUTES TO GO");

				message.setText("Study for " + minutesRemaining + " more minutes to complete today's streak!");
				continueView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						analytics.logEvent("Act_streaks_Exitpop_continue", null);
						exitSheet.dismiss();
					}
				});
				quitTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						analytics.logEvent("Act_streaks_Exitpop_quit", null);
						exitSheet.dismiss();
						finish();
					}
				});
				exitSheet.setContentView(exitView);
				// Back cannot cancel the sheet but an outside tap can; only Quit finishes the
				// screen.
				exitSheet.setCancelable(false);
				exitSheet.setCanceledOnTouchOutside(true);
				try {
					if(!isFinishing() && !isDestroyed()) {
						analytics.logEvent("Act_streaks_Exitpop_view", null);
						exitSheet.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (launchCount%3 == 0 && streakDuration >= 10) {
				exitSheet = new BottomSheetDialog(this);
				View exitView = LayoutInflater.from(this).inflate(R.layout.dialog_exit_correct_questions, null);
				TextView continueView = exitView.findViewById(R.id.tvContinue);
				TextView quitTextView = exitView.findViewById(R.id.tvQuit);
				TextView questionLeft = exitView.findViewById(R.id.tvQuestionsLeft);

				int totalCorrect = levelPrefs.getInt("correct_answers", 0);
				// Correct answers still needed to reach the next multiple of ten: 23 correct gives
				// 7, and an exact multiple such as 30 gives 10.
				int questionsLeft = 10 - totalCorrect%10;

				questionLeft.setText("Give " + questionsLeft + " more Correct Answers in Tests to Level Up!");
				continueView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startActivity(new Intent(HomeActivity.this, RecommendedTestActivity.class));
						analytics.logEvent("Act_levelup_Exitpop_continue", null);
						exitSheet.dismiss();
					}
				});
				quitTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						analytics.logEvent("Act_levelup_Exitpop_quit", null);
						exitSheet.dismiss();
						finish();
					}
				});
				exitSheet.setContentView(exitView);
				exitSheet.setCancelable(false);
				exitSheet.setCanceledOnTouchOutside(true);
				try {
					if(!isFinishing() && !isDestroyed()) {
						analytics.logEvent("Act_levelup_Exitpop_view", null);
						exitSheet.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// A press within 2000 ms of the previous one finishes; a slower press only shows
				// the toast, and the time is recorded below either way.
				if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
					finish();
				} else {
					Toast.makeText(this, "Press once again to exit!",
								   Toast.LENGTH_SHORT).show();
				}
			}
		}
		backPending = false;
		lastBackPressTime = System.currentTimeMillis();
	}

	/**
	 * Help menu with three entries, each closing the menu before opening the FAQs, the feedback
	 * form or the course-creation screen. It uses its own local dialog, so it replaces neither
	 * alertDialog nor dialog.
	 */
	private void showHelpDialog() {
		final Dialog helpDialog = new Dialog(this);
		helpDialog.setCancelable(true);
		final DialogNeedHelpBinding helpBinding = DialogNeedHelpBinding.inflate(getLayoutInflater());
		helpDialog.setContentView(helpBinding.getRoot());
		helpBinding.tvFaqs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				helpDialog.dismiss();
				startActivity(new Intent(HomeActivity.this, FAQActivity.class));
			}
		});

		helpBinding.tvReportProblem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				helpDialog.dismiss();
				showFeedbackDialog();
			}
		});
		helpBinding.tvCreateCourse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				helpDialog.dismiss();
				startActivity(new Intent(HomeActivity.this, CreateCourseActivity.class));
			}
		});
		helpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		try {
			if(!isFinishing() && !isDestroyed())
				helpDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gives each of the three pager tabs a custom view with icon and label and, for
	 * non-subscribers, appends a fourth tab with no page behind it that acts as a subscription
	 * button. It then restyles every custom view (10sp, bold font, first tab highlighted), sizes
	 * the demo boxes to a third of the screen and installs the single tab listener. getTabAt(0) to
	 * getTabAt(2) are dereferenced, so the tab layout must already hold the adapter's three tabs.
	 */
	private void setupTabIcons() {
		//set text at tabs
		TextView tabHome = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab2, null).findViewById(R.id.tab);
		tabHome.setText(R.string.learn);
		tabHome.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.course_icon_selector, 0, 0);
		tabLayout.getTabAt(0).setCustomView(tabHome);

		TextView tabFeed = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab2, null).findViewById(R.id.tab);
		tabFeed.setText(R.string.discuss);
		tabFeed.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.feed_icon_selector, 0, 0);
		tabLayout.getTabAt(1).setCustomView(tabFeed);

		TextView tabProfile = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab2, null).findViewById(R.id.tab);
		tabProfile.setText(R.string.profile);
		tabProfile.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.profile_icon_selector, 0, 0);
		tabLayout.getTabAt(2).setCustomView(tabProfile);

		// Index 3 exists only for non-subscribers; every position-3 check below relies on that.
		if(!subscribed) {
			tabLayout.addTab(tabLayout.newTab());
			TextView tabTest = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab2, null).findViewById(R.id.tab);
			tabTest.setText(R.string.infinity);
			tabTest.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.infinity_icon_selector, 0, 0);
			tabLayout.getTabAt(3).setCustomView(tabTest);
		}

		for(int j = 0; j < tabLayout.getTabCount(); j++) {TabLayout.Tab tab = tabLayout.getTabAt(j);
			if(tab == null)
				continue;
			final View v = tab.getCustomView();
			if(v != null) {
				final TextView tv = v.findViewById(R.id.tab);
				tv.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
				tv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
				tv.setText(tab.getText());
				tv.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Lato-Black.ttf"));

				// Only the first tab starts highlighted, matching the pager's initial page 0.
				if(j == 0) {
					tv.setTextColor(ContextCompat.getColor(this, R.color.darkest_blue_new_white));
				} else {
					if(j == 3) {
						// Tapping the extra tab's view opens the payment screen directly instead
						// of selecting a page.
						v.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								analytics.logEvent("InfinityTab_Click", null);
								openSubscription("home screen", "Infinity tab");
							}
						});
						tv.setText(R.string.infinity);
					}
					tv.setTextColor(ContextCompat.getColor(this, R.color.tab_icon_grey));
				}
			}
		}

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		final int widthScreen = displayMetrics.widthPixels;

		// A 1080px wide screen gives each box 360px.
		box1View.getLayoutParams().width = widthScreen / 3;
		box3View.getLayoutParams().width = widthScreen / 3;
		boxBottomLeft3View.getLayoutParams().width = widthScreen / 3;
		box4View.getLayoutParams().width = widthScreen / 3;

		// Replaces the listener of an earlier setup, so a rerun does not answer each tap twice.
		tabLayout.removeOnTabSelectedListener(tabSelectedListener);
		tabSelectedListener = new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				final int tabPosition = tab.getPosition();
				final HomePagerAdapter pagerAdapter = (HomePagerAdapter) viewPager.getAdapter();
				if(pagerAdapter == null) return;

				switch (tabPosition) {
					case 0: {
						LearnFragment fragment = (LearnFragment) pagerAdapter.getFragment(tabPosition);
						if (fragment.mScroll != null) {
							fragment.mScroll.smoothScrollTo(0, 0);
						}
						appBarLayout.setExpanded(true);
						break;
					}
					case 1: {
						DiscussFragment fragment = (DiscussFragment) pagerAdapter.getFragment(tabPosition);
						RecyclerView feedRecyclerView = fragment.feedRecyclerView;
						if(feedRecyclerView != null && feedRecyclerView.getLayoutManager() != null)
							((LinearLayoutManager) feedRecyclerView.getLayoutManager()).scrollToPosition(0);
						appBarLayout.setExpanded(true);
						break;
					}
					case 2: {
						ProfileFragment fragment = (ProfileFragment) pagerAdapter.getFragment(tabPosition);
						if(fragment.appBarLayout != null) fragment.appBarLayout.setExpanded(true);
						fragment.refreshProfile();
						break;
					}
					case 3:
						analytics.logEvent("InfinityTab_Click", null);
						openSubscription("home screen", "Infinity tab");
						viewPager.setCurrentItem(2);
						break;
				}
			}

			@SuppressWarnings("ConstantConditions")
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				View tabView = tab.getCustomView();
				if(tabView != null) {
					final TextView tv = tabView.findViewById(R.id.tab);
					if(tv!=null){
						tv.setTextColor(ContextCompat.getColor(HomeActivity.this, R.color.tab_icon_grey));
					}
				}
			}

			@SuppressWarnings("ConstantConditions")
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				View tabView = tab.getCustomView();
				if(tab.getPosition() != 3) {
					if(tabView != null) {
						final TextView tv = tabView.findViewById(R.id.tab);
						if(tv != null) {
							tv.setTypeface(Typeface.createFromAsset(HomeActivity.this.getAssets(), "fonts/Lato-Black.ttf"));
							tv.setTextColor(ContextCompat.getColor(HomeActivity.this, R.color.darkest_blue_new_white));
						}
					}
				} else {
					if(tabView != null)
						tabView.performClick();
				}
			}
		};
		tabLayout.addOnTabSelectedListener(tabSelectedListener);
	}


	/**
	 * Creates a new adapter with fresh learn, discuss and profile fragments, each given the user
	 * id, the current subscribed flag and the optional scrollTo flag, so fragments only see a
	 * changed subscription after a rerun. It swaps the page-change listener, moves to the first
	 * page and applies the learn page's header state directly as well.
	 */
	private void setupViewPager() {
		Bundle b = new Bundle();
		b.putString("data", String.valueOf(sessionManager.getUserId()));
		b.putBoolean("isSubscribed", subscribed);
		if(scrollToLearn) {
			b.putBoolean("scrollTo", true);
		}

		HomePagerAdapter adapter = new HomePagerAdapter(getSupportFragmentManager());
		adapter.addFragment(LearnFragment.getInstance(b), getString(R.string.learn));
		adapter.addFragment(DiscussFragment.newInstance(b), getString(R.string.discuss));
		adapter.addFragment(ProfileFragment.newInstance(b), getString(R.string.profile));

		viewPager.setAdapter(adapter);
		// A limit of 3 with three pages keeps every page's fragment attached while another is
		// shown.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
			@Override
			public void transformPage(View view, float position) {
				// Pages scale by distance from the centre: position 0 gives 1.0, ±0.5 gives 0.75
				// and ±1 gives 0.5; non-finite values leave the scale unchanged.
				float normalizedpos = Math.abs(Math.abs(position) - 1.0f);
				if (!Float.isInfinite(normalizedpos) && !Float.isNaN(normalizedpos)) {
					float scale = normalizedpos / 2 + 0.5f;
					view.setScaleX(scale);
					view.setScaleY(scale);
				}
			}
		});
		// Removing the old listener first keeps rebuilds from stacking listeners.
		viewPager.removeOnPageChangeListener(pageChangeListener);
		pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				//When fragment is loaded
				AppBarLayout.LayoutParams params =
					(AppBarLayout.LayoutParams) toolbarLayout.getLayoutParams();
				// The last page (profile) pins the toolbar; the others let it scroll away and come
				// back as soon as the user scrolls back.
				if (viewPager.getAdapter() != null) {
					if (position == viewPager.getAdapter().getCount() - 1) {
						params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL);
					} else {
						params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
					}
				}
				switch (position) {
					case 0: {
						AppUtils.logScreenView(HomeActivity.this, "Home: Learn");
						// The learn demo waits until the favourite panel has been used twice and
						// the app has launched more than 3 times.
						int favoriteClickCount = appPrefs.getInt("show_favorite_screen1", 0);
						if (favoriteClickCount >= 2 && launchCount > 3) {
							AppUtils.showDemo(HomeActivity.this, demoLearnLayout, "demo_learn_tab");
						}

						// Without a category the title shows the page name instead.
						if(TextUtils.isEmpty(categoryName) || categoryName.equalsIgnoreCase("0")) {
							titleView.setText(R.string.learn);
							lastTitle = getString(R.string.learn);
						}
						// The previous screen name is logged before it is overwritten.
						AppUtils.logLearnTabOpened(HomeActivity.this, currentScreenName);
						currentScreenName = "Learn Tab";
						titleView.setVisibility(View.VISIBLE);
						notificationLayout.setVisibility(View.VISIBLE);
						streakLayout.setVisibility(View.GONE);
						searchImageView.setVisibility(View.VISIBLE);
						break;
					}
					case 1: {
						AppUtils.logScreenView(HomeActivity.this, "Home: Discuss");
						AppUtils.showDemo(HomeActivity.this, demoDiscussLayout, "demo_discuss_tab");

						if(TextUtils.isEmpty(categoryName) || categoryName.equalsIgnoreCase("0")) {
							titleView.setText(R.string.discuss);
							lastTitle = getString(R.string.discuss);
						}
						AppUtils.logDiscussTabOpened(HomeActivity.this, currentScreenName);
						currentScreenName = "Discuss Tab";
						titleView.setVisibility(View.VISIBLE);
						notificationLayout.setVisibility(View.VISIBLE);
						streakLayout.setVisibility(View.VISIBLE);
						searchImageView.setVisibility(View.GONE);
						break;
					}
					case 2: {
						AppUtils.logScreenView(HomeActivity.this, "MyProfile: " + sessionManager.getUserName());
						AppUtils.showDemo(HomeActivity.this, demoProfileLayout, "demo_profile_tab");

						AppUtils.logProfileTabOpened(HomeActivity.this, currentScreenName);
						currentScreenName = "Profile Tab";
						titleView.setVisibility(View.GONE);
						notificationLayout.setVisibility(View.GONE);
						streakLayout.setVisibility(View.VISIBLE);
						searchImageView.setVisibility(View.GONE);
						break;
					}
				}
				// Restarting the blink on each page change resets its 20 s delay.
				startTitleBlink();
			}

			@Override
			public void onPageScrollStateChanged(int state) {}
		};
		viewPager.addOnPageChangeListener(pageChangeListener);
		viewPager.setCurrentItem(0);
		searchImageView.setVisibility(View.VISIBLE);
		streakLayout.setVisibility(View.GONE);
		AppUtils.logLearnTabOpened(HomeActivity.this, "HomeActivity");
		int favoriteClickCount = appPrefs.getInt("show_favorite_screen1", 0);
		if (favoriteClickCount >= 2 && launchCount > 3) {
			AppUtils.showDemo(HomeActivity.this, demoLearnLayout, "demo_learn_tab");
		}

		if(TextUtils.isEmpty(categoryName) || categoryName.equalsIgnoreCase("0")) {
			titleView.setText(R.string.learn);
			lastTitle = getString(R.string.learn);
		}
		startTitleBlink();
	}

	/**
	 * Runs when the group screen returns RESULT_OK for request code 55, so the discuss feed
	 * reloads after a group was opened from the join success dialog.
	 */
	private void refreshDiscussTab() {
		HomePagerAdapter adapter = (HomePagerAdapter) viewPager.getAdapter();
		if(adapter != null) {
			DiscussFragment fragment = (DiscussFragment) adapter.getFragment(1);
			fragment.refreshFeed();
		}
	}

	/**
	 * Styles whichever dialog alertDialog holds; getButton only returns buttons after show(), so
	 * callers call this after showing, and absent buttons are skipped.
	 */
	private void styleDialogButtons() {
		Button cancelButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if(cancelButton != null) {
			cancelButton.setTextColor(ContextCompat.getColor(this, R.color.gray));
			cancelButton.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Lato-Bold.ttf"));
		}
		if(positiveButton != null) {
			positiveButton.setTextColor(ContextCompat.getColor(this, R.color.darkest_blue_new));
			positiveButton.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Lato-Black.ttf"));
		}
	}

	// Apply invite code entered by the user
	private void applyInviteCode(String inviteCode) {
		// The request carries the device's Android id and the stored advertiser id along with the
		// code; instanceId is sent empty.
		final String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		final String gaId = appPrefs.getString("AndroidAdvertiserId", "");
		
		CommonParams commonParams = new CommonParams.Builder()
		.add("token", sessionManager.getToken())
		.add("apiKey", "YOUR_API_KEY")
		.add("couponCode", inviteCode)
		.add("advertisementId", gaId)
		.add("androidId", androidId)
		.add("instanceId", "")
		.build();
		
		RestClient.getNewApiInterface().applyUserSpecificCouponCode(commonParams.getMap()).enqueue(new ResponseResolver<StatusMessage>(this, true, true, "ApplyUserSpecificCouponCode", commonParams.toString()) {
			@Override
			public void success(StatusMessage statusMessage) {
				// Any non-empty message is shown; only status 200 adds the success title and icon,
				// records referral_applied and hides the coupon entry, so a rejected code can be
				// tried again.
				if(!TextUtils.isEmpty(statusMessage.getMessage())) {
					AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this)
					.setTitle(statusMessage.getStatus() == 200 ? getString(R.string.success_) : null)
					.setIcon(statusMessage.getStatus() == 200 ? R.drawable.ic_check_green : 0)
					.setMessage(statusMessage.getMessage())
					.setCancelable(false)
					.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
					alertDialog = builder.create();
					try {
						if(!isFinishing() && !isDestroyed())
							alertDialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(statusMessage.getStatus() == 200) {
					appPrefs.edit().putBoolean("referral_applied", true).apply();
					applyCouponView.setVisibility(View.GONE);
				}
			}

			@Override
			public void failure(APIError error) { }
		});
	}

	/**
	 * Sends the stored install referrer as a coupon code without user input. Unlike
	 * applyInviteCode it stays silent unless the status is 200 with a non-empty message, and only
	 * then records referral_applied, so a rejected referrer is retried the next time the screen is
	 * created.
	 */
	private void applyInstallReferrer(String installReferrer) {
		final String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		final String gaId = appPrefs.getString("AndroidAdvertiserId", "");
		
		CommonParams commonParams = new CommonParams.Builder()
		.add("token", sessionManager.getToken())
		.add("apiKey", "YOUR_API_KEY")
		.add("couponCode", installReferrer)
		.add("advertisementId", gaId)
		.add("androidId", androidId)
		.add("instanceId", "")
		.build();

		RestClient.getNewApiInterface().applyUserSpecificCouponCode(commonParams.getMap()).enqueue(new ResponseResolver<StatusMessage>(this, "ApplyUserSpecificCouponCode", commonParams.toString()) {
			@Override
			public void success(StatusMessage statusMessage) {
				if(statusMessage.getStatus() == 200 && !TextUtils.isEmpty(statusMessage.getMessage())) {
					applyCouponView.setVisibility(View.GONE);
					appPrefs.edit().putBoolean("referral_applied", true).apply();
					alertDialog = new AlertDialog.Builder(HomeActivity.this)
					.setTitle(statusMessage.getStatus() == 200 ? getString(R.string.success_) : null)
					.setIcon(statusMessage.getStatus() == 200 ? R.drawable.ic_check_green : 0)
					.setMessage(statusMessage.getMessage())
					.setCancelable(false)
					.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).create();
					try {
						if(!isFinishing() && !isDestroyed())
							alertDialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void failure(APIError error) { }
		});
	}

	/**
	 * Lets another object take over the back press: onBackPressed asks shouldOpenBackDialog after
	 * the drawer checks and, on true, calls openBackDialog instead of showing an exit sheet or the
	 * exit toast. Only one listener is held; setting another replaces it.
	 */
	public interface BackDialogListener {
		void openBackDialog();
		boolean shouldOpenBackDialog();
	}
	private BackDialogListener backDialogListener;
	public void setBackDialogListener(BackDialogListener listener) {
		this.backDialogListener = listener;
	}

	// alternates the title with the app name every 20 seconds
	private void startTitleBlink() {
		if(titleBlinkRunnable != null) {
			handler.removeCallbacks(titleBlinkRunnable);
		}
		titleBlinkRunnable = new Runnable() {
			@Override
			public void run() {
				// Compares the current text with the app-name string: on a match lastTitle comes
				// back, otherwise the app name is shown; each run posts the next, so the chain
				// continues until onPause or a restart removes it.
				if(titleView.getText().toString().equalsIgnoreCase(getString(R.string.valmerix))) {
					titleView.setText(lastTitle);
				} else {
					titleView.setText(R.string.valmerix);
				}
				startTitleBlink();
			}
		};
		handler.postDelayed(titleBlinkRunnable, 20000);
	}


	/**
	 * Builds the class invite dialog into the shared dialog field. Status 400 turns it into an
	 * error notice with only an OK button; any other status shows the group's joining message with
	 * the group name in bold and a join button. The negative button only closes it, and back or
	 * outside taps cannot cancel it.
	 */
	private void showJoinInviteDialog(
			final ClassInforFromLinkModel classInforFromLinkModel) {
		dialog = new Dialog(HomeActivity.this);
		final DialogJoinInviteBinding inviteBinding = DialogJoinInviteBinding.inflate(getLayoutInflater());
		dialog.setContentView(inviteBinding.getRoot());
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		if(classInforFromLinkModel.getStatus() == 400) {
			dialog.setCancelable(false);
			inviteBinding.ivError.setVisibility(View.VISIBLE);
			inviteBinding.tvNegative.setVisibility(View.INVISIBLE);
			inviteBinding.tvTitle.setText(R.string.snap);
			inviteBinding.tvPositive.setText(getString(com.payu.phonepe.R.string.ok));
			inviteBinding.tvMessage.setText(AppUtils.fromHtml(classInforFromLinkModel.getMessage()));
			inviteBinding.tvPositive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissInviteErrorDialog(v);

				}
			});
		} else {
			dialog.setCancelable(false);
			inviteBinding.tvTitle.setText(R.string.join_group);
			inviteBinding.tvMessage.setText(AppUtils.fromHtml(classInforFromLinkModel.getJoiningMessage() + " \n<font><b> \n" + (classInforFromLinkModel.getName()) + "</b></font>"));
			inviteBinding.tvPositive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					joinClassAndDismiss(classInforFromLinkModel, v);

				}
			});
		}
		inviteBinding.tvNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissInviteDialog(v);
			}
		});

		try {
			if (!isFinishing() && !isDestroyed())
				dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * First step of the invite flow: resolves inviteToken to class info, logs a popup view unless
	 * the status is 400, and passes every response to openDiscussWithClass, so error responses
	 * appear in the same dialog. A failed request shows nothing.
	 */
	private void fetchClassInfoByToken() {
		CommonParams commonParams = new CommonParams.Builder().add("apiKey", "YOUR_API_KEY").add("token", sessionManager.getToken()).add("inviteToken", inviteToken).build();

		RestClient.getNewApiInterface().getClassInfoByToken(commonParams.getMap()).enqueue(new ResponseResolver<ClassInforFromLinkModel>(this, "Class_GetClassInfoByToken", commonParams.toString()) {
			@Override
			public void success(ClassInforFromLinkModel classInforFromLinkModel) {
				if (classInforFromLinkModel.getStatus() != 400) {
					analytics.logEvent("gp_invite_popup_view", null);
				}
				openDiscussWithClass(classInforFromLinkModel);
			}

			@Override
			public void failure(APIError error) { }
		});
	}

	/**
	 * Moves to the discuss page and sets its title directly before showing the invite dialog over
	 * it.
	 */
	private void openDiscussWithClass(ClassInforFromLinkModel classInforFromLinkModel) {
		viewPager.setCurrentItem(1);
		titleView.setText(R.string.discuss);
		lastTitle = getString(R.string.discuss);
		AppUtils.logDiscussTabOpened(HomeActivity.this, currentScreenName);
		currentScreenName = "Discuss Tab";
		showJoinInviteDialog(classInforFromLinkModel);
	}

	/**
	 * Sends the same inviteToken to join; status 400 shows the error dialog with the server's
	 * message, anything else logs success and shows the success dialog.
	 */
	private void joinClass(final ClassInforFromLinkModel classInforFromLinkModel) {
		CommonParams commonParams = new CommonParams.Builder().add("apiKey", "YOUR_API_KEY").add("token", sessionManager.getToken()).add("inviteToken", inviteToken).build();

		RestClient.getNewApiInterface().joinClassGroup(commonParams.getMap()).enqueue(new ResponseResolver<StatusMessage>(this, "Class_JoinClass", commonParams.toString()) {
			@Override
			public void success(StatusMessage joinClassResponse) {

				if (joinClassResponse.getStatus() == 400) {
					showJoinErrorDialog(joinClassResponse.getMessage());
				} else {
					analytics.logEvent("gp_invite_popup_successful", null);
					showJoinSuccessDialog(classInforFromLinkModel, joinClassResponse.getMessage());
				}

			}

			@Override
			public void failure(APIError error) { }
		});
	}

	/**
	 * Builds the level-up dialog: levels above 999 are abbreviated, e.g. 1500 shows 1.5K, 2000
	 * shows 2K and 2500000 shows 2.5M, while 999 stays 999; the jump text is singular only for
	 * exactly one level, e.g. 3 to 5 reads 2 levels. It shows only while the activity is alive,
	 * the daily limit allows and the full-screen banner is hidden.
	 */
	private void showLevelUpDialog(int levelNew, int oldLevel) {
		View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_level_upgraded, null);
		TextView levelView = dialogView.findViewById(R.id.tvNewLevel);
		TextView congratsView = dialogView.findViewById(R.id.tvCongrats);
		TextView continueLevelView = dialogView.findViewById(R.id.tvContinueLevel);
		TextView shareLevelView = dialogView.findViewById(R.id.tvShareLevel);
		TextView thickLevelView = dialogView.findViewById(R.id.tvLevel);
		DecimalFormat decimalFormat = new DecimalFormat("#.#");
		decimalFormat.setDecimalSeparatorAlwaysShown(false);

		if (levelNew > 999 && levelNew <= 999999) {
			levelView.setText(decimalFormat.format(levelNew / 1000D) + "K");
		} else if (levelNew > 999999) {
			levelView.setText(decimalFormat.format(levelNew / 1000000D) + "M");
		} else {
			levelView.setText(String.valueOf(levelNew));
		}
		int levelUpCount = levelNew - oldLevel;
		if (levelUpCount == 1) {
			congratsView.setText("You've jumped up by " + levelUpCount + " level.");
		} else {
			congratsView.setText("You've jumped up by " + levelUpCount + " levels.");
		}
		thickLevelView.setText("Level " + levelNew);
		final AlertDialog levelDialog = new AlertDialog.Builder(this)
		.setView(dialogView)
		.setCancelable(true).create();
		shareLevelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				analytics.logEvent("Act_level_popup_share", null);
				AppUtils.shareApp(HomeActivity.this);
				levelDialog.dismiss();
			}
		});

		continueLevelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				analytics.logEvent("Act_level_popup_continue", null);
				levelDialog.dismiss();
			}
		});

		// level_popup_count counts shows against level_popup_date. While the stored date is less
		// than a day old, two or more shows suppress the popup. A stored date a day or more old
		// resets the count and the date.
		int popupCount = levelPrefs.getInt("level_popup_count", 0);
		boolean showPopup = true;

		// Both dates are cut to the day by formatting and parsing back, so the difference is 0
		// within the same day; with no stored date today is used, which also gives 0.
		DateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		String currentDateString = format.format(cal.getTime());
		String lastPopupDateString = levelPrefs.getString("level_popup_date", currentDateString);

		try {
			Date lastPopupDate = format.parse(lastPopupDateString);
			Date currentDate = format.parse(currentDateString);

			long timeDifference = currentDate.getTime() - lastPopupDate.getTime();

			if(timeDifference >= 24 * 60 * 60 * 1000) {
				popupCount = 0;
				levelPrefs.edit().putString("level_popup_date", currentDateString).commit();
			} else {
				if(timeDifference == 0) {
					levelPrefs.edit().putString("level_popup_date", currentDateString).commit();
				}
				if(popupCount >= 2) {
					showPopup = false;
				}
			}

			if(!isFinishing() && !isDestroyed() && showPopup && rootLayout.getVisibility() == View.GONE) {
				analytics.logEvent("Act_level_popup_view", null);
				levelDialog.show();
				// The count rises only when the dialog is actually shown: on a fresh day the first
				// show stores 1, a second stores 2, and a third request that day is held back.
				levelPrefs.edit().putInt("level_popup_count", popupCount + 1).apply();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancellable success dialog; Open Group starts the group screen with the class id, invite
	 * link and name under request code 55, so a RESULT_OK return refreshes the discuss feed.
	 */
	private void showJoinSuccessDialog(final ClassInforFromLinkModel classInforFromLinkModel, String message) {
		dialog = new Dialog(HomeActivity.this);
		dialog.setCancelable(true);
		DialogJoinSuccessBinding successBinding = DialogJoinSuccessBinding.inflate(getLayoutInflater());
		dialog.setContentView(successBinding.getRoot());
		successBinding.tvGroupName.setText(classInforFromLinkModel.getName());

		successBinding.tvMessage.setText(message);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		successBinding.tvOpenGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(HomeActivity.this, LeaderBoardGroupActivity.class);
				intent.putExtra("classId", classInforFromLinkModel.getClassId());
				intent.putExtra("classInviteLink", classInforFromLinkModel.getInviteLink());
				intent.putExtra("ClassGroupName", classInforFromLinkModel.getName());
				intent.putExtra("is_from_home_to_leaderboard", true);

				startActivityForResult(intent, 55);
			}
		});
		try {
			if (!isFinishing() && !isDestroyed())
				dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Not cancellable by back or outside taps; only OK closes it.
	 */
	private void showJoinErrorDialog(String msg) {
		dialog = new Dialog(HomeActivity.this);
		dialog.setCancelable(false);
		DialogJoinErrorBinding errorBinding = DialogJoinErrorBinding.inflate(getLayoutInflater());
		dialog.setContentView(errorBinding.getRoot());
		errorBinding.tvTitle.setText(R.string.snap);
		errorBinding.tvMessage.setText(msg);
		errorBinding.tvOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		try {
			if (!isFinishing() && !isDestroyed())
				dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up infinity_data in the local list cache and runs InfinityDataTask only when the query
	 * gives no cursor or no rows; the cursor is closed on both paths.
	 */
	private void fetchInfinityData() {
		//get infinity data from database
		Cursor cursor = getContentResolver().query(Uri.withAppendedPath(CoursesContract.ListEntry.CONTENT_URI, "infinity_data"), new String[]{"list_name"}, null, null, null);
		if(cursor != null && cursor.getCount() != 0) {
			cursor.close();
		} else {
			if(cursor != null)
				cursor.close();
			InfinityDataTask infinityDataTask = new InfinityDataTask(this, sessionManager.getToken());
			infinityDataTask.execute();
		}
	}

	/**
	 * Every result goes to the Facebook callback manager first; then request codes 4432 (set
	 * password), 55 (group screen) and 3554 are handled. For 3554 a result code other than OK,
	 * cancelled or 1 shows nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 4432) {
			if(resultCode == RESULT_OK)
				changePasswordView.setText(R.string.change_password);
		} else if(requestCode == 55 && resultCode == RESULT_OK) {
			refreshDiscussTab();
		} else if (requestCode == 3554) {
			switch (resultCode) {
				case RESULT_OK:
					Toast.makeText(this, "App Update Accepted", Toast.LENGTH_SHORT).show();
					break;
				case RESULT_CANCELED:
					Toast.makeText(this, "App Update Cancelled", Toast.LENGTH_SHORT).show();
					break;
				case 1:
					// In-app update failed.
					Toast.makeText(this, "App Update Failed", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}

	/**
	 * Shows the full-screen upsell overlay with the category name in its headline; tapping the
	 * banner opens the payment screen and hides the overlay, while a tap elsewhere on the overlay
	 * or on Later only hides it. While it is visible, showLevelUpDialog holds back the level
	 * popup.
	 */
	private void showFullscreenBanner() {
		rootLayout.setVisibility(View.VISIBLE);
		analytics.logEvent("AfterSplash_Fullscreen_banner_ad_visible", null);
		rootLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rootLayout.setVisibility(View.GONE);
			}
		});

		final TextView mainTextView = findViewById(R.id.tvMainText);
		RelativeLayout fullscreenLayout = findViewById(R.id.rlInfinityBanner);
		// replace swaps the literal word Category in the string resource for the chosen name.
		mainTextView.setText(getString(R.string.all_you_need).replace("Category", categoryName));
		fullscreenLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openSubscription("Home Screen Fullscreen banner", mainTextView.getText().toString().trim());
				rootLayout.setVisibility(View.GONE);
				analytics.logEvent("AfterSplash_Fullscr_banner_ad_click", null);
			}
		});
		TextView laterTextView = findViewById(R.id.tvLater);
		laterTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rootLayout.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Common path to the payment screen: logs the source, then sends catId and catName read fresh
	 * from preferences (default "0"), courseId "0", the source and the ad text that was on screen.
	 */
	private void openSubscription(String adResult, String adText) {
		AppUtils.logSubscriptionClick(this, adResult);
		String catId = appPrefs.getString("catId", "0"),
			   catName = appPrefs.getString("catName", "0");

		Bundle bundle = new Bundle();
		bundle.putString("catId", catId);
		bundle.putString("catName", catName);
		bundle.putString("courseId", "0");
		bundle.putString("source", adResult);
		bundle.putString("ad_text", adText);
		Intent intent = new Intent(this, SubscriptionPaymentActivity.class);
		intent.putExtras(bundle);
		if(ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.REORDER_TASKS) == PackageManager.PERMISSION_GRANTED)
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	/**
	 * Starts the top banner's countdown only while that banner is visible and the user is not
	 * subscribed. Saved seconds become ms minus the time since saving: 3600 s saved 600 s ago
	 * leaves 3,000,000 ms. An empty or unparsable date keeps the saved amount, and elapsed time
	 * beyond it gives 0. The timer runs only for more than 0 and under 172800000 ms (48 hours);
	 * otherwise the timer view is left as it was.
	 */
	private void startOfferTimer() {
		if(infinity2View.getVisibility() != View.VISIBLE || subscribed)
			return;

		long millisInFuture = 0;
		long infinityLong = appPrefs.getLong("infinity_time_long", 0);
		millisInFuture = infinityLong * 1000;
		String infinityDate = appPrefs.getString("infinity_time_date", "");
		if(!TextUtils.isEmpty(infinityDate)) {
			try {
				Date cachedDate = dateFormat.parse(infinityDate);
				long difference = System.currentTimeMillis() - cachedDate.getTime();
				if(difference < millisInFuture)
					millisInFuture = millisInFuture - difference;
				else
					millisInFuture = 0;
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		if(millisInFuture > 0 && millisInFuture < 172800000) {
			timerView.setVisibility(View.VISIBLE);
			analytics.logEvent("LearnTab_top_banner_price_timer_visible", null);
			// Any running timer is cancelled before a new one starts, so two timers do not write
			// to the view.
			if (offerTimer != null) {
				offerTimer.cancel();
			}
			offerTimer =  new CountDownTimer(millisInFuture, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					remainingOfferSeconds = millisUntilFinished/1000;
					// Each tick splits the remaining ms into hours, leftover minutes and leftover
					// seconds: 3,723,000 ms shows 01h 02m 03s.
					String timeLeft = String.format(Locale.ENGLISH, "Offer ends in: %02dh %02dm %02ds", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
							TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
							TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
					timerView.setText(timeLeft);
				}

				@Override
				public void onFinish() {
					timerView.setVisibility(View.GONE);
					remainingOfferSeconds = 0;
				}
			}.start();
		}
	}

	/**
	 * Restores what onPause tore down: the connectivity and expiry receivers, the title blink when
	 * a title exists, and the offer timer, which continues from the time saved on pause. The
	 * profile reminder is rescheduled on every resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		AppUtils.onActivityResume(this);
		scheduleProfileReminder();
		// These stay registered while paused, so drop the earlier registration rather than doubling it.
		localBroadcastManager.unregisterReceiver(contentPurchasedReceiver);
		localBroadcastManager.unregisterReceiver(levelUpdatedReceiver);
		localBroadcastManager.unregisterReceiver(passwordSetReceiver);
		localBroadcastManager.registerReceiver(contentPurchasedReceiver, new IntentFilter("content_purchased"));
		localBroadcastManager.registerReceiver(levelUpdatedReceiver, new IntentFilter("level_updated"));
		localBroadcastManager.registerReceiver(passwordSetReceiver, new IntentFilter("password_set"));
		// The expiry receiver is dropped in onPause, so it is registered again here without a
		// prior unregister.
		localBroadcastManager.registerReceiver(subscriptionExpiredReceiver, new IntentFilter("subscription_expired"));
		IntentFilter intentFilter = new IntentFilter();
		// Up to API 20 the system connectivity action is added too; the network callback that
		// sends the custom action is only registered from API 21.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
			intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		}
		intentFilter.addAction("com.valmerix.CONNECTIVITY_CHANGE");
		registerReceiver(connectivityReceiver, intentFilter);
		if(!TextUtils.isEmpty(lastTitle)) {
			startTitleBlink();
		}
		startOfferTimer();
	}

	@Override
	@SuppressLint("ApplySharedPref")
	protected void onPause() {
		super.onPause();

		if(titleBlinkRunnable != null) {
			handler.removeCallbacks(titleBlinkRunnable);
		}

		try {
			// unregisterReceiver throws for a receiver that is not registered; the catch keeps the
			// pause from failing in that case.
			unregisterReceiver(connectivityReceiver);
			localBroadcastManager.unregisterReceiver(subscriptionExpiredReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(remainingOfferSeconds != 0 && offerTimer != null) {
			Date date = new Date(System.currentTimeMillis());
			String currentDate = dateFormat.format(date);
			appPrefs.edit().putLong("infinity_time_long", remainingOfferSeconds).commit();
			appPrefs.edit().putString("infinity_time_date", currentDate).commit();
			offerTimer.cancel();
		}
	}

	/**
	 * Closes any open dialogs and the exit sheet, stops ActivityTracker, and removes the network
	 * callback and the receivers that stay registered across pauses; super.onDestroy() runs after
	 * this cleanup.
	 */
	@Override
	protected void onDestroy() {
		if(alertDialog != null)
			alertDialog.dismiss();
		if(dialog != null)
			dialog.dismiss();
		ActivityTracker.stop();
		unregisterNetworkCallback();
		localBroadcastManager.unregisterReceiver(profileUpdatedReceiver);
		localBroadcastManager.unregisterReceiver(contentPurchasedReceiver);
		localBroadcastManager.unregisterReceiver(levelUpdatedReceiver);
		localBroadcastManager.unregisterReceiver(passwordSetReceiver);
		// The static title view would keep this screen alive; a newer Home has bound its own.
		if(titleView == findViewById(R.id.tvTitle))
			titleView = null;
		if(exitSheet != null)
			exitSheet.dismiss();
		super.onDestroy();
	}

	// Broadcast connectivity changes through a network callback on API 21+
	private void registerNetworkCallback() {
		// Without ACCESS_NETWORK_STATE, or below API 21, no callback is registered and
		// networkCallback stays null, which unregisterNetworkCallback checks.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				NetworkRequest.Builder builder = new NetworkRequest.Builder();
				networkCallback = new ConnectivityManager.NetworkCallback() {
					@Override
					public void onAvailable(Network network) {
						// The callback fires for each matching network, so several broadcasts can
						// arrive in a row.
						sendBroadcast(buildConnectivityIntent(true));
					}

					@Override
					public void onLost(Network network) {
						sendBroadcast(buildConnectivityIntent(false));
					}
				};
				connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
			}
		}
	}

	/**
	 * The noConnectivity extra holds the value passed in, true from onAvailable and false from
	 * onLost; connectivityReceiver reads true as back online and false as offline.
	 */
	private Intent buildConnectivityIntent(boolean isOnline) {
		Intent connectivityIntent = new Intent();
		connectivityIntent.setAction("com.valmerix.CONNECTIVITY_CHANGE");
		connectivityIntent.putExtra("noConnectivity", isOnline);
		return connectivityIntent;
	}

	/**
	 * Uses the callback saved at registration; does nothing when none was registered.
	 */
	private void unregisterNetworkCallback() {
		if(networkCallback != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				connectivityManager.unregisterNetworkCallback(networkCallback);
			}
		}
	}

	/**
	 * Handles a new intent for this running screen: moves the pager to tab_index (0 when absent)
	 * and, when profile_tab_index is present, selects that sub-page in the profile fragment,
	 * expands its app bar and refreshes it.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		int tabIndex = intent.getIntExtra("tab_index", 0);
		viewPager.setCurrentItem(tabIndex);

		if(intent.hasExtra("profile_tab_index")) {
			HomePagerAdapter pagerAdapter = (HomePagerAdapter) viewPager.getAdapter();
			ProfileFragment fragment2 = (ProfileFragment) pagerAdapter.getFragment(2);
			if(fragment2.viewPager != null)
				fragment2.viewPager.setCurrentItem(intent.getIntExtra("profile_tab_index", 0));
			if(fragment2.appBarLayout != null)
				fragment2.appBarLayout.setExpanded(true);
			fragment2.refreshProfile();
		}
	}

	// Show reminder via alarm to edit profile four days after the first check if it is incomplete
	private void scheduleProfileReminder() {
		if (userData != null && userData.getUserId() > 0) {
			// A profile counts as incomplete when about, city, designation or institution is
			// empty, or the image path contains mdefault or fdefault.
			if (TextUtils.isEmpty(userData.getAbout()) || TextUtils.isEmpty(userData.getCity()) || TextUtils.isEmpty(userData.getDesignation()) || TextUtils.isEmpty(userData.getInstitution()) || userData.getSImage().contains("mdefault") || userData.getSImage().contains("fdefault")) {
				SharedPreferences profileAlarmPreferences = getSharedPreferences("profile_alarm", Context.MODE_PRIVATE);

				// The don't-show-again flag stops scheduling altogether.
				if (profileAlarmPreferences.getBoolean("profile_alarm_dont_show_again", false))
					return;

				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(System.currentTimeMillis());
				String currentDateString = dateFormat.format(cal.getTime());
				String lastAlarmDateString = profileAlarmPreferences.getString("alarm_date", currentDateString);
				// alarm_date keeps the first day the profile was found incomplete: it is written
				// only when nothing was stored, since the default equals now to the second, so
				// later resumes keep scheduling from that first date.
				if(lastAlarmDateString.equalsIgnoreCase(currentDateString)) { // set first alarm on update
					profileAlarmPreferences.edit().putString("alarm_date", currentDateString).apply();
				}
				try {
					Date lastAlarmDate =  dateFormat.parse(lastAlarmDateString);
					final long scheduledTime = lastAlarmDate.getTime();

					PendingIntent contentIntent = PendingIntent.getBroadcast(HomeActivity.this, 0, new Intent(HomeActivity.this, EditProfileReminder.class),0);
					AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					if(alarmManager != null) {
						alarmManager.cancel(contentIntent); //delete if any existing reminder
						// 345600000 ms is 4 days, so a first check on day D schedules the reminder
						// for D plus 4 at the same time; a time already past fires straight away,
						// and the earlier alarm with the same PendingIntent is cancelled first so
						// only one is pending.
						alarmManager.set(AlarmManager.RTC_WAKEUP, scheduledTime + 345600000, contentIntent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				cancelProfileReminder();
			}
		}
	}

	/**
	 * Builds a PendingIntent equal to the scheduled one (same receiver class, request code 0),
	 * which is what AlarmManager.cancel matches on.
	 */
	private void cancelProfileReminder() {
		PendingIntent contentIntent = PendingIntent.getBroadcast(HomeActivity.this, 0, new Intent(HomeActivity.this, EditProfileReminder.class),0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if(alarmManager != null) {
			alarmManager.cancel(contentIntent);
		}
	}

	// Streak reminders for the next two days
	private void scheduleStreakNotifications() {
		try {
			if (TextUtils.isEmpty(categoryName) || categoryName.equalsIgnoreCase("0"))
				return;
			Intent destinationIntent = new Intent(this, StreakDetailsActivity.class);
			AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			// The base is today at 13:00:00.000 even if that has passed, so opening the app at
			// 20:00 still schedules for 13:00 on the next two days.
			cal.set(Calendar.HOUR_OF_DAY, 13);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			Intent notificationIntent = new Intent(HomeActivity.this, MyNotificationPublisher.class);
			notificationIntent.putExtra("intent", destinationIntent);
			notificationIntent.putExtra("title", "Got 10 minutes?");
			notificationIntent.putExtra("text", "Practice for " + categoryName + " today and take your streak forward!");
			// Request codes 473 and 474 keep the two alarms apart; FLAG_UPDATE_CURRENT puts the
			// new text into an existing PendingIntent, and cancelling before setExact means each
			// creation moves both reminders forward instead of adding more.
			PendingIntent contentIntent = PendingIntent.getBroadcast(HomeActivity.this, 473, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			if (alarmMgr != null) {
				alarmMgr.cancel(contentIntent);
				// set alarm to fire after 1 day
				alarmMgr.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + 24 * 60 * 60 * 1000, contentIntent);
			}
			
			notificationIntent = new Intent(HomeActivity.this, MyNotificationPublisher.class);
			notificationIntent.putExtra("intent", destinationIntent);
			notificationIntent.putExtra("title", "Don’t break your learning streak!");
			notificationIntent.putExtra("text", "Continue your preparation for " + categoryName + " today and carry forward your streak");
			contentIntent = PendingIntent.getBroadcast(HomeActivity.this, 474, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			if (alarmMgr != null) {
				alarmMgr.cancel(contentIntent);
				// set alarm to fire after 2 days
				alarmMgr.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + 48 * 60 * 60 * 1000, contentIntent);
			}
		} catch (Exception e) {
		}
	}

	// Group feature notifications, scheduled only once
	private void scheduleGroupNotifications() {
		try {
			// The class_group_notifications_set flag makes this run only while the flag is unset.
			if (!appPrefs.getBoolean("class_group_notifications_set", false)) {
				Intent destinationIntent = new Intent(this, HomeActivity.class);
				AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(System.currentTimeMillis());
				// Four reminders fire at 14:00 on days 1, 3, 5 and 11 after today, each under its
				// own request code so none replaces another; the largest offset, 11 days, is
				// 950,400,000 ms, within int range.
				cal.set(Calendar.HOUR_OF_DAY, 14);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);

				Intent notificationIntent = new Intent(HomeActivity.this, MyNotificationPublisher.class);
				notificationIntent.putExtra("intent", destinationIntent);
				notificationIntent.putExtra("title", "Feature Update: StudyHub Groups");
				notificationIntent.putExtra("text", "Now you can make your personal group of friends on StudyHub. Add your friends now and let the competitions begin!");
				PendingIntent contentIntent = PendingIntent.getBroadcast(HomeActivity.this, 66546, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				if (alarmMgr != null) {
					alarmMgr.cancel(contentIntent);
					// set alarm to fire after 1 day
					alarmMgr.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + 24 * 60 * 60 * 1000, contentIntent);
				}

				notificationIntent = new Intent(HomeActivity.this, MyNotificationPublisher.class);
				notificationIntent.putExtra("intent", destinationIntent);
				notificationIntent.putExtra("title", "StudyHub Groups are here!");
				notificationIntent.putExtra("text", "Learn, Share and Compete at one place. Make your personal group on StudyHub now and learn like never before!");
				contentIntent = PendingIntent.getBroadcast(HomeActivity.this, 33131, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				if (alarmMgr != null) {
					alarmMgr.cancel(contentIntent);
					// set alarm to fire after 3 days
					alarmMgr.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + 3 * 24 * 60 * 60 * 1000, contentIntent);
				}

				notificationIntent = new Intent(HomeActivity.this, MyNotificationPublisher.class);
				notificationIntent.putExtra("intent", destinationIntent);
				notificationIntent.putExtra("title", "Feature Update: StudyHub Groups");
				notificationIntent.putExtra("text", "Now you can make your personal group of friends on StudyHub. Add your friends now and let the competitions begin!");
				contentIntent = PendingIntent.getBroadcast(HomeActivity.this, 66548, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				if (alarmMgr != null) {
					alarmMgr.cancel(contentIntent);
					// set alarm to fire after 5 days
					alarmMgr.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + 5 * 24 * 60 * 60 * 1000, contentIntent);
				}

				notificationIntent = new Intent(HomeActivity.this, MyNotificationPublisher.class);
				notificationIntent.putExtra("intent", destinationIntent);
				notificationIntent.putExtra("title", "StudyHub Groups are here!");
				notificationIntent.putExtra("text", "Learn, Share and Compete at one place. Make your personal group on StudyHub now and learn like never before!");
				contentIntent = PendingIntent.getBroadcast(HomeActivity.this, 66549, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				if (alarmMgr != null) {
					alarmMgr.cancel(contentIntent);
					// set alarm to fire after 11 days
					alarmMgr.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + 11 * 24 * 60 * 60 * 1000, contentIntent);
				}

				// The flag is set only after all four are scheduled; an exception before this line
				// leaves it unset, so the next creation tries again.
				appPrefs.edit().putBoolean("class_group_notifications_set", true).apply();
			}
		} catch (Exception e) {
		}
	}

	// Invite-friends notifications on particular launch counts
	private void scheduleInviteNotifications(long launchCount) {
		// Nothing is scheduled: the notification is sent at once as a broadcast to
		// MyNotificationPublisher, carrying the home intent plus scrollTo and clearTask; any other
		// launch count sends nothing.
		Intent destinationIntent = new Intent(this, HomeActivity.class);
		Intent notificationIntent = new Intent(HomeActivity.this, MyNotificationPublisher.class);
		notificationIntent.putExtra("intent", destinationIntent);
		notificationIntent.putExtra("scrollTo", true);
		notificationIntent.putExtra("clearTask", true);
		if(launchCount == 11 || launchCount == 55) { // Invite 5 friends
			notificationIntent.putExtra("title", "Invite 5 Friends & Get INR 250");
			notificationIntent.putExtra("text", "Share the App with 5 Friends and get INR 250 on StudyHub Infinity!");
			sendBroadcast(notificationIntent);
		} else if(launchCount == 22 || launchCount == 75) { // Invite Friends for exam
			// The exam variant needs a chosen category; with "0" or none it is skipped for that
			// launch.
			String examName = appPrefs.getString("catName", "0");
			if(!TextUtils.isEmpty(examName) && !examName.equalsIgnoreCase("0")) {
				notificationIntent.putExtra("title", "Invite Friends Preparing for " + examName);
				notificationIntent.putExtra("text", "Share the App with 5 Friends and get INR 250 on StudyHub Infinity!");
				sendBroadcast(notificationIntent);
			}
		} else if(launchCount == 33 || launchCount == 95){ // Get friends to follow you
			notificationIntent.putExtra("title", "Get Friends to Follow You");
			notificationIntent.putExtra("text", "Invite your Friends to Study, Compete & Discuss together + Get StudyHub Money for each friend who joins from your invite!");
			sendBroadcast(notificationIntent);
		} else if(launchCount == 46 || launchCount == 105) { // Study together Grow together
			notificationIntent.putExtra("title", "Study Together, Grow Together!");
			notificationIntent.putExtra("text", "Invite your Good Friends to study together with you on StudyHub and make high scores together + Get Bonus StudyHub Money when any of your friend joins!");
			sendBroadcast(notificationIntent);
		}
	}

	/**
	 * Collects a problem description and sends it with rating 1, a device summary (model, maker,
	 * brand, Android release, carrier, network type) and fixed version values. A blank description
	 * sends nothing. Back does not cancel the dialog; its buttons close it.
	 */
	private void showFeedbackDialog() {
		View feedbackView = LayoutInflater.from(this).inflate(R.layout.dialog_answer, null);
		final EditText descriptionView = feedbackView.findViewById(R.id.etUserInput);
		LinearLayout titleLayout = feedbackView.findViewById(R.id.llTitle);
		titleLayout.setVisibility(View.VISIBLE);
		descriptionView.setHint("Please describe your problem");
		alertDialog = new AlertDialog.Builder(this)
		.setTitle("")
		.setView(feedbackView)
		.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int whichButton) {
				if (!descriptionView.getText().toString().trim().isEmpty()) {
					analytics.logEvent("Feedback_Popup_Submit", null);
					TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
							Context.TELEPHONY_SERVICE);
					// The carrier is empty when no telephony service is available.
					String carrier = telephonyManager != null ?
									 telephonyManager.getNetworkOperatorName() : "";
					String mode = AppUtils.getNetworkType(HomeActivity.this);
					String deviceInfo = "Model: " + Build.MODEL + " Manufacturer: " + Build.MANUFACTURER + " Brand: " + Build.BRAND + " App Version: 3.0.9_commerce Android Version: " + Build.VERSION.RELEASE + " CarrierName: " + carrier + " Mode: " + mode;
					CommonParams commonParams = new CommonParams.Builder().add("apiKey", "YOUR_API_KEY").add("token", SessionManager.getInstance(HomeActivity.this).getToken()).add("message", descriptionView.getText().toString().trim()).add("rating", 1).add("deviceInfo", deviceInfo).add("appVersion", 309).build();

					RestClient.getNewApiInterface().sendFeedback(commonParams.getMap()).enqueue(new ResponseResolver<StatusMessage>(HomeActivity.this, true, true, "AddFeedback", commonParams.toString()) {
						@Override
						public void success(StatusMessage response) {
							dialog.dismiss();
						}

						@Override
						public void failure(APIError error) {
							dialog.dismiss();

						}
					});
				}
			}
		}).setNegativeButton(com.payu.phonepe.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		}).setCancelable(false).create();

		try {
			if(!isFinishing() && !isDestroyed()) {
				alertDialog.show();
				styleDialogButtons();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Explains that the feature is only in the main app and, on Switch App, launches it or, when
	 * it cannot be started, opens its store listing; with no handler for that listing a toast
	 * appears.
	 */
	private void switchToMainApp() {
		CommonDialog.getInstance(this)
		.showDialog(null, "This feature is now available only on the main StudyHub app. Please switch to the original StudyHub app to access.", "Switch App", "Cancel", true, new CommonDialog.CommonDialogListener() {
			@Override
			public void onNegativeClick() {}

			@Override
			public void onPositiveClick() {
				try {
					Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.valmerix");
					startActivity(launchIntent);
				} catch (Exception e) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						PackageManager manager = getPackageManager();
						intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.valmerix"));
						if (intent.resolveActivity(manager) != null) {
							startActivity(intent);
						} else {
							Toast.makeText(HomeActivity.this, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
						}
					} catch (Exception e1) { }
				}
			}
		});
	}
}
