package com.valmerix.datamodels.contentPage;

/**
 * One content page of a course: a document or video (conId set) or a test (conId 0, quizGuid set).
 */
public class ContentPageList {
    private String title;
    /** Test duration in minutes; "518400" means no time limit. */
    private String duration;
    private long conId;
    private String questionCount;
    private String quizGuid;
    private String courseId;
    private String contentType;

    public String getTitle() {
        return title;
    }

    public String getDuration() {
        return duration;
    }

    public long getConId() {
        return conId;
    }

    public String getQuestionCount() {
        return questionCount;
    }

    public String getQuizGuid() {
        return quizGuid;
    }

    public String getCourseId() {
        return courseId;
    }

    public String getContentType() {
        return contentType;
    }
}
