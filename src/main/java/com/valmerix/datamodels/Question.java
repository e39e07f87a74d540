package com.valmerix.datamodels;

import java.util.List;

/**
 * A test question with its answer key, marks and the user's answer. State: 9 unanswered, 99
 * answered, 999 marked and answered, 9999 marked, 99999 not opened, 5 correct, 55 wrong.
 */
public class Question {
    private String id;
    /** The question text (HTML). */
    private String question;
    /** Option texts of a choice question; the first is answered "A", the second "B"... */
    private List<String> options;
    /** 1-2 choice (an option letter), 3-5 typed answer. */
    private int answerType;
    private String answer;
    /** The answer saved on the server, "N" when skipped. */
    private String userAnswer;
    private String marks;
    private String negative;
    private String section;
    private String answerString = "";
    private int state = 99999;
    private double score;

    public String getId() {
        return id;
    }

    public String getQuestion() {
        return question;
    }

    public List<String> getOptions() {
        return options;
    }

    public int getAnswerType() {
        return answerType;
    }

    public String getAnswer() {
        return answer;
    }

    public String getUserAnswer() {
        return userAnswer;
    }

    public String getMarks() {
        return marks;
    }

    public String getNegative() {
        return negative;
    }

    /** Empty when the test has no sections. */
    public String getSection() {
        return section;
    }

    /** The user's current answer, "" when none. */
    public String getAnswerString() {
        return answerString;
    }

    /** Sets the picked option(s) of a choice question (types 1-2). */
    public void markAnswer(String options) {
        answerString = options;
    }

    /** Sets the typed answer (types 3-5), without surrounding blanks. */
    public void editTextAnswer(String text) {
        answerString = text.trim();
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }
}
