/*
 * One element of the getDividedSubCategoriesList answer: a heading and its categories, filled by
 * Gson; either field is null if absent.
 */
package com.valmerix.datamodels;

import java.util.ArrayList;

/**
 * One headed group of sub-categories.
 */
public class SubCategoryDivided {
    private String catTitleHeading;
    private ArrayList<Category> subCategoryList;

    public String getCatTitleHeading() {
        return catTitleHeading;
    }

    public ArrayList<Category> getSubCategoryList() {
        return subCategoryList;
    }
}
