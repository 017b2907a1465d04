/*
 * Beeps once on the notification stream for a named event, logging the name first, but only while
 * the config's debug flag is set; one shared instance serves every caller, and each call builds
 * its own tone generator and releases it later.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.TSConfig;

/** Debug sounds: a short tone for an event while the config's debug flag is on. */
public class TSMediaPlayer {
    private static final int TONE_MS = 150;
    private static final TSMediaPlayer instance = new TSMediaPlayer();

    public static TSMediaPlayer getInstance() {
        return instance;
    }

    public void debug(Context context, String name) {
        if (!TSConfig.getInstance(context).getDebug()) {
            return;
        }
        TSLog.logger.debug("Debug sound: " + name);
        final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, TONE_MS);
        // Release is posted after the tone's own length, so the generator is not freed mid-beep.
        new Handler(Looper.getMainLooper()).postDelayed(tone::release, TONE_MS);
    }
}
