package com.valmerix.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

/**
 * Changes the user's exam/class: shows the current one (prefs catName, "0" when none) and Change
 * opens the explorer on its main categories with the leave flag it reads (isFromLeaveActivity),
 * where a new one is picked.
 */
public class LeaveCategoryActivity extends ScreenActivity {
    @Override
    protected CharSequence screenTitle() {
        return "Change your Exam/Class";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String categoryName = PreferenceManager.getDefaultSharedPreferences(this).getString("catName", "0");
        if (!categoryName.equals("0"))
            addText("Current: " + categoryName);
        addButton("Change", v -> {
            startActivity(new Intent(this, JoinNewCourseActivity.class)
                    .putExtra("default_selection", false)
                    .putExtra("isFromLeaveActivity", true));
            finish();
        });
    }
}
