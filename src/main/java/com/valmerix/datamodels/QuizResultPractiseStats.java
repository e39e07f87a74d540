package com.valmerix.datamodels;

/**
 * Where a practice score stands among the stored attempts of the quiz.
 */
public class QuizResultPractiseStats {
    private int rank;
    private int totalAttempt;
    private String percentile;

    public int getRank() {
        return rank;
    }

    public int getTotalAttempt() {
        return totalAttempt;
    }

    public String getPercentile() {
        return percentile;
    }
}
