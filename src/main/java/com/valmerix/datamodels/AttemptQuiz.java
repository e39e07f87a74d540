package com.valmerix.datamodels;

import java.util.List;

/**
 * A test to take: its questions (`questions` for a quiz, `ques` for dynamic and topic tests),
 * the time left and the attempt limit.
 */
public class AttemptQuiz {
    private int id;
    private String title;
    private List<Question> questions;
    private List<Question> ques;
    /** Seconds left in a timed test. */
    private double remainingSeconds;
    private String isUseCalculator;
    private int attemptLimit;
    private String attemptMessage;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<Question> getQuestions() {
        return questions;
    }

    public List<Question> getQues() {
        return ques;
    }

    public double getRemainingSeconds() {
        return remainingSeconds;
    }

    /** "1" when the calculator is on. */
    public String getIsUseCalculator() {
        return isUseCalculator;
    }

    public int getAttemptLimit() {
        return attemptLimit;
    }

    public String getAttemptMessage() {
        return attemptMessage;
    }
}
