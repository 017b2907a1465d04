/*
 * Carries the title and message of a settings failure to whoever handles the event.
 */
package com.dorbefen.locationmanager.event;

public class SettingsFailureEvent {
    public final String title;
    public final String message;

    public SettingsFailureEvent(String title, String message) {
        this.title = title;
        this.message = message;
    }
}
