/*
 * Tests how ResponseResolver hands real Retrofit responses to success or failure, calling a
 * backend started on a free loopback port for each test. The base URL reaches RestClient through
 * the valmerix.api.url system property, which is set before each test and cleared after it. Each
 * test enqueues a call with a Recorder, which keeps what success or failure received, then runs
 * the main looper until an answer arrives. Assertions then check the body or the APIError fields,
 * the loading dialog and toasts.
 */
package com.valmerix.retrofit2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.valmerix.commerce.R;
import com.valmerix.customViews.LoadingDialog;
import com.valmerix.datamodels.Category;
import com.valmerix.datamodels.CourseDictionary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;

import backend.BackendServer;

/**
 * ResponseResolver over real calls to the backend stand-in on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class ResponseResolverTest {
    private BackendServer backend;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick any free port.
        backend = BackendServer.start(0);
        System.setProperty("valmerix.api.url", "http://127.0.0.1:" + backend.port() + "/");
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // An AppCompatActivity needs an AppCompat theme before it is created, so the theme is set
        // before setup().
        controller.get().setTheme(R.style.AppTheme);
        activity = controller.setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
        System.clearProperty("valmerix.api.url");
    }

    @Test
    public void bodyReachesSuccessWhileTheLoaderShows() throws Exception {
        CommonParams params = new CommonParams.Builder().add("apiKey", "YOUR_API_KEY").add("token", "").build();
        // showLoader true shows the loading dialog from construction, which the next line checks.
        Recorder<ArrayList<Category>> recorder = new Recorder<>(activity, true, true);
        assertTrue(LoadingDialog.isShowing());
        RestClient.getNewApiInterface().getMainCategories(params.getMap()).enqueue(recorder);
        recorder.await();

        assertFalse(LoadingDialog.isShowing());
        assertNull(recorder.error);
        assertFalse(recorder.body.isEmpty());
    }

    @Test
    public void errorAnswerReachesFailureWithTheServersStatusAndMessage() throws Exception {
        CommonParams params = new CommonParams.Builder().add("apiKey", "YOUR_API_KEY").add("token", "no-such-token")
                .add("UserId", 7).add("ShowCourseProgress", 1).build();
        Recorder<CourseDictionary> recorder = new Recorder<>(activity, false, true);
        RestClient.getNewApiInterface(15).getEnrolledCourses(params.getMap()).enqueue(recorder);
        recorder.await();

        assertEquals(401, recorder.error.getStatusCode());
        assertEquals("Your session has expired. Please log in again.", recorder.error.getMessage());
        assertFalse(recorder.error.isNoInternet());
        assertEquals(recorder.error.getMessage(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedConnectionReachesFailureAsNoInternet() throws Exception {
        int closedPort;
        // The socket closes at once, leaving a port nobody listens on, so the call is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("valmerix.api.url", "http://127.0.0.1:" + closedPort + "/");
        CommonParams params = new CommonParams.Builder().add("apiKey", "YOUR_API_KEY").build();
        Recorder<ArrayList<Category>> recorder = new Recorder<>(activity, false, false);
        RestClient.getNewApiInterface().getMainCategories(params.getMap()).enqueue(recorder);
        recorder.await();

        assertTrue(recorder.error.isNoInternet());
    }

    /** Keeps what the resolver was given. */
    private static class Recorder<T> extends ResponseResolver<T> {
        T body;
        APIError error;
        boolean answered;

        /**
         * The trailing "Test" and "" are passed through to ResponseResolver unchanged.
         */
        Recorder(Activity activity, boolean showLoader, boolean showError) {
            super(activity, showLoader, showError, "Test", "");
        }

        @Override
        public void success(T body) {
            this.body = body;
            answered = true;
        }

        @Override
        public void failure(APIError error) {
            this.error = error;
            answered = true;
        }

        /** Runs the main looper, where answers are delivered, until one came (10 s at most). */
        void await() throws InterruptedException {
            // Gives the answer at most 10000 ms of real time; each 20 ms sleep lets the network
            // thread post its result, and the final assert fails if none came.
            long deadline = System.currentTimeMillis() + 10000;
            while (!answered && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertTrue(answered);
        }
    }
}
