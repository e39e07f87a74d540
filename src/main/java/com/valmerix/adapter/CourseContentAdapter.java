package com.valmerix.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.valmerix.activity.ContentPageActivity;
import com.valmerix.commerce.R;
import com.valmerix.datamodels.CourseContentList;
import com.valmerix.util.CourseNavigator;

import java.util.ArrayList;

/**
 * The contents of a course, one row each with its title and type. A tap opens the item with the
 * whole list (JSON, read as ContentPageList) and its position, so the next screen can go on
 * through the course: a test (conId 0) in TestActivity, any other item in ContentPageActivity.
 */
public class CourseContentAdapter extends RecyclerView.Adapter<CourseContentAdapter.ContentViewHolder> {
    private final Context context;
    private final ArrayList<CourseContentList> contents;
    private final String courseId, courseTitle, source;

    /** mainCourseId (the same id at the caller), catId and catName are taken as the course screen passes them; nothing shown depends on them. */
    public CourseContentAdapter(Context context, ArrayList<CourseContentList> contents, String courseId, String mainCourseId, String catId, String catName, String courseTitle, String source) {
        this.context = context;
        this.contents = contents;
        this.courseId = courseId;
        this.courseTitle = courseTitle;
        this.source = source;
    }

    @Override
    public ContentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ContentViewHolder(LayoutInflater.from(context).inflate(R.layout.row_course_content, parent, false));
    }

    @Override
    public void onBindViewHolder(final ContentViewHolder holder, int position) {
        CourseContentList content = contents.get(position);
        holder.titleView.setText(content.getTitle());
        holder.typeView.setText(content.getContentType());
        holder.itemView.setOnClickListener(v -> openContent(holder.getAdapterPosition()));
    }

    private void openContent(int position) {
        CourseContentList content = contents.get(position);
        String contentsJson = new Gson().toJson(contents);
        if (content.getConId() == 0) {
            CourseNavigator.openTest(context, content.getQuizGuid(), "", courseId, contentsJson, position);
            return;
        }
        Bundle data = new Bundle();
        data.putLong("conId", content.getConId());
        data.putString("contentType", content.getContentType());
        data.putString("click_src", source);
        data.putString("click_src_name", courseTitle);
        data.putString("docsVideosList", contentsJson);
        data.putInt("position", position);
        context.startActivity(new Intent(context, ContentPageActivity.class).putExtras(data));
    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    public static class ContentViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView, typeView;

        ContentViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tvTitle);
            typeView = itemView.findViewById(R.id.tvType);
        }
    }
}
