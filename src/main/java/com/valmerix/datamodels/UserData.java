package com.valmerix.datamodels;

/**
 * The signed-in user as the server sends it (sign-up and login answers), kept by SessionManager.
 */
public class UserData {
    private int userId;
    private int levelNew;
    private String name;
    private String email;
    private String token;
    private boolean subscribed;
    private boolean passwordSet;
    private String about;
    private String city;
    private String designation;
    private String institution;
    private String sImage;
    private boolean showCourses;
    private String infinityEndDate;

    public int getUserId() {
        return userId;
    }

    public int getLevelNew() {
        return levelNew;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    /** The login token sent as `token` with every server call. */
    public String getToken() {
        return token;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public boolean isPasswordSet() {
        return passwordSet;
    }

    public void setPasswordSet(boolean passwordSet) {
        this.passwordSet = passwordSet;
    }

    public String getAbout() {
        return about;
    }

    public String getCity() {
        return city;
    }

    public String getDesignation() {
        return designation;
    }

    public String getInstitution() {
        return institution;
    }

    /** Profile image path; "mdefault" or "fdefault" in it marks the default picture. */
    public String getSImage() {
        return sImage;
    }

    /** True once the user has courses: sign-up then goes straight home; false keeps a new user picking. */
    public boolean isShowCourses() {
        return showCourses;
    }

    /** A subscriber's subscription end date ("MMM dd, yyyy", e.g. "Jan 05, 2027"); null without a subscription. */
    public String getInfinityEndDate() {
        return infinityEndDate;
    }
}
