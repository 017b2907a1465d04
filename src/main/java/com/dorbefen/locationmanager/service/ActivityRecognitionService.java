package com.dorbefen.locationmanager.service;

/** The last detected activity; nothing detects one in this project, so it keeps its initial value. */
public class ActivityRecognitionService {
    private static final String currentActivity = "unknown";

    /**
     * Always returns "unknown": the field is final and set only here.
     */
    public static String getCurrentActivity() {
        return currentActivity;
    }
}
