/*
 * Holds one named setting: its value, a type code from the TYPE_ constants, and optional metadata
 * for a default value, a handler name, and enabled and read-only flags.
 */
package com.dorbefen.locationmanager.settings;

import android.support.annotation.Nullable;

class TaggedValue {
    public static final int TYPE_STRING = 0;
    public static final int TYPE_INTEGER = 1;
    public static final int TYPE_FLOAT = 2;
    public static final int TYPE_BOOLEAN = 3;
    public static final int TYPE_LONG = 4;
    public static final int TYPE_JSON_OBJECT = 5;
    public static final int TYPE_JSON_ARRAY = 6;

    public String name;
    public Object value;
    public String handler = null;
    public Boolean enabled = false;
    public Boolean readOnly = false;
    public Object minimum;
    public int type;
    public Object defaultValue;

    /**
     * enabled and readOnly stay false here, while handler and defaultValue stay null.
     */
    public TaggedValue(String name, int type, Object value) {
        init(name, type, value);
    }

    public TaggedValue(String name, int type, Object value, @Nullable Object defaultValue, @Nullable String handler, @Nullable Boolean enabled, @Nullable Boolean readOnly)
    {
        init(name, type, value);

        this.handler = handler;
        // Null arguments keep the field defaults, so a null enabled or readOnly leaves false.
        // handler is copied even when null.
        if (enabled != null) {
            this.enabled = enabled;
        }
        if (readOnly != null) {
            this.readOnly = readOnly;
        }
        if (defaultValue != null) {
            this.defaultValue = defaultValue;
        }
    }

    private void init(String name, int type, Object data) {
        this.name    = name;
        this.type    = type;
        // minimum starts equal to the initial value, and setValue does not change it.
        this.minimum = data;
        this.value   = data;
    }

    public Object getValue() {
        return value;
    }
    public void setValue(Object value) { this.value = value; }
}
