/*
 * A plain data holder for a course. The getters return fields exactly as stored, and only rated,
 * isEnrolled and flag have setters. The constructor fills the listing fields: title, image, id,
 * author name, the three content counts and the student count. The other fields keep Java defaults
 * (null, 0, 0f or false) unless something else fills them.
 */
package com.valmerix.datamodels;

/**
 * A course as the server lists it, with the signed-in user's enrolment and rating.
 */
public class Course {
    private String courseId;
    private String title;
    private String image;
    private String name;
    private String userId;
    private String catId;
    private String catName;
    private boolean owner;
    private boolean courseInInfinity;
    private float rated;
    private int enrolled;
    private int docCount;
    private int vidCount;
    private int quizCount;
    private float avgRating;
    private int usersRated;
    /**
     * Separate from enrolled, which counts students: this says whether the signed-in user is
     * enrolled, and it starts false for a course built by the constructor.
     */
    private boolean isEnrolled;
    private int sortOrder;
    private boolean flag;

    /**
     * The argument order (title, image, courseId, name) differs from the field order, and all
     * three leading arguments are Strings, so swapping them still compiles.
     */
    public Course(String title, String image, String courseId, String name, int docCount, int vidCount, int quizCount, int enrolled) {
        this.title = title;
        this.image = image;
        this.courseId = courseId;
        this.name = name;
        this.docCount = docCount;
        this.vidCount = vidCount;
        this.quizCount = quizCount;
        this.enrolled = enrolled;
    }

    public String getCourseId() {
        return courseId;
    }

    public String getTitle() {
        return title;
    }

    /** Cover image URL. */
    public String getImage() {
        return image;
    }

    /** The author's name. */
    public String getName() {
        return name;
    }

    /** The author's user id. */
    public String getUserId() {
        return userId;
    }

    public String getCatId() {
        return catId;
    }

    public String getCatName() {
        return catName;
    }

    /** True when the signed-in user wrote this course. */
    public boolean isOwner() {
        return owner;
    }

    public boolean isCourseInInfinity() {
        return courseInInfinity;
    }

    /** The signed-in user's rating, 0 when not rated. */
    public float getRated() {
        return rated;
    }

    /**
     * Any float is stored as given; 0 reads as "not rated" per getRated.
     */
    public void setRated(float rated) {
        this.rated = rated;
    }

    /** Number of students enrolled. */
    public int getEnrolled() {
        return enrolled;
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

    public float getAvgRating() {
        return avgRating;
    }

    public int getUsersRated() {
        return usersRated;
    }

    public boolean getIsEnrolled() {
        return isEnrolled;
    }

    public void setIsEnrolled(boolean isEnrolled) {
        this.isEnrolled = isEnrolled;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    /** The picked mark that course lists show. */
    public boolean isFlag() {
        return flag;
    }

    /**
     * Only the flag changes here; the course data is left untouched.
     */
    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
