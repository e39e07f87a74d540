package com.valmerix.activity;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valmerix.datamodels.contentPage.ContentPageList;

import java.util.ArrayList;

/**
 * One content item (a document or a video): its type (extra contentType) and, when the course's
 * list comes with it (docsVideosList JSON and position), the title of the item at that position.
 */
public class ContentPageActivity extends ScreenActivity {
    @Override
    protected CharSequence screenTitle() {
        return "Content";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addText(getIntent().getStringExtra("contentType"));
        String pagesJson = getIntent().getStringExtra("docsVideosList");
        if (pagesJson != null) {
            ArrayList<ContentPageList> pages = new Gson().fromJson(pagesJson, new TypeToken<ArrayList<ContentPageList>>() {}.getType());
            titleView.setText(pages.get(getIntent().getIntExtra("position", 0)).getTitle());
        }
    }
}
