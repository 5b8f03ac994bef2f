/*
 * Estimates the seconds left in a loop of known length from the time between successive step
 * calls. Each call records the time since the previous call, or since construction for the first
 * one, and keeps only the latest windowSize durations. Once the window is full, it multiplies
 * their average by the number of steps still to go.
 */
package com.prinevo.shtrihksamu.Utils;

import java.util.LinkedList;

public class ProgressEstimator {
    //Window to calculate average iteration duration
    private final LinkedList<Long> timeWindow = new LinkedList<>();
    private final int windowSize;
    private final int totalSteps;
    private long lastTimestamp;

    public ProgressEstimator(int totalSize, int windowSize) {
        totalSteps = totalSize;
        this.windowSize = windowSize;
        lastTimestamp = System.currentTimeMillis();
    }

    public String step(int curStep) {
        long curTime = System.currentTimeMillis();
        long timeDiff = curTime - lastTimestamp;

        lastTimestamp = curTime;
        timeWindow.add(timeDiff);

        if (timeWindow.size() > windowSize) {
            timeWindow.removeFirst();
        }

        String estimateMsg = "";

        // The result is empty until windowSize calls have been made, and also for step 0. For
        // example, a window of 3 holding 200, 300 and 400 ms, with totalSteps 100 and curStep 40,
        // gives 300 × 60 / 1000 = 18, returned as "18".
        if (curStep > 0 && timeWindow.size() == windowSize) {
            long windowSum = 0;

            for (Long value : timeWindow) {
                windowSum += value;
            }

            double averageTime = (double) windowSum / timeWindow.size();
            double remainingTime = averageTime * (totalSteps - curStep) / 1000;

            estimateMsg = String.format("%.0f", remainingTime);
        }

        return estimateMsg;
    }
}
