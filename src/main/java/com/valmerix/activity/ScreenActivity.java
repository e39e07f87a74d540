package com.valmerix.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valmerix.adapter.CourseListAdapter;
import com.valmerix.datamodels.Course;
import com.valmerix.util.CourseNavigator;
import com.valmerix.util.DimensUtils;

import java.util.ArrayList;

/**
 * A plain screen built in code: its title on top (the app theme has no action bar) and below it
 * the views a subclass adds with the add methods.
 */
public abstract class ScreenActivity extends BaseActivity {
    protected LinearLayout screen;
    protected TextView titleView;

    /** The text of the title, read in onCreate (the intent's extras are available). */
    protected abstract CharSequence screenTitle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        int padding = DimensUtils.dpToPx(this, 16);
        screen.setPadding(padding, padding, padding, padding);
        setContentView(screen);
        titleView = addText(screenTitle());
        titleView.setTextSize(20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
    }

    protected TextView addText(CharSequence text) {
        TextView textView = new TextView(this);
        textView.setText(text);
        screen.addView(textView);
        return textView;
    }

    protected EditText addInput(String hint, int inputType) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setInputType(inputType);
        screen.addView(input);
        return input;
    }

    protected void addButton(String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(listener);
        screen.addView(button);
    }

    /** Lists the courses, or says there are none; a tap opens the course, then onCourseOpened. */
    protected void showCourses(ArrayList<Course> courses) {
        if (courses.isEmpty()) {
            addText("No courses found");
            return;
        }
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new CourseListAdapter(false, courses, (view, position) -> {
            CourseNavigator.openCourse(this, courses.get(position).getCourseId());
            onCourseOpened();
        }));
        screen.addView(list);
    }

    /** Called after a listed course was opened; nothing more by default. */
    protected void onCourseOpened() {
    }
}
