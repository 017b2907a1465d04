package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import com.dorbefen.locationmanager.logger.TSLog;

import java.util.HashMap;
import java.util.Map;

/** Keeps the device awake while a task runs: a partial wake lock per task id. */
public class BackgroundTaskManager {
    private static final BackgroundTaskManager instance = new BackgroundTaskManager();

    private final Map<Integer, PowerManager.WakeLock> tasks = new HashMap<>();
    private int lastTaskId = 0;

    public static BackgroundTaskManager getInstance() {
        return instance;
    }

    public synchronized int startBackgroundTask(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Ids start at 1 and only grow, so a stale id never matches a newer task.
        int taskId = ++lastTaskId;
        // The third task's tag is "TSLocationManager:task3".
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TSLocationManager:task" + taskId);
        wakeLock.acquire();
        tasks.put(taskId, wakeLock);
        TSLog.logger.debug("Background task started: " + taskId);
        return taskId;
    }

    /** Releases the task's wake lock; a second call for the same task does nothing. */
    public synchronized void stopBackgroundTask(Context context, int taskId) {
        // Removing first means a repeated or unknown id finds null and releases nothing.
        PowerManager.WakeLock wakeLock = tasks.remove(taskId);
        if (wakeLock != null) {
            wakeLock.release();
            TSLog.logger.debug("Background task stopped: " + taskId);
        }
    }
}
