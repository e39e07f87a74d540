package com.valmerix.datamodels;

/**
 * A course title suggested while typing a search.
 */
public class CourseSearchResult {
    private String title;

    public String getTitle() {
        return title;
    }
}
