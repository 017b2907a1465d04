/*
 * Parses JSON command arrays into tasks, queues them in one shared static list, and runs them
 * strictly one at a time on the BackgroundGeolocation thread pool. submit enqueues under the
 * list's lock, then starts drainQueue only if no drain is already active. drainQueue removes the
 * head task and executes it with a ResultCallback that calls drainQueue again on success or
 * failure. Each task's run matches its action name, without regard to case, to a handler that
 * calls the geolocation adapter, config, geofence or log APIs. The next command starts only after
 * that handler reports through the callback.
 */
package com.dorbefen.locationmanager.command;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Processes "simple" commands.
 * Commands are queued and executed one-by-one; the next command starts only after the
 * previous one has finished.
 */
public class CommandTask implements Runnable {
    public static final String logTag = Application.gxqd("");
    private static final String prefix = Application.gxqd("");

    /**
     * Shared by all submitters and guarded by synchronizing on this list itself, both when adding
     * in submit and when removing in drainQueue.
     */
    private static final List<CommandTask> pendingCommands = new ArrayList<>();
    /**
     * True from the moment a drain is started until drainQueue finds the list empty, so that
     * overlapping submits start at most one drain chain.
     */
    private static final AtomicBoolean draining = new AtomicBoolean(false);

    /**
     * Held weakly so a queued command does not keep the context alive; getContext turns a cleared
     * reference into a CommandException.
     */
    private WeakReference<Context> contextRef;

    /**
     * Set in execute before the task is run; every handler must end by calling it, because that
     * call is what advances the queue.
     */
    private ResultCallback callback;
    private String action;
    /**
     * Stays null when the payload has only an action, for example ["someAction"].
     */
    private Object argument = null;

    /**
     * Index 0 must be a string action and index 1, if present, becomes the raw argument; a payload
     * such as ["someAction", 5] gives an Integer argument, while an empty array or a non-string
     * first element throws.
     */
    private CommandTask(JSONArray payload) throws CommandException {
        try {
            action = payload.getString(0);
            if (payload.length() > 1) {
                argument = payload.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.gxqd(""));
        }
    }

    /**
     * Only the keys present in the JSON are copied into the builder, so absent keys keep the
     * builder's own defaults and build() decides whether the result is valid.
     */
    private static TSGeofence buildGeofence(JSONObject json) throws TSGeofence.Exception, JSONException {
        TSGeofence.Builder builder = new TSGeofence.Builder();
        if (json.has(Application.gxqd(""))) {
            builder.setIdentifier(json.getString(Application.gxqd("")));
        }
        if (json.has(Application.gxqd(""))) {
            builder.setLatitude(json.getDouble(Application.gxqd("")));
        }
        if (json.has(Application.gxqd(""))) {
            builder.setLongitude(json.getDouble(Application.gxqd("")));
        }
        if (json.has(Application.gxqd(""))) {
            builder.setRadius((float) json.getDouble(Application.gxqd("")));
        }
        if (json.has(Application.gxqd(""))) {
            // A direct cast of json.get means a value of another JSON type, such as the string
            // "true" or 5.5 where an Integer is expected, throws ClassCastException rather than
            // JSONException; run converts that to onFailure.
            builder.setNotifyOnEntry((Boolean) json.get(Application.gxqd("")));
        }
        if (json.has(Application.gxqd(""))) {
            builder.setNotifyOnExit((Boolean) json.get(Application.gxqd("")));
        }
        if (json.has(Application.gxqd(""))) {
            builder.setNotifyOnDwell((Boolean) json.get(Application.gxqd("")));
        }
        if (json.has(Application.gxqd(""))) {
            builder.setLoiteringDelay((Integer) json.get(Application.gxqd("")));
        }
        if (json.has(Application.gxqd(""))) {
            builder.setExtras(json.getJSONObject(Application.gxqd("")));
        }
        return builder.build();
    }

