package com.valmerix.datamodels;

/**
 * The user's level and the counts it rests on.
 */
public class LevelDetails {
    private Level newLevel;
    private int conRead;
    private int testAttempted;
    private int totalCorrectQuestions;

    /** Null when the server sends no level. */
    public Level getNewLevel() {
        return newLevel;
    }

    public int getConRead() {
        return conRead;
    }

    public int getTestAttempted() {
        return testAttempted;
    }

    public int getTotalCorrectQuestions() {
        return totalCorrectQuestions;
    }

    /** A level number. */
    public static class Level {
        private int level;

        public int getLevel() {
            return level;
        }
    }
}
