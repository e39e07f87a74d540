/*
 * Handles the reply to a request made when an item is chosen at a given position in the
 * sub-category or child-category list. Only the first element of the reply is inspected to decide
 * what the whole list holds. If it has a course id, the list is shown as courses. If it has an id,
 * the list is shown as the next level of child categories. If its status is 200, there is no
 * further level and the course category is opened. In the first two cases, the chosen position is
 * scrolled to and highlighted in whichever category list is populated. Every branch works by
 * changing lists, adapters and views that belong to the activity.
 */
package com.valmerix.activity;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.valmerix.commondialog.CommonDialog;
import com.valmerix.customViews.LoadingDialog;
import com.valmerix.datamodels.Category;
import com.valmerix.datamodels.Course;
import com.valmerix.datamodels.CourseSubCategory;
import com.valmerix.retrofit2.APIError;
import com.valmerix.retrofit2.ResponseResolver;
import com.payu.phonepe.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * position is the index of the chosen item; it is used to scroll to and highlight that item. The
 * id and name are kept for the retry call and for opening the category.
 */
class CourseSubCategoryCallback extends ResponseResolver<ArrayList<CourseSubCategory>> {
    final JoinNewCourseActivity activity;
    final String categoryId;
    final String categoryName;
    final int position;

    CourseSubCategoryCallback(JoinNewCourseActivity joinNewCourseActivity, Activity context, boolean showProgress, String apiName, String params, int position, String categoryId, String categoryName) {
        super(context, showProgress, apiName, params);
        this.activity = joinNewCourseActivity;
        this.position = position;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
    }

    @Override
    public void failure(APIError error) {
        CommonDialog dialog = CommonDialog.getInstance(activity);
        String retryText = activity.getString(R.string.retry);
        String cancelText = activity.getString(R.string.cancel);
        dialog.showDialog("Error", error.getMessage(), retryText, cancelText, false, new CommonDialog.CommonDialogListener() {
            @Override
            public void onNegativeClick() {
            }

            @Override
            public void onPositiveClick() {
                // Retry repeats the load that failed: this category at its position.
                activity.loadSubCategoriesOrCourses(categoryId, categoryName, position);
            }
        });
    }

