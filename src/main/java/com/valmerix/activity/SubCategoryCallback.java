/*
 * Loads the sub-categories of a main category and chooses between two layouts. If the reply has
 * more than one group, they are shown in an expandable list with every group open, and the
 * activity is marked as being in grouped mode. If the reply has exactly one group, that group's
 * categories fill the flat sub-category grid, and the grouped list is hidden. The
 * inSubCategoryView flag set here is read later by CourseSubCategoryCallback when a choice is
 * made. A failed load offers a retry dialog.
 */
package com.valmerix.activity;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;

import com.valmerix.commondialog.CommonDialog;
import com.valmerix.datamodels.Category;
import com.valmerix.datamodels.SubCategoryDivided;
import com.valmerix.retrofit2.APIError;
import com.valmerix.retrofit2.ResponseResolver;
import com.payu.phonepe.R;

import java.util.ArrayList;

/**
 * The category id is kept for the retry call and for picking the grid's column count.
 */
class SubCategoryCallback extends ResponseResolver<ArrayList<SubCategoryDivided>> {
    final JoinNewCourseActivity activity;
    final String categoryId;

    SubCategoryCallback(JoinNewCourseActivity joinNewCourseActivity, Activity context, boolean showProgress, String apiName, String params, String categoryId) {
        super(context, showProgress, apiName, params);
        this.activity = joinNewCourseActivity;
        this.categoryId = categoryId;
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
                // Retry repeats the load that failed: the sub-categories of this main category.
                activity.loadSubCategoriesForMain(categoryId);
            }
        });
    }

    @Override
    public void success(ArrayList<SubCategoryDivided> dividedList) {
        // An empty reply leaves the screen unchanged and shows no message.
        if (dividedList.size() == 0) {
            return;
        }
        if (dividedList.size() > 1) {
            // DividedCategoryAdapter is an inner class of the activity, so it is created through
            // the activity instance.
            JoinNewCourseActivity.DividedCategoryAdapter dividedCategoryAdapter = activity.new DividedCategoryAdapter(dividedList);
            activity.mainExpandList.setVisibility(View.VISIBLE);
            // This flag tells CourseSubCategoryCallback to hide the grouped list when courses are
            // shown, and to restore it on the final step.
            activity.inSubCategoryView = true;

            // consume group clicks so the groups stay expanded
            activity.mainExpandList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                public boolean onGroupClick(ExpandableListView parent, View v,
                                            int groupPosition, long id) {
                    return true;
                }
            });
            activity.mainExpandList.setAdapter(dividedCategoryAdapter);
            // Every group is expanded after the adapter is attached. The count comes from the
            // adapter, so the loop matches the groups in the reply.
            for (int i = 0; i < dividedCategoryAdapter.getGroupCount(); i++) {
                activity.mainExpandList.expandGroup(i);
            }
            return;
        }

        // With a single group, the grouped list is hidden and grouped mode is cleared before the
        // group's own list is checked.
        activity.mainExpandList.setVisibility(View.GONE);
        activity.inSubCategoryView = false;
        ArrayList<Category> tempList = dividedList.get(0).getSubCategoryList();

        // An empty single group returns after that reset, so the earlier sub-categories and
        // courses stay in their lists.
        if (tempList.size() == 0)
            return;
        // The sub-categories are replaced rather than appended, and courses from the previous
        // category are cleared so none show under the new grid.
        activity.subCategories.clear();
        activity.subCategories.addAll(tempList);
        activity.categoryCourses.clear();
        activity.emptyLayout.setVisibility(View.GONE);
        activity.exploreCourseAdapter.notifyDataSetChanged();

        GridLayoutManager layoutManager;
        // Category "2" gets 3 columns and any other id gets 2.
        int columnCount = categoryId.equalsIgnoreCase("2") ? 3 : 2;
        layoutManager = new GridLayoutManager(activity, columnCount);


        activity.subCategoryRecycler.setLayoutManager(layoutManager);
        activity.subCategoryRecycler.setItemAnimator(new DefaultItemAnimator());
        // A selection of -1 means nothing is highlighted. CourseSubCategoryCallback later turns
        // this grid into a horizontal strip and highlights the chosen entry.
        activity.subCategoryAdapter.setSelectedPosition(-1);
        activity.subCategoryAdapter.notifyDataSetChanged();
    }
}
