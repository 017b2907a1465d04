package com.dorbefen.locationmanager.settings;

import android.support.annotation.Nullable;

class TaggedValue {
    public static final int KIND_0 = 0;
    public static final int KIND_1 = 1;
    public static final int KIND_2 = 2;
    public static final int KIND_3 = 3;
    public static final int KIND_4 = 4;
    public static final int KIND_5 = 5;
    public static final int KIND_6 = 6;

    public String name;
    public Object value;
    public String tag = null;
    public Boolean enabled = false;
    public Boolean readOnly = false;
    public Object minimum;
    public int type;
    public Object payload;

    public TaggedValue(String name, int type, Object value) {
        init(name, type, value);
    }

    public TaggedValue(String name, int type, Object value, @Nullable Object payload, @Nullable String tag, @Nullable Boolean enabled, @Nullable Boolean active)
    {
        init(name, type, value);

        this.tag = tag;
        if (enabled != null) {
            this.enabled = enabled;
        }
        if (active != null) {
            this.readOnly = active;
        }
        if (payload != null) {
            this.payload = payload;
        }
    }

    private void init(String name, int type, Object data) {
        this.name    = name;
        this.type    = type;
        this.minimum = data;
        this.value   = data;
    }

    public Object getValue() {
        return value;
    }
    public void setValue(Object value) { this.value = value; }
}
