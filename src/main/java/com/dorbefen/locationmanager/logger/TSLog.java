/*
 * Static logger: Logger's methods tag each message with a level and pass it to write, which prints
 * it to logcat and also stores it in the log table when the level is within logLevel and init has
 * supplied a context. TSConfig drives it, calling init and setLogLevel when an instance is built
 * and after updates, and setMaxHistory to prune old rows. error, warn, header and boxRow only
 * return formatted strings to pass into a logger call. uploadLog and destroyLog work on the table
 * directly through DatabaseHelper.
 */
package com.dorbefen.locationmanager.logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;
import com.dorbefen.locationmanager.settings.Settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The library's log: every message goes to Android's Log and, when the log level allows it,
 * into the "log" table, from which uploadLog sends it.
 */
public class TSLog {
    private static final String TAG = "TSLocationManager";
    private static final String LINE = "═══════════════════════════════════════════════\n";
    /**
     * Milliseconds in a day: 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    // Levels: 1 error, 2 warning, 3 info, 4 debug; the log level stores those at or below it.
    private static final int ERROR = 1, WARNING = 2, INFO = 3, DEBUG = 4;
    /**
     * Both arrays are indexed by level; index 0 is unused, so levels run 1 to 4.
     */
    private static final String[] NAMES = {"", "ERROR", "WARN", "INFO", "DEBUG"};
    private static final int[] PRIORITIES = {0, Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG};

    public static final Logger logger = new Logger();

    /**
     * volatile so a context or level set on one thread is seen by writes on any other.
     */
    private static volatile Context context;
    private static volatile int logLevel = Settings.DEFAULT_LOG_LEVEL;

    public static class Logger {
        public void error(String message) {
            write(ERROR, message);
        }

        public void error(String message, Throwable error) {
            write(ERROR, message + "\n" + Log.getStackTraceString(error));
        }

        public void warn(String message) {
            write(WARNING, message);
        }

        public void info(String message) {
            write(INFO, message);
        }

        public void debug(String message) {
            write(DEBUG, message);
        }

        public void debug(String message, Throwable error) {
            write(DEBUG, message + "\n" + Log.getStackTraceString(error));
        }
    }

    /** Gives the log its database; TSConfig calls it with the application context. */
    public static void init(Context appContext) {
        context = appContext;
    }

    public static String error(String message) {
        return "‼️ " + message;
    }

    public static String warn(String message) {
        return "⚠️ " + message;
    }

    /**
     * For example header("Sync") yields a blank line, a rule, "║ Sync" and another rule.
     */
    public static String header(String title) {
        return "\n" + LINE + "║ " + title + "\n" + LINE;
    }

    public static String boxRow(String text) {
        return "║ " + text + "\n";
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /** Keeps entries of the last {@code days} days and drops older ones. */
    public static void setMaxHistory(int days) {
        // Does nothing before init, since there is no context to open the database with.
        SQLiteDatabase db = database();
        if (db != null) {
            // days is multiplied by the long DAY, so no int overflow; for example 3 days gives a
            // cutoff of now minus 259,200,000 ms, and 0 days deletes every existing row.
            long cutoff = System.currentTimeMillis() - days * DAY;
            db.delete("log", "timestamp < ?", new String[]{String.valueOf(cutoff)});
        }
    }

    public static void destroyLog(Context ctx) {
        // Deletes every row using the passed context, so it works even before init; a
        // SQLiteException propagates to the caller.
        DatabaseHelper.getInstance(ctx).getWritableDatabase().delete("log", null, null);
    }

    /** POSTs, on the thread pool, the entries the query selects as text to url. */
    public static void uploadLog(Context ctx, final String url, final SQLQuery query, final TSCallback callback) {
        // The database is opened on the calling thread; only the query and upload run on the pool.
        final SQLiteDatabase db = DatabaseHelper.getInstance(ctx).getWritableDatabase();
        BackgroundGeolocation.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                StringBuilder text = new StringBuilder();
                // BETWEEN is inclusive at both ends; SQLQuery.create's range of 0 to
                // Long.MAX_VALUE selects every entry.
                try (Cursor cursor = db.query("log", new String[]{"timestamp", "level", "message"},
                        "timestamp BETWEEN ? AND ?", new String[]{String.valueOf(query.start), String.valueOf(query.end)},
                        null, null, "id ASC")) {
                    while (cursor.moveToNext()) {
                        // One line per entry as timestamp in ms, level name and message;
                        // multi-line messages such as stack traces span several lines.
                        text.append(cursor.getLong(0)).append(' ').append(cursor.getString(1)).append(' ')
                                .append(cursor.getString(2)).append('\n');
                    }
                }
                // Posts even when no entries matched, sending an empty body.
                try {
                    int status = BackgroundGeolocation.post(url, "text/plain; charset=utf-8",
                            text.toString().getBytes(StandardCharsets.UTF_8));
                    if (status >= 200 && status < 300) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure("HTTP " + status);
                    }
                } catch (IOException e) {
                    callback.onFailure(e.toString());
                }
            }
        });
    }

    private static SQLiteDatabase database() {
        // Reads the volatile field once so the null check and the use see the same value.
        Context ctx = context;
        return (ctx == null) ? null : DatabaseHelper.getInstance(ctx).getWritableDatabase();
    }

    private static void write(int level, String message) {
        // Printed before the level check, so logcat receives every message whatever logLevel is.
        Log.println(PRIORITIES[level], TAG, message);
        // For example with logLevel 2, errors and warnings are stored while info (3) and debug (4)
        // only go to logcat.
        if (level > logLevel) {
            return;
        }
        try {
            SQLiteDatabase db = database();
            if (db != null) {
                ContentValues values = new ContentValues();
                values.put("timestamp", System.currentTimeMillis());
                values.put("level", NAMES[level]);
                values.put("message", message);
                db.insert("log", null, values);
            }
        } catch (RuntimeException e) {
            // Storage failures go to logcat only and never reach the caller, so logging can't
            // break the code that logs.
            Log.e(TAG, "Could not store a log entry", e);
        }
    }
}
