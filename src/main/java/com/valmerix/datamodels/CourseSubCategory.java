/*
 * A read-only record of one entry below a category. Its getters do not say which kind of entry it
 * is; a caller tells the kinds apart by which of courseId, id or status is set.
 */
package com.valmerix.datamodels;

/**
 * One item below a category: a course (courseId set), a child category (id set), or status 200
 * when there is no deeper level.
 */
public class CourseSubCategory {
    /**
     * A String field that was never filled reads as null and a count reads as 0, so a
     * child-category or status entry reports zero documents, videos and quizzes.
     */
    private String courseId;
    private String id;
    private int status;
    private String title;
    private String image;
    private String name;
    private int docCount;
    private int vidCount;
    private int quizCount;
    private int enrolled;
    private String categoryTitle;
    private int orderBy;

    public String getCourseId() {
        return courseId;
    }

    public String getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public int getDocCount() {
        return docCount;
    }

    public int getVidCount() {
        return vidCount;
    }

    public int getQuizCount() {
        return quizCount;
    }

    public int getEnrolled() {
        return enrolled;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

    public int getOrderBy() {
        return orderBy;
    }
}
