package com.valmerix.datamodels;

import com.valmerix.datamodels.contentPage.ContentPageList;

/**
 * One item of a course's content list: a content page (document, video or test) with its place
 * in the course.
 */
public class CourseContentList extends ContentPageList {
    private int sortOrder;

    public int getSortOrder() {
        return sortOrder;
    }
}
