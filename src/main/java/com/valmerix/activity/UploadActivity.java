package com.valmerix.activity;

/**
 * Uploading content to a course (extras courseId, catId, catName): a plain screen with its title.
 */
public class UploadActivity extends ScreenActivity {
    @Override
    protected CharSequence screenTitle() {
        return "Upload";
    }
}