    private void stopTracking() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).stop(new TSCallback() {
            @Override
            public void onFailure(String reason) {
                callback.onFailure(new CommandException(reason));
            }
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
        });
    }

    /**
     * Stores the new mode first, then either starts tracking or switches mode on the running
     * service, and reports success on the first location or failure on an error code.
     */
    private void changeTrackingMode(final int trackingMode) throws CommandException {
        final Context context = getContext();
        final TSConfig config = TSConfig.getInstance(context);
        final boolean isEnabled = config.getEnabled();
        final boolean modeChanged = config.getTrackingMode() != trackingMode;

        config.setTrackingMode(trackingMode);

        TSLocationCallback callback = new TSLocationCallback() {
            @Override
            public void onError(Integer error) {
                CommandTask.this.callback.onFailure(new CommandException(error.toString()));
            }
            @Override
            public void onLocation(TSLocation tsLocation) {
                CommandTask.this.callback.onSuccess();
            }
        };

        // Switches in place only when tracking is enabled and the mode really differs; for
        // example, enabled with mode 1 and a request for 0 switches, while a disabled config or an
        // unchanged mode calls start instead.
        if (!(modeChanged & isEnabled)) {
            TrackingService.start(context, callback);
        } else {
            TrackingService.changeTrackingMode(context, trackingMode, callback);
        }
    }

    /**
     * Requires a Boolean argument; asks the adapter to change pace only when it differs from the
     * stored moving state, and otherwise succeeds at once.
     */
    private void changePace() throws CommandException {
        checkArgumentType(Boolean.class);

        Context context = getContext();
        final BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);
        boolean isMoving = (Boolean)argument;
        if (config.getIsMoving() != isMoving) {
            bgGeo.changePace(isMoving, new TSCallback() {
                @Override public void onSuccess() {
                    callback.onSuccess();
                }
                @Override public void onFailure(String error) {
                    callback.onFailure(new CommandException(error));
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    /**
     * Requires a JSONObject argument and succeeds right after the config update returns, without
     * waiting on any asynchronous work.
     */
    private void updateConfig() throws CommandException {
        checkArgumentType(JSONObject.class);

        TSConfig config = TSConfig.getInstance(getContext());
        config.updateWithJSONObject((JSONObject)argument);
        callback.onSuccess();
    }

    /**
     * Parse and validation errors become onFailure here; the success callback fires right after
     * addGeofence returns.
     */
    private void addGeofence() throws CommandException {
        checkArgumentType(JSONObject.class);

        try {
            BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getContext());
            TSGeofence geofence = buildGeofence((JSONObject) argument);
            bgGeo.addGeofence(geofence);
            callback.onSuccess();
        } catch (JSONException|TSGeofence.Exception e) {
            callback.onFailure(new CommandException(e.getMessage()));
        }
    }

    /**
     * Requires a JSONArray argument; all geofences are built before any is added, so one bad entry
     * fails the whole command and nothing is added.
     */
    private void addGeofences() throws CommandException {
        checkArgumentType(JSONArray.class);

        JSONArray jsonArray = (JSONArray)argument;
        List<TSGeofence> geofences = new ArrayList<>();
        for (int i=0;i<jsonArray.length();i++) {
            try {
                TSGeofence geofence = CommandTask.buildGeofence(jsonArray.getJSONObject(i));
                geofences.add(geofence);
            } catch (JSONException | TSGeofence.Exception e) {
                callback.onFailure(new CommandException(e.getMessage()));
                return;
            }
        }
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getContext());
        bgGeo.addGeofences(geofences, new TSCallback() {
            @Override public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
            @Override public void onSuccess() {
                callback.onSuccess();
            }
        });
    }

    /**
     * Requires a String argument, which is used as the geofence identifier.
     */
    private void removeGeofence() throws CommandException {
        checkArgumentType(String.class);

        Context context = getContext();
        String identifier = String.valueOf(argument);
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        bgGeo.removeGeofence(identifier, new TSCallback() {
            @Override public void onFailure(String error) {
                callback.onSuccess();
            }
            @Override public void onSuccess() {
                callback.onSuccess();
            }
        });
    }

    /**
     * A missing argument is treated as an empty list of identifiers.
     */
    private void removeGeofences() throws CommandException {
        if (argument == null) {
            argument = new JSONArray();
        }
        checkArgumentType(JSONArray.class);
        List<String> keys = new ArrayList<>();

        try {
            JSONArray jsonArray = (JSONArray) argument;
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                // Each element is turned into its string form, so a numeric entry 7 becomes the
                // identifier "7".
                keys.add(jsonArray.get(i).toString());
            }
        } catch (JSONException e) {
            throw new CommandException(e.getMessage());
        }
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getContext());
        bgGeo.removeGeofences(keys, new TSCallback() {
            @Override public void onFailure(String error) {
                callback.onSuccess();
            }
            @Override public void onSuccess() {
                callback.onSuccess();
            }
        });
    }

    /**
     * Requires a String argument, passed as the upload URL together with a freshly created query.
     */
    private void uploadLog() throws CommandException {
        checkArgumentType(String.class);
        String url = String.valueOf(argument);
        SQLQuery query = SQLQuery.create();
        TSLog.uploadLog(getContext(), url, query, new TSCallback() {
            @Override public void onFailure(String message) {
                callback.onFailure(new CommandException(message));
            }
            @Override public void onSuccess() {
                callback.onSuccess();
            }
        });
    }

    /**
     * Takes no argument; any argument given is ignored.
     */
    private void destroyLog() throws CommandException {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getContext());
        bgGeo.destroyLog(new TSCallback() {
            @Override public void onFailure(String message) {
                callback.onFailure(new CommandException(message));
            }
            @Override public void onSuccess() {
                callback.onSuccess();
            }
        });
    }

    /**
     * The class must match exactly, so a subclass of the expected type is rejected; for example,
     * an Integer argument where Boolean.class is expected throws and fails the command.
     */
    private void checkArgumentType(Class<?> t) throws CommandException {
        if (argument == null) {
            throw new CommandException(action + Application.gxqd("") + t + Application.gxqd(""));
        } else if (argument.getClass() != t) {
            throw new CommandException(action + Application.gxqd("") + t + Application.gxqd("") + argument.getClass().toString());
        }
    }

    /**
     * Called by the handlers on the pool thread, so a context collected while the task waited in
     * the queue fails the command instead of throwing NullPointerException.
     */
    private Context getContext() throws CommandException {
        Context context = contextRef.get();
        if (context == null) {
            throw new CommandException(Application.gxqd(""));
        }
        return context;
    }

    /**
     * Binds the context and callback to this task and hands it to the shared thread pool, so run
     * executes off the caller's thread.
     */
    private void execute(Context context, ResultCallback callback) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;

        BackgroundGeolocation.getThreadPool().execute(this);
    }

    /**
     * Dispatches on the action with case-insensitive comparisons, where the first match wins;
     * unknown actions, handler exceptions and runtime errors all end in onFailure so the queue
     * keeps draining.
     */
    @Override
    public void run()
    {
        TSLog.logger.info(Application.gxqd("") + action + Application.gxqd("") + argument + Application.gxqd(""));
        try {
            if (action.equalsIgnoreCase(Application.gxqd(""))) {
                stopTracking();
            } else if (action.equalsIgnoreCase(Application.gxqd(""))) {
                changeTrackingMode(1);
            } else if (action.equalsIgnoreCase(Application.gxqd(""))) {
                changeTrackingMode(0);
            } else if (action.equalsIgnoreCase(Application.gxqd(""))) {
                changePace();
            } else if (action.equalsIgnoreCase(Application.gxqd(""))) {
                updateConfig();
            } else if (action.equalsIgnoreCase(Application.gxqd(""))) {
                addGeofence();
            } else if (action.equalsIgnoreCase(Application.gxqd(""))) {
                addGeofences();
            } else if (action.equalsIgnoreCase(Application.gxqd(""))) {
                removeGeofence();
            } else if (action.equalsIgnoreCase(Application.gxqd(""))) {
                removeGeofences();
            } else if (action.equalsIgnoreCase(Application.gxqd(""))) {
                uploadLog();
            } else if (action.equalsIgnoreCase(Application.gxqd(""))) {
                destroyLog();
            } else {
                callback.onFailure(new CommandException(Application.gxqd("") + action));
            }
        } catch (CommandException e) {
            callback.onFailure(e);
        } catch (RuntimeException e) {
            callback.onFailure(new CommandException(e.toString()));
        }
    }

    /**
     * Accepts either one command such as ["someAction", arg] or a batch such as [["a", 1], ["b"]],
     * detected by whether the first element is itself a JSONArray.
     */
    public static void submit(final Context context, JSONArray payload) {
        synchronized (pendingCommands) {
            try {
                // An empty payload makes get(0) throw JSONException, which is only logged; the
                // drain check below still runs and resets the flag when it finds the list empty.
                if (payload.get(0).getClass() == JSONArray.class) {
                    // Multiple commands.
                    int len = payload.length();
                    for (int i=0;i<len;i++) {
                        enqueueCommand(payload.getJSONArray(i));
                    }
                } else {
                    // Single command.
                    enqueueCommand(payload);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.gxqd("") + e.getMessage()));
            }
        }
        // Compare-and-set draining to prevent multiple ThreadPool#execute calls to drainQueue if multiple commmands are submitted.
        if (draining.compareAndSet(false, true)) {
            drainQueue(context);
        }
    }

    /**
     * Payloads whose action cannot be parsed are logged and dropped, so the rest of a batch is
     * still queued.
     */
    private static void enqueueCommand(JSONArray payload) {
        try {
            pendingCommands.add(new CommandTask(payload));
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }
    /**
     * Drains the current pendingCommands queue, executing each and invoking recursively when command is finished.
     */
    private static void drainQueue(final Context context) {
        // Checking for emptiness and clearing the flag under the same lock as submit's adds means
        // a command added while the list is being emptied is either removed here or started by
        // that submit's own drain.
        synchronized (pendingCommands) {
            if (pendingCommands.isEmpty()) {
                draining.set(false);
                return;
            }
            // Removes from the front, so commands run in the order they were enqueued.
            final CommandTask task = pendingCommands.remove(0);

            // The callback recurses into drainQueue, which starts the next task on the pool; a
            // handler that never calls its callback leaves the remaining commands queued.
            task.execute(context, new ResultCallback() {
                @Override
                public void onSuccess() {
                    drainQueue(context);
                }

                @Override
                public void onFailure(CommandException e) {
                    TSLog.logger.error(TSLog.error(e.toString() + Application.gxqd("")), e);
                    drainQueue(context);
                }
            });
        }
    }

    /**
     * Gets exactly one call per executed task in normal flow, and that call is what starts the
     * next queued command.
     */
    interface ResultCallback {
        void onSuccess();
        void onFailure(CommandException e);
    }

    /**
     * Keeps the message in its own field and exposes it through toString, which is what the
     * logging and error-callback paths print.
     */
    static class CommandException extends Exception {
        private String message;
        CommandException(String message) {
            this.message = message;
        }
        @Override
        @NonNull
        public String toString() {
            return Application.gxqd("") + message;
        }
    }
}
