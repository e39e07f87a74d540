/*
 * A read-only holder of a suggestion's content id, title and type, with no setters.
 */
package com.valmerix.datamodels;

/**
 * A content search suggestion.
 */
public class Content {
    private long conId;
    private String title;
    private String type;

    public long getConId() {
        return conId;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }
}
