/*
 * Lists the user's enrolled courses and fetches them again from getEnrolledCourses on every
 * resume. onCreateView builds the adapter and the empty-text view, and the server callback started
 * in onResume later updates both. The fetch therefore relies on onCreateView having run first,
 * which the fragment lifecycle ensures. The courses list is shared by the adapter and the tap
 * handler: the adapter draws it, and a tap opens the course at the tapped position. Each
 * successful load replaces the list's contents, stores its size in default preferences and shows
 * the empty text only when no course came back.
 */
package com.valmerix.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valmerix.adapter.CourseListAdapter;
import com.valmerix.commerce.R;
import com.valmerix.datamodels.Course;
import com.valmerix.datamodels.CourseDictionary;
import com.valmerix.retrofit2.APIError;
import com.valmerix.retrofit2.CommonParams;
import com.valmerix.retrofit2.ResponseResolver;
import com.valmerix.retrofit2.RestClient;
import com.valmerix.util.CourseNavigator;
import com.valmerix.util.SessionManager;

import java.util.ArrayList;

/**
 * Home's Learn page: the user's enrolled courses, reloaded each time the page resumes so that a
 * course joined or left elsewhere shows. A tap opens the course.
 */
public class LearnFragment extends Fragment {
    public NestedScrollView mScroll;
    /**
     * The same list object is cleared and refilled in place, so the adapter and the tap lambda
     * keep seeing the current data.
     */
    private final ArrayList<Course> courses = new ArrayList<>();
    private CourseListAdapter adapter;
    private TextView emptyView;

    /** args: "data" (the user id as a String), "isSubscribed", "scrollTo". */
    public static LearnFragment getInstance(Bundle args) {
        LearnFragment fragment = new LearnFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_learn, container, false);
        mScroll = view.findViewById(R.id.mScroll);
        emptyView = view.findViewById(R.id.tvEmpty);
        RecyclerView coursesRecycler = view.findViewById(R.id.rvCourses);
        coursesRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        // The position indexes courses as they stand when tapped, which matches what the adapter
        // last drew after notifyDataSetChanged.
        adapter = new CourseListAdapter(false, courses, (v, position) -> CourseNavigator.openCourse(getActivity(), courses.get(position).getCourseId()));
        coursesRecycler.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // UserId comes from the "data" argument, so the fragment must be made through getInstance;
        // without arguments getArguments() is null and this line throws. ShowCourseProgress is
        // sent as the text "1".
        CommonParams params = new CommonParams.Builder().add("apiKey", "YOUR_API_KEY").add("token", new SessionManager(getContext()).getToken()).add("UserId", getArguments().getString("data")).add("ShowCourseProgress", 1).build();
        // This constructor shows no loader and no toast, so the user sees a failure only through
        // the empty view set below.
        RestClient.getNewApiInterface().getEnrolledCourses(params.getMap()).enqueue(new ResponseResolver<CourseDictionary>(getActivity(), "getEnrolledCourses", params.toString()) {
            @Override
            public void success(CourseDictionary response) {
                // Clearing first keeps repeated resumes from duplicating courses; a null purchased
                // list from the server leaves the list empty.
                courses.clear();
                if (response.getPurchasedCourses() != null)
                    courses.addAll(response.getPurchasedCourses());
                // the course screen offers its leave-course hint from 15 enrolled courses
                PreferenceManager.getDefaultSharedPreferences(emptyView.getContext()).edit().putInt("enrolled_courses_size", courses.size()).apply();
                adapter.notifyDataSetChanged();
                emptyView.setText("You have not joined any course yet");
                // For example, 0 courses make the text VISIBLE and 3 courses make it GONE.
                emptyView.setVisibility(courses.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void failure(APIError error) {
                // On failure the list keeps whatever the last good load showed, and the error
                // text, such as the no-connection message, is shown above it.
                emptyView.setText(error.getMessage());
                emptyView.setVisibility(View.VISIBLE);
            }
        });
    }
}
