package com.dalvivik.app.dao;

/**
 * One finished test as saved for My Tests; testQue is the question list as JSON.
 */
public class TestEntity {
    private String testName, merit, score, testQue, timestamp;

    public TestEntity(String testName, String merit, String score, String testQue, String timestamp) {
        this.testName = testName;
        this.merit = merit;
        this.score = score;
        this.testQue = testQue;
        this.timestamp = timestamp;
    }

    public String getTestName() {
        return testName;
    }

    public String getMerit() {
        return merit;
    }

    public String getScore() {
        return score;
    }

    public String getTestQue() {
        return testQue;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