    @Override
    public void success(ArrayList<CourseSubCategory> list) {
        // An empty reply only shows a toast and leaves every list and view as it was.
        if (list.size() == 0) {
            Toast.makeText(activity, com.valmerix.commerce.R.string.something_went_wrong, Toast.LENGTH_LONG).show();
        } else if (!TextUtils.isEmpty(list.get(0).getCourseId())) {
            activity.mainScroll.setVisibility(View.VISIBLE);
            // inSubCategoryView is set by SubCategoryCallback when the main category came back in
            // several groups; the grouped list is hidden here so the courses in the scroll view
            // can be seen.
            if (activity.inSubCategoryView) {
                activity.mainExpandList.setVisibility(View.GONE);
            }
            // The child-category grid is checked first. The horizontal sub-category row gets the
            // highlight only when there are no child categories.
            if (activity.childCategories.size() != 0) {
                GridLayoutManager layoutManager = new GridLayoutManager(activity, 2);
                activity.childCategoryRecycler.setLayoutManager(layoutManager);
                activity.childCategoryRecycler.scrollToPosition(position);
                activity.childCategoryAdapter.setSelectedPosition(position);
                activity.childCategoryAdapter.notifyDataSetChanged();
            } else if (activity.subCategories.size() != 0) {
                // The sub-category row is switched to a single horizontal strip, so the chosen
                // entry can be scrolled into view while the courses appear below it.
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
                linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                activity.subCategoryRecycler.setLayoutManager(linearLayoutManager);
                activity.subCategoryRecycler.scrollToPosition(position);
                activity.subCategoryAdapter.setSelectedPosition(position);
                activity.subCategoryAdapter.notifyDataSetChanged();
                // defaultSelection only chooses which heading text is shown above the courses.
                if (activity.defaultSelection) {
                    activity.headingText.setText("Choose upto 10 courses to begin");
                } else {
                    activity.headingText.setText("Choose your course");
                }
            }
            activity.emptyLayout.setVisibility(View.GONE);
            activity.categoryCourses.clear();
            // Each item is copied into a new Course with its title, image, course id, name,
            // document, video and quiz counts and enrolled value, replacing the earlier courses.
            Iterator<CourseSubCategory> it = list.iterator();
            while (it.hasNext()) {
                CourseSubCategory item = it.next();
                activity.categoryCourses.add(new Course(item.getTitle(), item.getImage(), item.getCourseId(), item.getName(), item.getDocCount(), item.getVidCount(), item.getQuizCount(), item.getEnrolled()));
            }
            activity.exploreCourseAdapter.notifyDataSetChanged();
            // Scrolls back to the top so the new course list is visible from its start.
            activity.mainScroll.scrollTo(0, 0);
        } else if (!TextUtils.isEmpty(list.get(0).getId())) {
            activity.mainScroll.setVisibility(View.VISIBLE);
            if (activity.inSubCategoryView) {
                activity.mainExpandList.setVisibility(View.GONE);
            }
            if (activity.childCategories.size() != 0) {
                GridLayoutManager layoutManager = new GridLayoutManager(activity, 2);
                activity.childCategoryRecycler.setLayoutManager(layoutManager);
                activity.childCategoryRecycler.scrollToPosition(position);
                activity.childCategoryAdapter.setSelectedPosition(position);
                activity.childCategoryAdapter.notifyDataSetChanged();
            } else if (activity.subCategories.size() != 0) {
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
                linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                activity.subCategoryRecycler.setLayoutManager(linearLayoutManager);
                activity.subCategoryRecycler.scrollToPosition(position);
                activity.subCategoryAdapter.setSelectedPosition(position);
                activity.subCategoryAdapter.notifyDataSetChanged();
                activity.headingText.setText(com.valmerix.commerce.R.string.select_a_sub_category);
            }
            // The child categories are rebuilt from each item's id, category title and order
            // value.
            activity.childCategories.clear();
            for (CourseSubCategory item : list) {
                activity.childCategories.add(new Category(item.getId(), item.getCategoryTitle(), item.getOrderBy()));
            }
            // Courses from a deeper selection made earlier are cleared, so only the new child grid
            // remains.
            activity.categoryCourses.clear();
            activity.emptyLayout.setVisibility(View.GONE);
            activity.exploreCourseAdapter.notifyDataSetChanged();
            // The selection is set to -1, which clears any highlight, including one set above. The
            // freshly loaded level therefore starts with nothing selected.
            activity.childCategoryAdapter.setSelectedPosition(-1);
            activity.childCategoryAdapter.notifyDataSetChanged();
            // The child grid is always given a two-column layout here, even if it was empty before
            // this reply.
            GridLayoutManager layoutManager = new GridLayoutManager(activity, 2);
            activity.childCategoryRecycler.setLayoutManager(layoutManager);
            activity.childCategoryRecycler.setItemAnimator(new DefaultItemAnimator());
        } else if (list.get(0).getStatus() == 200) {
            // Only in grouped mode, and only when no child grid is showing: the sub-category row
            // is cleared and the grouped main list is shown again.
            if (activity.inSubCategoryView && activity.childCategories.size() == 0) {
                activity.subCategories.clear();
                activity.subCategoryAdapter.setSelectedPosition(-1);
                activity.subCategoryAdapter.notifyDataSetChanged();
                activity.mainExpandList.setVisibility(View.VISIBLE);
            }
            // With a session token present, the category opens at once. Without one, a loading
            // dialog is shown and the open is posted on mainHandler 2000 ms later, using this
            // callback's own id and name.
            if (!TextUtils.isEmpty(activity.userSession.getToken())) {
                activity.openCourseCategory(categoryId, categoryName);
            } else {
                LoadingDialog.show(activity, "Setting things up...");
                activity.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.openCourseCategory(CourseSubCategoryCallback.this.categoryId, CourseSubCategoryCallback.this.categoryName);
                    }
                }, 2000);
            }
            // This event is logged when the open starts or is scheduled, not when the delayed open
            // actually runs.
            activity.analytics.logEvent("ChooseCatLast_view", null);
        }
    }

}
