/*
 * Drives the launch flow under Robolectric against the test backend. Each test starts
 * SplashActivity with a launcher intent, checks which screen it asked to start, then builds that
 * screen from the recorded intent. It works the screen through its shown texts and hints rather
 * than view ids, so renaming a label or hint breaks these tests. Server answers arrive on the main
 * looper, so stored results are awaited.
 */
package com.valmerix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valmerix.AppTest;
import com.valmerix.datamodels.UserData;
import com.valmerix.retrofit2.CommonParams;
import com.valmerix.retrofit2.RestClient;
import com.valmerix.util.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTest {

    /** A logged-out launch goes to LoginActivity; sign-up goes on to the explorer, which creates the account and stays for picking courses. */
    @Test
    public void newUserSignsUpFromTheLauncherAndPicksCourses() throws Exception {
        // Robolectric records started intents instead of launching them, so next() reads the one
        // Splash started and start() builds the login screen from it.
        LoginActivity login = start(LoginActivity.class, next(start(SplashActivity.class, launcher()), LoginActivity.class));
        type(login, "Email", "neha@example.com");
        type(login, "Password", "neha1234");
        type(login, "First name", "Neha");
        type(login, "Last name", "Kapoor");
        view(login, "Female").performClick();
        view(login, "Sign up").performClick();
        // The sign-up result is stored only after the server answers, so the token check goes
        // through await, which idles the main looper until it holds.
        JoinNewCourseActivity explorer = start(JoinNewCourseActivity.class, next(login, JoinNewCourseActivity.class));
        await(() -> !TextUtils.isEmpty(new SessionManager(context).getToken()));
        assertEquals("neha@example.com", new SessionManager(context).getUserData().getEmail());
        assertFalse(explorer.isFinishing());
        // A fresh login through the API proves the server holds the new account, with first and
        // last name joined by one space.
        UserData created = RestClient.getNewApiInterface().login(new CommonParams.Builder().add("apiKey", "YOUR_API_KEY")
                .add("Email", "neha@example.com").add("Password", "neha1234").build().getMap()).execute().body();
        assertEquals("Neha Kapoor", created.getName());
    }

    /** A stored user goes from the launcher straight to Home. */
    @Test
    public void storedUserGoesFromTheLauncherToHome() throws Exception {
        // The session stored before Splash starts is what sends it to Home instead of Login.
        loginAsha();
        HomeActivity home = start(HomeActivity.class, next(start(SplashActivity.class, launcher()), HomeActivity.class));
        assertNotNull(view(home, "Learn"));
    }

    /** Logging in with a seeded account stores the user and goes on to Home. */
    @Test
    public void loginWithASeededAccountStoresTheUser() throws Exception {
        Intent toLogin = next(start(SplashActivity.class, launcher()), LoginActivity.class);
        LoginActivity login = start(LoginActivity.class, toLogin);
        type(login, "Email", "rahul@example.com");
        type(login, "Password", "rahul1234");
        view(login, "Log in").performClick();
        await(() -> !TextUtils.isEmpty(new SessionManager(context).getToken()));
        assertEquals("Rahul Mehta", new SessionManager(context).getUserName());
        // A second login screen built from the same intent, now with a stored user, must forward
        // straight to Home.
        next(start(LoginActivity.class, toLogin), HomeActivity.class);
    }

    private Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, SplashActivity.class);
    }

    /**
     * getNextStartedActivity consumes the intent it returns, so each recorded start can be read
     * only once.
     */
    private static Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * The hint is found through view(); a matching view that is not an EditText throws
     * ClassCastException.
     */
    private static void type(Activity screen, String hint, String text) {
        ((EditText) view(screen, hint)).setText(text);
    }

    /** The shown view whose text or hint is the given one. */
    private static View view(Activity screen, String text) {
        View found = find(screen.getWindow().getDecorView(), text);
        assertNotNull(text, found);
        return found;
    }

    /**
     * Searches depth first and returns the first match; a view that is not VISIBLE hides its whole
     * subtree.
     */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        // A TextView matches by its text, and an EditText also matches by its hint.
        if (view instanceof TextView && (text.contentEquals(((TextView) view).getText())
                || (view instanceof EditText && text.contentEquals(String.valueOf(((EditText) view).getHint())))))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
