package com.valmerix.datamodels;

/**
 * The class group that an invite token names (status 400 with a message when the token is bad).
 */
public class ClassInforFromLinkModel {
    private int status;
    private String message;
    private String joiningMessage;
    private String name;
    private String classId;
    private String inviteLink;

    public int getStatus() {
        return status;
    }

    /** HTML. */
    public String getMessage() {
        return message;
    }

    public String getJoiningMessage() {
        return joiningMessage;
    }

    public String getName() {
        return name;
    }

    public String getClassId() {
        return classId;
    }

    public String getInviteLink() {
        return inviteLink;
    }
}
