package com.valmerix.datamodels;

/**
 * A course category (main category, sub-category or child category).
 */
public class Category {
    private String id;
    private String title;
    private int orderBy;

    public Category(String id, String title, int orderBy) {
        this.id = id;
        this.title = title;
        this.orderBy = orderBy;
    }

    /** "-1" marks the back-to-grid entry. */
    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getOrderBy() {
        return orderBy;
    }
}
