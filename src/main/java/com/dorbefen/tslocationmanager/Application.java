package com.dorbefen.tslocationmanager;

/** The first commit's strings are kept as given: both calls return their argument unchanged. */
public class Application {
    /**
     * Identity: decode("x") returns "x", and null stays null.
     */
    public static String decode(String value) {
        return value;
    }

    public static String gxqd(String value) {
        return value;
    }
}
