package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/** Shows a licence error in a Toast; posted on the main looper. */
public class LicenseErrorTask implements Runnable {
    private final Context context;
    private final String title;
    private final String message;

    public LicenseErrorTask(Context context, String title, String message) {
        this.context = context;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        // Title and message share one long Toast on two lines. Toast needs a looper thread, hence
        // the main-looper post.
        Toast.makeText(context, title + "\n" + message, Toast.LENGTH_LONG).show();
    }
}
