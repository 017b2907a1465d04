/*
 * Declares the app's custom C2D_MESSAGE permission name as a string constant.
 */
package com.dravador.fergusmobile;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dravador.fergusmobile.permission.C2D_MESSAGE";
    }
}
