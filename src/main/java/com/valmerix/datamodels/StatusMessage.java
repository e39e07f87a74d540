package com.valmerix.datamodels;

/**
 * The server's answer to an action: a status (200 ok) and a message, with the extras some
 * actions add.
 */
public class StatusMessage {
    private int status;
    private String message;
    private String headerText;
    private String url;
    private boolean blocked;
    private String forumId;

    public int getStatus() {
        return status;
    }

    /** May hold HTML. */
    public String getMessage() {
        return message;
    }

    public String getHeaderText() {
        return headerText;
    }

    /** The link built by createWebUrl. */
    public String getUrl() {
        return url;
    }

    /** True when a demand was not raised; the message says why. */
    public boolean isBlocked() {
        return blocked;
    }

    /** The community question a raised demand was posted as. */
    public String getForumId() {
        return forumId;
    }
}
